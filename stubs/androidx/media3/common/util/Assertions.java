/* Stand-in for the media library's assertions (outside code that no registry here serves). */
package androidx.media3.common.util;

import java.util.Objects;

public final class Assertions {

    private Assertions() {}

    /** Returns reference, or throws a NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        return Objects.requireNonNull(reference);
    }
}
