/* Stand-in for the media library's charset constants (outside code that no registry here serves). */
package a3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {

    private Encodings() {}

    /** The charset of an application information table's URL bytes. */
    public static final Charset charset = StandardCharsets.US_ASCII;
}
