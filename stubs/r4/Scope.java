/* Stand-in for the scope that an invoker is handed (outside code that no registry here serves); a type only. */
package r4;

public interface Scope {
}
