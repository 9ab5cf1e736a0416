/*
 * Reads and writes TL-encoded values on top of ByteUtil's little-endian primitives. Byte strings
 * carry a 1- or 4-byte length header and zero padding to 4 bytes. Vectors start with VECTOR_ID and
 * a count, and the count is checked against the bytes left before any array is allocated. Vector
 * elements are read through TlDeserializer, and container message lists through TL.MessageVector.
 * It also formats ids, byte arrays and message ids for logs, and inflates gzip bodies, returning
 * null on bad data.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import mtproto.ByteUtil;
import ninja.sesame.app.edge.apps.telegram.schema.TL;
import ninja.sesame.app.edge.apps.telegram.schema.TlDeserializer;

/**
 * Reads and writes the TL encodings of the Telegram schema: little-endian numbers, byte strings
 * padded to 4 bytes, boxed vectors and container message lists, and unpacks gzip_packed bodies.
 */
public class CompressionUtil {
    /**
     * Constructor ids compared against the first little-endian int read; any other id fails the
     * read, with the value shown in hex.
     */
    private static final int VECTOR_ID = 0x1cb5c415;
    private static final int BOOL_TRUE = 0x997275b5;
    private static final int BOOL_FALSE = 0xbc799737;

    public static int readInt(ByteBuffer buf) {
        return ByteUtil.readInt(buf);
    }

    public static long readLong(ByteBuffer buf) {
        return ByteUtil.readLong(buf);
    }

    public static double readDouble(ByteBuffer buf) {
        // The 8 bytes are the IEEE 754 bits of the double, read little-endian like any long.
        return Double.longBitsToDouble(readLong(buf));
    }

    public static boolean readBool(ByteBuffer buf) {
        int id = readInt(buf);
        if (id == BOOL_TRUE) {
            return true;
        }
        if (id == BOOL_FALSE) {
            return false;
        }
        // Any id other than the two Bool constructors is rejected rather than read as false.
        throw new IllegalArgumentException("not a Bool: " + toHex(id));
    }

    public static byte[] readFixedBytes(ByteBuffer buf, int len) {
        // Checked before reading, so a bad length fails with a message instead of a
        // BufferUnderflowException; a length of 0 reads nothing.
        if (len < 0 || len > buf.remaining()) {
            throw new IllegalArgumentException(String.format(Locale.US, "cannot read %d bytes, %d remaining", len, buf.remaining()));
        }
        return ByteUtil.readBytes(buf, len);
    }

    /**
     * A TL byte string: one length byte (up to 253) or 254 and a 3-byte length, the bytes, then
     * padding to a multiple of 4.
     */
    public static byte[] readBytes(ByteBuffer buf) {
        int len = ByteUtil.readUnsignedByte(buf);
        int header = 1;
        // 254 marks the long form; the next 3 bytes hold the length, low byte first.
        if (len == 254) {
            len = ByteUtil.readUInt24(buf);
            header = 4;
        }
        byte[] out = readFixedBytes(buf, len);
        // Padding counts the header too. 5 bytes after a 1-byte header make 6, so 2 pad bytes
        // follow. With 300 bytes and a 4-byte header, 304 is already aligned, and the outer % 4
        // turns 4 into 0.
        int pad = (4 - ((header + len) % 4)) % 4;
        // The pad bytes are read and dropped, leaving buf at the 4-byte boundary after the string.
        readFixedBytes(buf, pad);
        return out;
    }

    /**
     * A boxed vector whose elements are boxed objects, each read by its own constructor ID.
     */
    @SuppressWarnings("unchecked")
    public static <T extends TL.TLObject> T[] readVector(ByteBuffer buf, Class<T> type) {
        checkVectorId(buf);
        // Each boxed element takes at least its 4-byte constructor id, so the count may not exceed
        // remaining / 4.
        int count = readCount(buf, 4);
        T[] out = (T[]) Array.newInstance(type, count);
        for (int i = 0; i < count; i++) {
            TL.TLObject item = TlDeserializer.read(buf);
            // A null from TlDeserializer is stored as null; an element of another type fails the
            // whole read.
            if (item != null && !type.isInstance(item)) {
                throw new IllegalArgumentException("vector item " + item + " is not a " + type.getSimpleName());
            }
            out[i] = (T) item;
        }
        return out;
    }

    public static long[] readLongArray(ByteBuffer buf) {
        checkVectorId(buf);
        // Bare longs take 8 bytes each, so the count is limited by remaining / 8.
        int count = readCount(buf, 8);
        long[] out = new long[count];
        for (int i = 0; i < count; i++) {
            out[i] = readLong(buf);
        }
        return out;
    }

