/*
 * Tests AitParser on sections built byte by byte. section wraps application entries in a header
 * with table id 116 and a zeroed CRC. application wraps descriptors with a control code. transport
 * and location build the two descriptors an entry needs. decode runs the parser and renders the
 * entries as one string, or null when the parser returns null.
 */
package app.ait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AitParserTest {

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] descriptor(int tag, byte[] body) {
        // One tag byte and one length byte, so a body must stay under 256 bytes.
        return join(new byte[] {(byte) tag, (byte) body.length}, body);
    }

    /** A transport protocol descriptor for HTTP with one base URL and no extensions. */
    private static byte[] transport(String baseUrl) {
        byte[] url = baseUrl.getBytes(StandardCharsets.US_ASCII);
        // Body: protocol id 0x0003 in two bytes, label 1, the base URL's length and text, then an
        // extension count of 0.
        return descriptor(2, join(new byte[] {0, 3, 1, (byte) url.length}, url, new byte[] {0}));
    }

    private static byte[] location(String path) {
        // Tag 0x15, with the path as the whole body.
        return descriptor(0x15, path.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] application(int controlCode, byte[]... descriptors) {
        byte[] loop = join(descriptors);
        // Four bytes of organisation id and two of application id, both 1, then the control code.
        // Last comes a 12-bit descriptor loop length, whose first byte has its top four bits set.
        return join(new byte[] {0, 0, 0, 1, 0, 1, (byte) controlCode, (byte) (0xf0 | loop.length >> 8), (byte) loop.length}, loop);
    }

    /** A section of table id 116: header, no common descriptors, the applications, a CRC. */
    private static byte[] section(byte[]... applications) {
        byte[] loop = join(applications);
        // section_length counts the bytes after its own field: 7 more header bytes, the 2-byte
        // common descriptor length, the applications and the 4-byte CRC. A 40-byte loop gives 7 +
        // 2 + 40 + 4 = 53.
        int length = 7 + 2 + loop.length + 4;
        // Byte 1 holds 0xb0 with the length's high nibble. Then come table id extension 16,
        // version byte 0xc1, section numbers 0 and 0, an empty common descriptor loop (0xf0, 0)
        // and the application loop length.
        return join(new byte[] {116, (byte) (0xb0 | length >> 8), (byte) length, 0, 16, (byte) 0xc1, 0, 0, (byte) 0xf0, 0,
                (byte) (0xf0 | loop.length >> 8), (byte) loop.length}, loop, new byte[4]);
    }

    private static String decode(byte[] section) {
        Metadata metadata = new AitParser().decode(new MetadataInputBuffer(), ByteBuffer.wrap(section));
        if (metadata == null) {
            return null;
        }
        Object[] entries = new Object[metadata.length()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = metadata.get(i);
        }
        return Arrays.toString(entries);
    }

    @Test
    public void decodesEachApplicationInOrder() {
        byte[] section = section(
                application(1, transport("http://a.test/"), location("index.html")),
                application(2, location("b/start"), transport("http://b.test/app/")));
        assertEquals("[Ait(controlCode=1,url=http://a.test/index.html), Ait(controlCode=2,url=http://b.test/app/b/start)]",
                decode(section));
    }

    @Test
    public void rejectsOtherTablesAndSectionsPastTheBuffer() {
        byte[] section = section(application(1, transport("http://a.test/"), location("i")));
        byte[] otherTable = section.clone();
        // Changing only the table id byte must make decode return null.
        otherTable[0] = 0x42;
        assertNull(decode(otherTable));
        // Cutting 5 bytes leaves fewer bytes than section_length claims, which must also give
        // null.
        assertNull(decode(Arrays.copyOf(section, section.length - 5)));
    }

    @Test
    public void dropsEntriesLackingADescriptorAndStopsAtATruncatedOne() {
        byte[] good = application(3, transport("http://c.test/"), location("c"));
        assertEquals("[Ait(controlCode=3,url=http://c.test/c)]", decode(section(
                application(1, transport("http://a.test/")), application(2, location("b")), good)));
        // The five trailing bytes start an entry but end before its control code and loop length.
        // The good entry ahead of them is still returned.
        assertEquals("[Ait(controlCode=3,url=http://c.test/c)]", decode(section(good, new byte[] {0, 0, 0, 1, 0})));
        // When the section's only entry is dropped, decode gives null rather than an empty list.
        assertNull(decode(section(application(1, location("b")))));
    }

    @Test
    public void entryTravelsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new AitEntry(5, "http://a.test/x").writeToParcel(parcel, 0);
        // Reading would start where writing ended unless the position is set back to 0.
        parcel.setDataPosition(0);
        AitEntry entry = AitEntry.CREATOR.createFromParcel(parcel);
        assertEquals(5, entry.controlCode);
        assertEquals("http://a.test/x", entry.url);
    }
}
