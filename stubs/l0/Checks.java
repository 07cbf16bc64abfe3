/* Stand-in for the media library's argument checks (outside code that no registry here serves). */
package l0;

import java.util.Objects;

public final class Checks {

    private Checks() {}

    /** Returns x, or throws a NullPointerException when x is null. */
    public static <T> T require(T x) {
        return Objects.requireNonNull(x);
    }
}
