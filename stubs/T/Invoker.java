/* Stand-in for the invoker interface that SneakyThrower implements (outside code that no registry here serves). */
package T;

import r4.Scope;

public interface Invoker {
    Object throwUnchecked(Fault fault, Scope scope);
}
