/* Stand-in for the media library's metadata parser base (outside code that no registry here serves). */
package T0;

import i0.Tags;

import java.nio.ByteBuffer;

/** Decodes one metadata buffer into tags, or null when it holds none. */
public abstract class Parser {
    public abstract Tags decode(Input input, ByteBuffer buffer);
}
