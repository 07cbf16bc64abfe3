/* Stand-in for the speech-evaluation engine SDK's failure report (the engine SDK is not served here). */
package R1;

/** Why an engine call failed; code is never 0. */
public class Failure {
    public final int code;
    public final String message;

    public Failure(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "Failure(code=" + code + ", message=" + message + ")";
    }
}
