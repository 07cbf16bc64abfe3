package app.ait;

import i0.Tags;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import T0.Input;

/** Plays the player's part: hands the section in the file named by -Dsection=FILE to the parser and prints each entry. */
public class AitExample {

    @Test
    public void run() throws Exception {
        byte[] section = Files.readAllBytes(Paths.get(System.getProperty("section")));
        Tags tags = new AitParser().decode(new Input(), ByteBuffer.wrap(section));
        if (tags == null) {
            System.out.println("no application entry");
        } else {
            for (Tags.Item entry : tags.items()) {
                System.out.println(entry);
            }
        }
    }
}
