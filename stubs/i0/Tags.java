/* Stand-in for the media library's decoded metadata holder (outside code that no registry here serves). */
package i0;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The entries that a parser decoded, in order. */
public final class Tags {

    /** One decoded entry. */
    public interface Item extends Parcelable {
    }

    private final List<Item> items;

    public Tags(List<? extends Item> items) {
        this.items = Collections.unmodifiableList(new ArrayList<Item>(items));
    }

    public List<Item> items() {
        return items;
    }
}
