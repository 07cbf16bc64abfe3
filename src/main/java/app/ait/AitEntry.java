/*
 * One application entry decoded from an application information table: a control code plus a URL.
 * It can be passed as media3 Metadata and sent through a Parcel.
 */
package app.ait;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;

/**
 * Application Information Table entry.
 */
public final class AitEntry implements Metadata.Entry {

    /**
     * Fields are read back in the order writeToParcel writes them, url first and then controlCode;
     * a null url is rejected here.
     */
    public static final Parcelable.Creator<AitEntry> CREATOR =
            new Parcelable.Creator<AitEntry>() {
                @Override
                public AitEntry createFromParcel(Parcel in) {
                    String url = Assertions.checkNotNull(in.readString());
                    int controlCode = in.readInt();
                    return new AitEntry(controlCode, url);
                }

                @Override
                public AitEntry[] newArray(int size) {
                    return new AitEntry[size];
                }
            };

    /**
     * The 8-bit code copied from the table as read, with values 0 to 255.
     */
    public final int controlCode;
    public final String url;

    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Ait(" +
                "controlCode=" + controlCode +
                ",url=" + url +
                ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(controlCode);
    }

}
