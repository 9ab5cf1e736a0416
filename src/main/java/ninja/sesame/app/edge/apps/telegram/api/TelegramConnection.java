/*
 * Frames, encrypts and exchanges MTProto packets over a blocking SocketChannel. connect opens the
 * channel and sends the one-byte header that the length framing in readPacket and writePacket
 * relies on. sendRequest exchanges unencrypted objects using only the auth key id and message id.
 * sendMessage exchanges encrypted ones keyed from ClientSession.secret, checking the reply's
 * session, length, padding and message key before decoding it. Every call reads and writes
 * apiCtx.connection synchronously, so one exchange must finish before the next begins on the same
 * channel.
 */
package ninja.sesame.app.edge.apps.telegram.api;

import static crypto.CryptoUtil.aesIgeDecrypt;
import static crypto.CryptoUtil.aesIgeEncrypt;
import static crypto.CryptoUtil.sha1;
import static app.core.DebugLog.logError;
import static app.core.DebugLog.logStackTrace;
import static mtproto.ByteUtil.concat;
import static mtproto.ByteUtil.intToBytes;
import static mtproto.ByteUtil.longToBytes;
import static mtproto.ByteUtil.putByte;
import static mtproto.ByteUtil.putBytes;
import static mtproto.ByteUtil.putInt;
import static mtproto.ByteUtil.putInt24;
import static mtproto.ByteUtil.putLong;
import static mtproto.ByteUtil.readBytes;
import static mtproto.ByteUtil.readInt;
import static mtproto.ByteUtil.readLong;
import static mtproto.ByteUtil.readUInt24;
import static mtproto.ByteUtil.readUnsignedByte;
import static mtproto.ByteUtil.subArray;
import static mtproto.ByteUtil.toHex;
import static mtproto.ByteUtil.writeBytes;
import static mtproto.ByteUtil.writeInt;
import static mtproto.ByteUtil.writeLong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Objects;

import app.crypto.RandomSource;
import session.ClientSession;
import ninja.sesame.app.edge.apps.telegram.schema.TL.TLObject;
import ninja.sesame.app.edge.apps.telegram.schema.TlDeserializer;

public class TelegramConnection {
  private static final String TAG = "TG_Conn";

  public static void closeQuietly(SocketChannel ch) {
    if (ch != null) {
      try {
        ch.close();
      } catch (Throwable ok) {}
    }
  }

  /**
   * Blocking mode makes finishConnect and the writes below complete before returning.
   */
  public static SocketChannel connect(String bindHost, int bindPort) throws IOException {
    SocketChannel ch = SocketChannel.open();
    ch.configureBlocking(true);
    ch.connect(new InetSocketAddress(bindHost, bindPort));
    ch.finishConnect();
    // one-byte transport header sent right after connecting
    ch.write(ByteBuffer.wrap(new byte[] {(byte) 0xef}));
    return ch;
  }

