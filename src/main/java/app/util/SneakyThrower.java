/*
 * Implements Invoker by rethrowing the given Fault itself; the generic cast in rethrow lets a
 * checked throwable escape without being declared.
 */
package app.util;

import T.Fault;
import T.Invoker;
import r4.Scope;

public final class SneakyThrower implements Invoker {
    // Always rethrows the given fault; never returns normally.
    @Override
    public Object throwUnchecked(Fault fault, Scope scope) {
        return rethrow(fault);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T)  throwable; }
}
