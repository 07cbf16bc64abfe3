/* Stand-in for the invoker's checked fault (outside code that no registry here serves). */
package T;

public class Fault extends Exception {
    public Fault(String message) {
        super(message);
    }
}