    public static int[] readIntArray(ByteBuffer buf) {
        checkVectorId(buf);
        int count = readCount(buf, 4);
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = readInt(buf);
        }
        return out;
    }

    /**
     * The bare list of a msg_container: a count, then each message's header and body.
     */
    public static TL.MsgContainer.ContainerMessage[] readContainerMessages(ByteBuffer buf) throws IOException {
        TL.MessageVector vector = new TL.MessageVector();
        // Reading is left to TL.MessageVector; only its items array is returned.
        vector.deserialize(buf);
        return vector.items;
    }

    public static void writeContainerMessages(OutputStream out, TL.MsgContainer.ContainerMessage[] messages) throws IOException {
        // The whole list is serialized into one byte array first, then written as it is.
        writeRaw(out, new TL.MessageVector(messages).serialize());
    }

    private static void checkVectorId(ByteBuffer buf) {
        int id = readInt(buf);
        if (id != VECTOR_ID) {
            throw new IllegalArgumentException("expected vector, got " + toHex(id));
        }
    }

    private static int readCount(ByteBuffer buf, int minSize) {
        int count = readInt(buf);
        // A negative count, or one the remaining bytes could not hold, fails before an array is
        // allocated. For example, with 40 bytes left and minSize 8, at most 5 are allowed.
        if (count < 0 || count > buf.remaining() / minSize) {
            throw new IllegalArgumentException(String.format(Locale.US, "invalid count %d with %d bytes remaining", count, buf.remaining()));
        }
        return count;
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        ByteUtil.writeInt(out, value);
    }

    public static void writeInt(ByteBuffer buf, int value) {
        ByteUtil.putInt(buf, value);
    }

    public static void writeLong(OutputStream out, long value) throws IOException {
        ByteUtil.writeLong(out, value);
    }

    public static void writeLong(ByteBuffer buf, long value) {
        ByteUtil.putLong(buf, value);
    }

    public static void writeRaw(OutputStream out, byte[] data) throws IOException {
        out.write(data);
    }

    public static void writeRaw(ByteBuffer buf, byte[] data) {
        buf.put(data);
    }

    /**
     * Writes a TL byte string, the inverse of readBytes.
     */
    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        int header;
        if (data.length <= 253) {
            out.write(data.length);
            header = 1;
        } else {
            out.write(254);
            // OutputStream.write(int) keeps only the low 8 bits, so these three calls write the
            // length low byte first: 300 gives 254, 0x2c, 0x01, 0x00.
            out.write(data.length);
            out.write(data.length >> 8);
            out.write(data.length >> 16);
            header = 4;
        }
        out.write(data);
        // Same padding rule as readBytes, written as zero bytes.
        int pad = (4 - ((header + data.length) % 4)) % 4;
        for (int i = 0; i < pad; i++) {
            out.write(0);
        }
    }

    public static void writeLongArray(OutputStream out, long[] values) throws IOException {
        // Same layout readLongArray expects: vector id, count, then each long.
        writeInt(out, VECTOR_ID);
        writeInt(out, values.length);
        for (long value : values) {
            writeLong(out, value);
        }
    }

    /**
     * The unsigned big-endian magnitude, without the sign byte that BigInteger.toByteArray adds
     * when the top bit is set.
     */
    public static byte[] bigIntegerToBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a leading zero only to keep a set top bit positive, so 255 gives 00 ff,
        // trimmed to ff. Zero stays a single 00 byte, since the length must exceed 1.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    /** A short text form of value for ids and paths: unsigned, in base 36 (0-9, a-z). */
    public static String encode(int value) {
        // Negative ints are read as unsigned; 35 gives "z" and 36 gives "10".
        return Integer.toUnsignedString(value, 36);
    }

    public static String toHex(int value) {
        // Always 8 hex digits after 0x; a negative int shows as its two's-complement bits, so -1
        // becomes 0xffffffff.
        return String.format(Locale.US, "0x%08x", value);
    }

    public static String bytesToString(byte[] data) {
        if (data == null) {
            return "null";
        }
        return "[" + data.length + " bytes] " + ByteUtil.toHex(data);
    }

    public static String longArrayToString(long[] values) {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(msgIdToString(values[i]));
        }
        return sb.append("]").toString();
    }

    public static String msgIdToString(long msgId) {
        // The top 32 bits of an MTProto message id are Unix seconds, so they are shifted down
        // unsigned and scaled to milliseconds for formatTime.
        return ByteUtil.formatLong(msgId) + "@" + ByteUtil.formatTime((msgId >>> 32) * 1000L);
    }

    /**
     * The inflated bytes of a gzip_packed body, or null when they are not valid gzip.
     */
    public static byte[] gunzip(byte[] packed) {
        if (packed == null) {
            return null;
        }
        // try-with-resources closes the gzip stream on both the normal and the error path.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // read returns -1 at the end of the data, which ends the loop.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A bad header or truncated data surfaces as an IOException and is reported as null,
            // not thrown.
            return null;
        }
    }
}
