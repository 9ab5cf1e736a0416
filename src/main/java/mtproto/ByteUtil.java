/*
 * Packs numbers into and out of little-endian bytes by shifting and masking single bytes, so the
 * ByteBuffer's byte order never matters. The read methods are built on readUnsignedByte, and the
 * put and write methods on intToBytes and longToBytes. Formatting helpers for logs are included
 * too.
 */
package mtproto;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Byte-level helpers of the MTProto transport. Every number is little-endian on the wire, whatever
 * the order set on the ByteBuffer.
 */
public class ByteUtil {

    public static byte[] concat(byte[]... parts) {
        // Two passes: the first sums the lengths so the result is allocated once, and the second
        // copies each part after the last.
        int len = 0;
        for (byte[] part : parts) {
            len += part.length;
        }
        byte[] out = new byte[len];
        int off = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, off, part.length);
            off += part.length;
        }
        return out;
    }

    public static byte[] subArray(byte[] src, int offset, int len) {
        byte[] out = new byte[len];
        // An out-of-range offset or len throws from System.arraycopy rather than returning a short
        // array.
        System.arraycopy(src, offset, out, 0, len);
        return out;
    }

    public static byte[] intToBytes(int value) {
        // Lowest byte first, so 0x01020304 gives 04 03 02 01; the cast keeps only the low 8 bits
        // of each shift.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] longToBytes(long value) {
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    public static void putByte(ByteBuffer buf, int value) {
        buf.put((byte) value);
    }

    public static void putBytes(ByteBuffer buf, byte[] value) {
        buf.put(value);
    }

    public static void putInt(ByteBuffer buf, int value) {
        buf.put(intToBytes(value));
    }

    public static void putInt24(ByteBuffer buf, int value) {
        // Writes only the low three bytes, low first; higher bits of value are dropped.
        buf.put((byte) value).put((byte) (value >> 8)).put((byte) (value >> 16));
    }

    public static void putLong(ByteBuffer buf, long value) {
        buf.put(longToBytes(value));
    }

    public static byte[] readBytes(ByteBuffer buf, int len) {
        byte[] out = new byte[len];
        buf.get(out);
        return out;
    }

    public static int readUnsignedByte(ByteBuffer buf) {
        // Masking stops sign extension, so byte 0xFE reads as 254, not -2.
        return buf.get() & 0xff;
    }

    public static int readUInt24(ByteBuffer buf) {
        return readUnsignedByte(buf) | (readUnsignedByte(buf) << 8) | (readUnsignedByte(buf) << 16);
    }

    public static int readInt(ByteBuffer buf) {
        // Java evaluates operands left to right, so the low three bytes are read before the top
        // one; a top byte of 0x80 or more gives a negative int.
        return readUInt24(buf) | (readUnsignedByte(buf) << 24);
    }

    public static long readLong(ByteBuffer buf) {
        // Each half is masked to unsigned first; without the mask, a negative low half would set
        // all the high bits in the OR.
        long low = readInt(buf) & 0xffffffffL;
        long high = readInt(buf) & 0xffffffffL;
        return low | (high << 32);
    }

    public static void writeBytes(OutputStream out, byte[] value) throws IOException {
        out.write(value);
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        out.write(intToBytes(value));
    }

    public static void writeLong(OutputStream out, long value) throws IOException {
        out.write(longToBytes(value));
    }

    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // b & 0xff makes a negative byte print as two hex digits, so -1 becomes ff.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String formatLong(long value) {
        return String.format(Locale.US, "0x%016x", value);
    }

    public static String formatTime(long millis) {
        // A new format is made on each call, as SimpleDateFormat is not thread-safe; it uses the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