  public static MtprotoMessage sendMessage(ClientSession apiCtx, MtprotoMessage msg,
      boolean waitForResponse) throws IOException {
    TLObject pkt = msg.body;
    TLObject helloWorld = pkt;
    byte[] frameBody = helloWorld.serialize();
    long packetMsgId = msg.msgId;
    int seqNo = msg.seqNo;
    ByteArrayOutputStream frameDecryptedOutputStream = new ByteArrayOutputStream();
    // The plaintext is salt(8), session id(8), message id(8), sequence number(4), body length(4),
    // then the body. The message key is computed over exactly these bytes, before padding.
    writeLong(frameDecryptedOutputStream, apiCtx.serverSalt);
    writeLong(frameDecryptedOutputStream, apiCtx.sessionId);
    writeLong(frameDecryptedOutputStream, packetMsgId);
    writeInt(frameDecryptedOutputStream, seqNo);
    writeInt(frameDecryptedOutputStream, frameBody.length);
    writeBytes(frameDecryptedOutputStream, frameBody);
    byte[] framePlainText = frameDecryptedOutputStream.toByteArray();
    byte[] messageKeyFull = sha1(framePlainText);
    // The message key is the 16 bytes at offsets 4 to 19 of the 20-byte SHA-1 digest.
    byte[] msgKey = subArray(messageKeyFull, 4, 16);
    // Outbound keys use secret offsets 0, 32, 48, 64 and 96, reading up to byte 128. The reply
    // below shifts each offset by 8 and reads up to byte 136, so the secret must be at least 136
    // bytes long.
    byte[] sha1_a = sha1(concat(msgKey, subArray(apiCtx.secret, 0, 32)));
    byte[] sha1_b = sha1(concat(subArray(apiCtx.secret, 32, 16), msgKey,
        subArray(apiCtx.secret, 48, 16)));
    byte[] sha1_c = sha1(concat(subArray(apiCtx.secret, 64, 32), msgKey));
    byte[] sha1_d = sha1(concat(msgKey, subArray(apiCtx.secret, 96, 32)));
    byte[] aesKeyMaterial = concat(subArray(sha1_a, 0, 8), subArray(sha1_b, 8, 12),
        subArray(sha1_c, 4, 12));
    byte[] aesIvMaterial = concat(subArray(sha1_a, 8, 12), subArray(sha1_b, 0, 8),
        subArray(sha1_c, 16, 4), subArray(sha1_d, 0, 8));
    // The whole frame (salt, session id, message) is encrypted, padded to the 16-byte block.
    byte[] padding = new byte[(16 - framePlainText.length % 16) % 16];
    // Example: a 45-byte plaintext gives 45 % 16 = 13, so 3 random bytes are added; 48 bytes gives
    // (16 - 0) % 16 = 0 and no padding.
    RandomSource.secureRandom.nextBytes(padding);
    byte[] innerData = concat(framePlainText, padding);
    byte[] frameEncrypted = aesIgeEncrypt(innerData, aesIvMaterial, aesKeyMaterial);
    ByteArrayOutputStream frameEncryptedOutputStream = new ByteArrayOutputStream();
    // The wire frame is the auth key id, the 16-byte message key, then the ciphertext. It is sent
    // unpadded by writePacket, whose word count assumes a multiple of 4.
    writeBytes(frameEncryptedOutputStream, apiCtx.authKeyId);
    writeBytes(frameEncryptedOutputStream, msgKey);
    writeBytes(frameEncryptedOutputStream, frameEncrypted);
    byte[] frameOutbound = frameEncryptedOutputStream.toByteArray();
    writePacket(apiCtx.connection, frameOutbound);
    if (!waitForResponse) {
      return null;
    }
    ByteBuffer buf = readPacket(apiCtx.connection);
    // 24 is the auth key id (8) plus the message key (16); anything shorter cannot hold a
    // ciphertext.
    if (buf.remaining() < 24) {
      throw new IOException("short packet from the data centre: " + toHex(readBytes(buf, buf.remaining())));
    }
    byte[] recv_authKeyId = readBytes(buf, 8);
    byte[] recv_msgKey = readBytes(buf, 16);
    byte[] recv_sha1_a = sha1(concat(recv_msgKey, subArray(apiCtx.secret, 8, 32)));
    byte[] recv_sha1_b = sha1(concat(subArray(apiCtx.secret, 40, 16), recv_msgKey,
        subArray(apiCtx.secret, 56, 16)));
    byte[] recv_sha1_c = sha1(concat(subArray(apiCtx.secret, 72, 32), recv_msgKey));
    byte[] recv_sha1_d = sha1(concat(recv_msgKey, subArray(apiCtx.secret, 104, 32)));
    byte[] recv_aesKey = concat(subArray(recv_sha1_a, 0, 8), subArray(recv_sha1_b, 8, 12),
        subArray(recv_sha1_c, 4, 12));
    byte[] recv_aesIv = concat(subArray(recv_sha1_a, 8, 12), subArray(recv_sha1_b, 0, 8),
        subArray(recv_sha1_c, 16, 4), subArray(recv_sha1_d, 0, 8));
    byte[] recv_packetBin = new byte[buf.remaining()];
    buf.get(recv_packetBin);
    byte[] recv_innerData = aesIgeDecrypt(recv_packetBin, recv_aesIv, recv_aesKey);
    buf = ByteBuffer.wrap(recv_innerData);
    long recv_serverSalt =
        readLong(buf);
    long recv_sessionId = readLong(buf);
    long recv_msgId = readLong(buf);
    int recv_seqNo = readInt(buf);
    int recv_msgLen = readInt(buf);
    // A session mismatch returns null instead of throwing, so callers that wait for a response
    // must handle a null result.
    if (apiCtx.sessionId != recv_sessionId) {
      logError(TAG, "apiCtx.sessionId != recv_sessionId (server is confused!)");
      return null;
    }
    if (recv_msgLen < 0) {
      throw new SecurityException("recv_msgLen is negative");
    }
    if (recv_msgLen % 4 != 0) {
      throw new SecurityException("recv_msgLen is not multiple of 4");
    }
    if (recv_msgLen > buf.remaining()) {
      throw new SecurityException("recv_msgLen is greater than the remaining recv_innerData");
    }
    // Once the body is read, only the cipher padding may remain. More than 15 bytes means the
    // length field does not fit the block padding.
    if (buf.remaining() - recv_msgLen > 15) {
      throw new SecurityException("recv_innerData padding is more than 15 bytes");
    }
    byte[] recv_msgData = new byte[recv_msgLen];
    buf.get(recv_msgData);
    // The key is recomputed over the header fields and body without the padding, mirroring how the
    // outbound key was formed.
    byte[] recv_messageKey =
      sha1(concat(longToBytes(recv_serverSalt), longToBytes(recv_sessionId), longToBytes(recv_msgId), intToBytes(recv_seqNo), intToBytes(recv_msgLen), recv_msgData));
    byte[] recv_incomingHash = subArray(recv_messageKey, 4, 16);
    if (!Arrays.equals(recv_incomingHash, recv_msgKey)) {
      throw new SecurityException("recv_incomingHash != recv_msgKey");
    }
    // warn when the message id's timestamp is far from the estimated server time
    long now = System.currentTimeMillis() / 1000L;
    long serverTime = apiCtx.timeOffset + now;
    // The upper 32 bits of a message id are its seconds. Example: serverTime 1000 and a message at
    // 1040 is logged as 40 seconds in the future; the message is still returned.
    long recv_msgIdSeconds = recv_msgId >> 32;
    if (recv_msgIdSeconds > serverTime + 30) {
      logError(TAG, "message is from the future: now=%d, serverTime=%d, msgTime=%d, diff=%d sec in the future",
          now, serverTime, recv_msgIdSeconds, (recv_msgIdSeconds - serverTime));
    } else if (recv_msgIdSeconds < serverTime - 300) {
      logError(TAG, "message is from the past: now=%d, serverTime=%d, msgTime=%d, diff=%d sec in the past",
          now, serverTime, recv_msgIdSeconds, (serverTime - recv_msgIdSeconds));
    }
    // A body that fails to decode is only logged, and the message comes back with a null body.
    TLObject recv_deser = TlDeserializer.read(ByteBuffer.wrap(recv_msgData));
    if (recv_deser == null) {
      logError(TAG, "unable to deser %s", toHex(recv_msgData));
    }
    return new MtprotoMessage(recv_serverSalt, recv_sessionId, recv_msgId, recv_seqNo, recv_deser);
  }

