/* Stand-in for the media library's decoded metadata holder (outside code that no registry here serves). */
package androidx.media3.common;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** The entries that a decoder decoded, in order. */
public final class Metadata {

    /** One decoded entry. */
    public interface Entry extends Parcelable {
    }

    private final List<Entry> entries;

    public Metadata(List<? extends Entry> entries) {
        this.entries = new ArrayList<Entry>(entries);
    }

    public int length() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }
}
