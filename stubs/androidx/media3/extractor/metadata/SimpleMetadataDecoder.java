/* Stand-in for the media library's metadata decoder base (outside code that no registry here serves). */
package androidx.media3.extractor.metadata;

import androidx.media3.common.Metadata;

import java.nio.ByteBuffer;

/** Decodes one metadata buffer into metadata, or null when it holds none. */
public abstract class SimpleMetadataDecoder {
    protected abstract Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer);
}
