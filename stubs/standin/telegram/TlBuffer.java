/*
 * Stand-in for the Telegram data centres' side of the TL encoding: the stand-in server
 * (MtprotoStandIn) reads the client's requests and writes its replies with this, independently of
 * the app's own TL classes.
 */
package standin.telegram;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A TL writer (ByteArrayOutputStream) and reader (ByteBuffer): little-endian numbers, byte
 * strings padded to 4 bytes, boxed vectors and bools.
 */
class TlBuffer {
    static final int VECTOR = 0x1cb5c415;
    static final int BOOL_TRUE = 0x997275b5;
    static final int BOOL_FALSE = 0xbc799737;

    static class Out {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Out i32(int v) {
            for (int i = 0; i < 4; i++) {
                out.write(v >> (8 * i));
            }
            return this;
        }

        Out i64(long v) {
            for (int i = 0; i < 8; i++) {
                out.write((int) (v >> (8 * i)));
            }
            return this;
        }

        Out raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Out bool(boolean v) {
            return i32(v ? BOOL_TRUE : BOOL_FALSE);
        }

        Out bytes(byte[] b) {
            int header = b.length <= 253 ? 1 : 4;
            if (header == 1) {
                out.write(b.length);
            } else {
                out.write(254);
                out.write(b.length);
                out.write(b.length >> 8);
                out.write(b.length >> 16);
            }
            raw(b);
            for (int i = (header + b.length) % 4; i % 4 != 0; i++) {
                out.write(0);
            }
            return this;
        }

        Out str(String s) {
            return bytes(s.getBytes(StandardCharsets.UTF_8));
        }

        Out big(BigInteger v) {
            byte[] b = v.toByteArray();
            if (b.length > 1 && b[0] == 0) {
                byte[] t = new byte[b.length - 1];
                System.arraycopy(b, 1, t, 0, t.length);
                b = t;
            }
            return bytes(b);
        }

        /** A boxed vector header; the caller writes the count's items after it. */
        Out vector(int count) {
            return i32(VECTOR).i32(count);
        }

        byte[] toBytes() {
            return out.toByteArray();
        }
    }

    static class In {
        final ByteBuffer buf;

        In(byte[] data) {
            buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        int i32() {
            return buf.getInt();
        }

        long i64() {
            return buf.getLong();
        }

        byte[] raw(int n) {
            byte[] b = new byte[n];
            buf.get(b);
            return b;
        }

        byte[] bytes() {
            int len = buf.get() & 0xff;
            int header = 1;
            if (len == 254) {
                len = (buf.get() & 0xff) | ((buf.get() & 0xff) << 8) | ((buf.get() & 0xff) << 16);
                header = 4;
            }
            byte[] b = raw(len);
            raw((4 - (header + len) % 4) % 4);
            return b;
        }

        String str() {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        long[] longVector() {
            if (i32() != VECTOR) {
                throw new IllegalArgumentException("vector expected");
            }
            long[] v = new long[i32()];
            for (int i = 0; i < v.length; i++) {
                v[i] = i64();
            }
            return v;
        }

        int position() {
            return buf.position();
        }

        int remaining() {
            return buf.remaining();
        }
    }
}
