/*
 * Decodes the binary section read from the file named by the section system property with
 * AitParser. It prints each decoded entry in order, or one line saying there is no application
 * entry when decode returns null.
 */
package app.ait;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Plays the player's part: hands the section in the file named by -Dsection=FILE to the parser and prints each entry. */
public class AitExample {

    @Test
    public void run() throws Exception {
        byte[] section = Files.readAllBytes(Paths.get(System.getProperty("section")));
        Metadata metadata = new AitParser().decode(new MetadataInputBuffer(), ByteBuffer.wrap(section));
        if (metadata == null) {
            System.out.println("no application entry");
        } else {
            for (int i = 0; i < metadata.length(); i++) {
                System.out.println(metadata.get(i));
            }
        }
    }
}
