/*
 * Decodes one application information table section into Metadata holding an AitEntry for each
 * application that has both a base URL and a URL descriptor. The parser reads fixed-width header
 * fields, checks that every length it uses stays inside the section, and then loops over
 * applications and their descriptors. When a length runs past its enclosing end, the loop it is in
 * stops and the entries already gathered are kept.
 */
package app.ait;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class AitParser extends SimpleMetadataDecoder {

    @Override
    public Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
        // Only buffers whose first byte is 116 are parsed; any other first byte gives null. The
        // bit array wraps the backing array from offset 0, so parseAit reads that first byte
        // again, and buffer.limit() keeps the section inside the bytes received.
        return buffer.get() != 116 ? null :
                parseAit(new ParsableBitArray(buffer.array(), buffer.limit()), buffer.limit());
    }

    /**
     * Parses an application information table section; returns null when it holds no complete entry.
     */
    public static Metadata parseAit(ParsableBitArray buffer) {
        // With no byte limit, only the section's own length fields bound the parse.
        return parseAit(buffer, Integer.MAX_VALUE);
    }

    private static Metadata parseAit(ParsableBitArray buffer, int limit) {

        // Skips the first byte and the next four bits, which leaves the 12-bit section length.
        buffer.skipBits(12);

        int sectionLength = buffer.readBits(12);
        // The four trailing bytes are not part of the entries. For example, with a section length
        // of 40 read at byte 3, sectionEnd is 3 + 40 - 4 = 39.
        int sectionEnd = buffer.getBytePosition() + sectionLength - 4;
        // Seven bytes must remain: 44 skipped bits plus the 12-bit common-descriptors length make
        // 56 bits.
        if (sectionEnd > limit || buffer.getBytePosition() + 7 > sectionEnd) {
            return null;
        }

        buffer.skipBits(44);
        int commonDescriptorsLength = buffer.readBits(12);
        // The "+ 2" covers the 16 bits skipped after the common descriptors.
        if (buffer.getBytePosition() + commonDescriptorsLength + 2 > sectionEnd) {
            return null;
        }
        buffer.skipBytes(commonDescriptorsLength);
        buffer.skipBits(16);

        List<AitEntry> items = new ArrayList<>();
        while (buffer.getBytePosition() < sectionEnd) {
            // Each application header takes 9 bytes: 48 + 8 + 4 + 12 bits.
            if (buffer.getBytePosition() + 9 > sectionEnd) {
                break;
            }
            buffer.skipBits(48);
            int applicationControlCode = buffer.readBits(8);
            buffer.skipBits(4);
            int descriptorsLength = buffer.readBits(12);
            int descriptorsEnd = buffer.getBytePosition() + descriptorsLength;
            if (descriptorsEnd > sectionEnd) {
                break;
            }
            String baseUrl = null, url = null;
            // Each descriptor is a tag byte, a length byte and a body; after each one the position
            // jumps to descriptorEnd, however much of the body was read.
            while (buffer.getBytePosition() < descriptorsEnd) {
                if (buffer.getBytePosition() + 2 > descriptorsEnd) {
                    break;
                }
                int descriptorTag = buffer.readBits(8);
                int descriptorLength = buffer.readBits(8);
                int descriptorEnd = buffer.getBytePosition() + descriptorLength;
                if (descriptorEnd > descriptorsEnd) {
                    break;
                }
                if (descriptorTag == 2) {
                    // The 16-bit protocolId and one skipped byte need 3 bytes; shorter descriptors
                    // of this tag are ignored.
                    if (descriptorLength >= 3) {
                        int protocolId = buffer.readBits(16);
                        buffer.skipBits(8);
                        if (protocolId == 3) {
                            while (buffer.getBytePosition() < descriptorEnd) {
                                int urlLength = buffer.readBits(8);
                                // The "+ 1" keeps room for the extension-count byte read right
                                // after the URL. When several URLs are present, the last one read
                                // wins and its extensions are skipped.
                                if (buffer.getBytePosition() + urlLength + 1 > descriptorEnd) {
                                    break;
                                }
                                baseUrl = buffer.readBytesAsString(urlLength, Charsets.US_ASCII);
                                int urlExtensionCount = buffer.readBits(8);
                                for (int i = 0; i < urlExtensionCount
                                        && buffer.getBytePosition() < descriptorEnd; i++) {
                                    int urlExtensionLength = buffer.readBits(8);
                                    if (buffer.getBytePosition() + urlExtensionLength > descriptorEnd) {
                                        break;
                                    }
                                    buffer.skipBytes(urlExtensionLength);
                                }
                            }
                        }
                    }
                } else if (descriptorTag == 0x15) {
                    url = buffer.readBytesAsString(descriptorLength, Charsets.US_ASCII);
                }
                // setPosition takes a bit offset, getBytePosition yields a byte offset
                buffer.setPosition(descriptorEnd * 8);
            }
            buffer.setPosition(descriptorsEnd * 8);
            // An entry is made only when both parts were seen, and its url is their concatenation,
            // e.g. "dir/" and "index" give "dir/index".
            if (baseUrl != null && url != null) {
                items.add(new AitEntry(applicationControlCode, baseUrl + url));
            }
        }

        // No entries gives null, never an empty Metadata.
        return !items.isEmpty() ? new Metadata(items) : null;
    }

}