  /**
   * The unencrypted form uses a zero-length-free 20-byte header: auth key id(8), message id(8),
   * payload length(4). The reply's matching 20 bytes are skipped and the rest is decoded.
   */
  public static TLObject sendRequest(ClientSession apiCtx, TLObject request) throws IOException {
    long msgId = apiCtx.nextMsgId();
    byte[] encodedPayload = request.serialize();
    ByteBuffer buf = ByteBuffer.allocate(20 + encodedPayload.length);
    putBytes(buf, apiCtx.authKeyId);
    putLong(buf, msgId);
    putInt(buf, encodedPayload.length);
    putBytes(buf, encodedPayload);
    // The buffer was allocated to the exact size and filled completely, so the backing array holds
    // the whole frame.
    byte[] wirePayload = buf.array();

    writePacket(apiCtx.connection, wirePayload);
    buf = readPacket(apiCtx.connection);
    readLong(buf);
    readLong(buf);
    readInt(buf);
    TLObject response = TlDeserializer.read(buf.slice());
    return response;
  }

  // packet length is counted in 4-byte words; 0x7f means a 3-byte length follows
  private static ByteBuffer readPacket(SocketChannel ch) throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(1);
    readFully(ch, buf);
    ((Buffer) buf).flip();

    int packetLenHeader = readUnsignedByte(buf);
    final int packetLen;
    if (packetLenHeader == 0x7f) {
      buf = ByteBuffer.allocate(3);
      readFully(ch, buf);
      ((Buffer) buf).flip();
      packetLen = readUInt24(buf);

    } else {
      packetLen = packetLenHeader;
    }
    // Example: header 0x05 means 5 words, so 20 bytes are read. Header 0x7f followed by a 24-bit
    // 150 means 600 bytes.
    buf = ByteBuffer.allocate(packetLen * 4);
    readFully(ch, buf);
    ((Buffer) buf).flip();
    return buf;
  }

  private static void readFully(SocketChannel ch, ByteBuffer buf) throws IOException {
    while (buf.hasRemaining()) {
      // read returning -1 means end of stream; a return of 0 just loops again on the blocking
      // channel.
      if (ch.read(buf) < 0) {
        throw new IOException("connection closed by the data centre");
      }
    }
  }

  private static int writePacket(SocketChannel ch, byte[] data) throws IOException {
    int packetLen = data.length / 4;
    // Word counts up to 126 fit in the single byte. From 127 on, 0x7f is written followed by the
    // count in three bytes; for example a 600-byte frame is 150 words and gets the 4-byte form.
    int lenEncodingLen = packetLen >= 0x7f ? 4 : 1;
    ByteBuffer buf = ByteBuffer.allocate(data.length + lenEncodingLen);
    if (lenEncodingLen == 4) {
      putByte(buf, 0x7f);
      putInt24(buf, packetLen);

    } else {
      putByte(buf, packetLen);
    }
    putBytes(buf, data);
    ((Buffer) buf).flip();
    int bytesWritten = 0;
    // A single write may send only part of the buffer, so the loop repeats until it is drained.
    while (buf.hasRemaining()) {
      bytesWritten += ch.write(buf);
    }
    return bytesWritten;
  }

  public static boolean isConnectedTo(SocketChannel channel, String expectedAddress,
      int expectedPort) {
    if (channel == null || !channel.isConnected()) {
      return false;
    }
    boolean result;
    try {
      Socket s = channel.socket();
      if (s == null) {
        return false;
      }
      if (s.getPort() != expectedPort) {
        return false;
      }
      // getHostAddress yields the numeric address text, so expectedAddress must be given in that
      // form; a host name never matches.
      String address = s.getInetAddress().getHostAddress();
      result = Objects.equals(address, expectedAddress);
    } catch (Throwable e) {
      logStackTrace(TAG, e);
      return false;
    }
    if (!result) {
      return false;
    }
    return true;
  }
}
