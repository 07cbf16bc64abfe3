/* Stand-in for the media library's bit reader (outside code that no registry here serves). */
package androidx.media3.common.util;

import java.nio.charset.Charset;

/** Reads bits, most significant first, from the first limit bytes of an array. */
public final class ParsableBitArray {

    private final byte[] data;
    private final int limit;
    private int bitPosition;

    public ParsableBitArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /**
     * There is no limit check here, unlike the media library's skipBits, which throws
     * IllegalStateException once the position passes the limit.
     */
    public void skipBits(int n) {
        bitPosition += n;
    }

    public void skipBytes(int n) {
        bitPosition += n * 8;
    }

    /** Reads n bits, n up to 32, as an unsigned value. */
    public int readBits(int n) {
        if (bitPosition + n > limit * 8) {
            throw new IllegalStateException("read past the limit of " + limit + " bytes");
        }
        int value = 0;
        for (int i = 0; i < n; i++, bitPosition++) {
            int bit = (data[bitPosition / 8] >> (7 - bitPosition % 8)) & 1;
            value = (value << 1) | bit;
        }
        return value;
    }

    /** Reads length bytes from the current byte as text. */
    public String readBytesAsString(int length, Charset charset) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) readBits(8);
        }
        return new String(bytes, charset);
    }

    /** The position in whole bytes. */
    public int getBytePosition() {
        return bitPosition / 8;
    }

    /** Sets the position in bits. */
    public void setPosition(int bits) {
        bitPosition = bits;
    }
}
