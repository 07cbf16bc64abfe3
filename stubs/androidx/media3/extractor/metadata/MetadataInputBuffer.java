/* Stand-in for the media library's metadata input buffer (outside code that no registry here serves). */
package androidx.media3.extractor.metadata;

/** The input buffer that a player hands to a decoder beside the buffer's bytes. */
public class MetadataInputBuffer {
}
