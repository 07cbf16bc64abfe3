/* Stand-in for the media library's metadata input buffer (outside code that no registry here serves). */
package T0;

/** The input buffer that a player hands to a parser beside the buffer's bytes. */
public class Input {
}
