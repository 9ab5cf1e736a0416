/*
 * Holds the TL schema classes: each nested class stands for one constructor, keeps its fields
 * public, reports its 32-bit constructor ID, and converts itself from a ByteBuffer, to a byte
 * array, or both. Reading starts with a constructor-ID check and then pulls fields in schema order
 * through CompressionUtil. Fields whose concrete type is open are handed to TlDeserializer.read,
 * which builds one of these classes in turn. Abstract bases group the constructors of one type so
 * that a field or vector can hold any of them. Requests extend TLMethod and, through
 * acceptsResult, tell a PromisedResult whether an incoming MtprotoMessage answers them. Wrapper
 * requests nest an inner request and expose it through getInner.
 */
package ninja.sesame.app.edge.apps.telegram.schema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import app.core.DebugLog;
import app.crypto.RandomSource;
import app.util.CompressionUtil;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import ninja.sesame.app.edge.apps.telegram.api.MtprotoMessage;
import ninja.sesame.app.edge.apps.telegram.api.PromisedResult;

/**
 * Serves only as a namespace: every member is a static nested class or static helper, and TAG
 * labels the one log line that ContainerMessage writes.
 */
public class TL {
    private static final String TAG = "TL";

    /**
     * Validates an element count read from the wire before any array is sized from it, and returns
     * the count unchanged when it passes. The bound is the remaining byte count divided by the
     * smallest encoded size of one element. Without this check, an oversized count from corrupt
     * input would allocate a large array before the element reads ran out of data. The check
     * throws IllegalArgumentException and does not move the buffer position.
     */
    private static int checkCount(ByteBuffer data, int count, int elementSize) {
        // Dividing remaining by elementSize, rather than multiplying count by it, keeps the test
        // free of int overflow. Example: with 43 bytes remaining and elementSize 8 the limit is 43
        // / 8 = 5, so count 5 passes and count 6 throws. Zero passes and leads to an empty array,
        // and any negative count throws.
        if (count < 0 || count > data.remaining() / elementSize) {
            throw new IllegalArgumentException(String.format(Locale.US, "invalid count %d with %d bytes remaining",
                    count, data.remaining()));
        }
        return count;
    }

    /**
     * Groups Audio and AudioEmpty so that a field such as MessageMediaAudio.audio can hold either
     * one. Which of the two is built is decided by the constructor ID in the bytes, not by this
     * class.
     */
    public static abstract class AudioBase extends TLObject {

    }

    public static class Audio extends AudioBase {
        // audio#c7ac6496

        public long audioId;
        public long accessHash;
        public int userId;
        public int date;
        public int duration;
        public String mimeType;
        public int size;
        public int dcId;

        public Audio() {}

        /**
         * Reads the fields in schema order, and each CompressionUtil call advances the buffer, so
         * moving any line shifts every later field. Before mimeType come two longs and three ints,
         * 28 bytes after the 4-byte ID. mimeType is a variable-length byte string decoded as
         * UTF-8, and size and dcId follow it.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.audioId = CompressionUtil.readLong(data);
            this.accessHash = CompressionUtil.readLong(data);
            this.userId = CompressionUtil.readInt(data);
            this.date = CompressionUtil.readInt(data);
            this.duration = CompressionUtil.readInt(data);
            this.mimeType = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.size = CompressionUtil.readInt(data);
            this.dcId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0xc7ac6496;
        }

        @Override
        public String toString() {
            return "audio#c7ac6496";
        }
    }

    /**
     * Placeholder that carries only the audio ID: its whole encoding is the 4-byte constructor ID
     * plus one 8-byte long, 12 bytes in all.
     */
    public static class AudioEmpty extends AudioBase {
        // audioEmpty#586988d8

        public long audioId;

        public AudioEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.audioId = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0x586988d8;
        }

        @Override
        public String toString() {
            return "audioEmpty#586988d8";
        }
    }

    public static class AuthAuthorization extends TLObject {
        // auth.authorization#f6b673a4

        public int expires;
        public User user;

        public AuthAuthorization() {}

        /**
         * expires is a plain int read before the nested user. The user goes through
         * TlDeserializer.read because it may be any User subclass; a reply holding some other type
         * fails the cast with ClassCastException.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.expires = CompressionUtil.readInt(data);
            this.user = (User) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xf6b673a4;
        }

        @Override
        public String toString() {
            return "auth.authorization#f6b673a4";
        }
    }

    public static class AuthCheckedPhone extends TLObject {
        // auth.checkedPhone#e300cc3b

        public boolean phoneRegistered;
        public boolean phoneInvited;

        public AuthCheckedPhone() {}

        /**
         * Two booleans read back to back after the ID; their order matches the field declarations
         * and must not be swapped, or each would take the other's value.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.phoneRegistered = CompressionUtil.readBool(data);
            this.phoneInvited = CompressionUtil.readBool(data);
        }

        @Override
        public int constructorId() {
            return 0xe300cc3b;
        }

        @Override
        public String toString() {
            return "auth.checkedPhone#e300cc3b";
        }
    }

    public static class AuthCheckPhone extends TLMethod {
        // auth.checkPhone#6fe51dfb

        public String phone;

        public AuthCheckPhone(String phone) {
            this.phone = phone;
        }

        /**
         * Writes the constructor ID followed by phone as a UTF-8 byte string. phone must be
         * non-null, because getBytes is called on it. The ID written here must equal what
         * constructorId returns.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x6fe51dfb);
            CompressionUtil.writeBytes(out, phone.getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }

        /**
         * Matches by identity: the pending result's calling message must carry this very request
         * object, and the reply body must be an AuthCheckedPhone. Two equal requests therefore
         * never claim each other's replies.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof AuthCheckedPhone;
        }

        @Override
        public int constructorId() {
            return 0x6fe51dfb;
        }

        @Override
        public String toString() {
            return "auth.checkPhone#6fe51dfb";
        }
    }

    /**
     * Request whose reply, AuthExportedAuthorization, carries a dcId and a byte string.
     * AuthImportAuthorization takes the same two kinds of value.
     */
    public static class AuthExportAuthorization extends TLMethod {
        // auth.exportAuthorization#e5bfffcd

        public int dcId;

        public AuthExportAuthorization(int dcId) {
            this.dcId = dcId;
        }

        /**
         * The encoding is fixed at 8 bytes: the 4-byte constructor ID, then dcId as a 4-byte int.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xe5bfffcd);
            CompressionUtil.writeInt(out, dcId);
            return out.toByteArray();
        }

        /**
         * Accepts only an AuthExportedAuthorization reply, and only for the message that carried
         * this exact instance.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof AuthExportedAuthorization;
        }

        @Override
        public int constructorId() {
            return 0xe5bfffcd;
        }

        @Override
        public String toString() {
            return "auth.exportAuthorization#e5bfffcd";
        }
    }

    public static class AuthExportedAuthorization extends TLObject {
        // auth.exportedAuthorization#df969c2d

        public int dcId;
        public byte[] bytes;

        public AuthExportedAuthorization() {}

        /**
         * bytes is kept as raw bytes, not decoded into text, unlike most byte-string fields in
         * this file.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.dcId = CompressionUtil.readInt(data);
            this.bytes = CompressionUtil.readBytes(data);
        }

        @Override
        public int constructorId() {
            return 0xdf969c2d;
        }

        @Override
        public String toString() {
            return "auth.exportedAuthorization#df969c2d";
        }
    }

    /**
     * Groups the three sent-code reply shapes (AuthSentAppCode, AuthSentCode and
     * AuthSentCodeSimple) so that AuthSendCode can accept any of them with one instanceof test.
     */
    public static abstract class AuthSentCodeBase extends TLObject {

    }

    public static class AuthImportAuthorization extends TLMethod {
        // auth.importAuthorization#e3ef9613

        public int dcId;
        public byte[] bytes;

        /**
         * Stores the authKey array itself in bytes without copying it, so changes the caller makes
         * before serialize appear in the output.
         */
        public AuthImportAuthorization(int dcId, byte[] authKey) {
            this.dcId = dcId;
            this.bytes = authKey;
        }

        /**
         * Writes the constructor ID, dcId as an int, and then bytes as a byte string; bytes must
         * be non-null when this runs.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xe3ef9613);
            CompressionUtil.writeInt(out, dcId);
            CompressionUtil.writeBytes(out, bytes);
            return out.toByteArray();
        }

        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof AuthAuthorization;
        }

        @Override
        public int constructorId() {
            return 0xe3ef9613;
        }

        @Override
        public String toString() {
            return "auth.importAuthorization#e3ef9613";
        }
    }

    public static class AuthSendCode extends TLMethod {
        // auth.sendCode#768d5f4d

        public String phone;
        public int smsType;
        public int apiId;
        public String apiHash;
        public String langCode;

        public AuthSendCode(String phone, int smsType, int apiId, String apiHash, String langCode) {
            this.phone = phone;
            this.smsType = smsType;
            this.apiId = apiId;
            this.apiHash = apiHash;
            this.langCode = langCode;
        }

        /**
         * Field order on the wire is phone, smsType, apiId, apiHash, langCode. The three strings
         * go out as UTF-8 byte strings and must all be non-null, or getBytes throws
         * NullPointerException.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x768d5f4d);
            CompressionUtil.writeBytes(out, phone.getBytes(StandardCharsets.UTF_8));
            CompressionUtil.writeInt(out, smsType);
            CompressionUtil.writeInt(out, apiId);
            CompressionUtil.writeBytes(out, apiHash.getBytes(StandardCharsets.UTF_8));
            CompressionUtil.writeBytes(out, langCode.getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }

        /**
         * Uses instanceof on the abstract AuthSentCodeBase, so a reply decoded as any of its three
         * subclasses completes this request.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof AuthSentCodeBase;
        }

        @Override
        public int constructorId() {
            return 0x768d5f4d;
        }

        @Override
        public String toString() {
            return "auth.sendCode#768d5f4d";
        }
    }

    /**
     * Same field layout as AuthSentCode, differing only in constructor ID. The ID read by
     * checkCtorId is the only thing that tells the two apart, so a buffer parsed with the wrong
     * one of them fails at that check.
     */
    public static class AuthSentAppCode extends AuthSentCodeBase {
        // auth.sentAppCode#e325edcf

        public boolean phoneRegistered;
        public String phoneCodeHash;
        public int sendCallTimeout;
        public boolean isPassword;

        public AuthSentAppCode() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.phoneRegistered = CompressionUtil.readBool(data);
            this.phoneCodeHash = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.sendCallTimeout = CompressionUtil.readInt(data);
            this.isPassword = CompressionUtil.readBool(data);
        }

        @Override
        public int constructorId() {
            return 0xe325edcf;
        }

        @Override
        public String toString() {
            return "auth.sentAppCode#e325edcf";
        }
    }

    /**
     * Four fields: a boolean, a UTF-8 hash string, an int, and a boolean, in that order after the
     * ID.
     */
    public static class AuthSentCode extends AuthSentCodeBase {
        // auth.sentCode#efed51d9

        public boolean phoneRegistered;
        public String phoneCodeHash;
        public int sendCallTimeout;
        public boolean isPassword;

        public AuthSentCode() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.phoneRegistered = CompressionUtil.readBool(data);
            this.phoneCodeHash = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.sendCallTimeout = CompressionUtil.readInt(data);
            this.isPassword = CompressionUtil.readBool(data);
        }

        @Override
        public int constructorId() {
            return 0xefed51d9;
        }

        @Override
        public String toString() {
            return "auth.sentCode#efed51d9";
        }
    }

    /**
     * Shorter sent-code layout holding only the first two fields of AuthSentCode. Its toString
     * reuses the auth.sentCode name with a different ID, so its ctor-ID error messages tell the
     * two apart only by the hex value.
     */
    public static class AuthSentCodeSimple extends AuthSentCodeBase {
        // auth.sentCode#2215bcbd

        public boolean phoneRegistered;
        public String phoneCodeHash;

        public AuthSentCodeSimple() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.phoneRegistered = CompressionUtil.readBool(data);
            this.phoneCodeHash = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
        }

        @Override
        public int constructorId() {
            return 0x2215bcbd;
        }

        @Override
        public String toString() {
            return "auth.sentCode#2215bcbd";
        }
    }

    /**
     * Three string parameters, all sent as UTF-8 byte strings. phoneCodeHash has the same name and
     * type as the field the sent-code replies read.
     */
    public static class AuthSignIn extends TLMethod {
        // auth.signIn#bcd51581

        public String phone;
        public String phoneCodeHash;
        public String code;

        public AuthSignIn(String phone, String phoneCodeHash, String code) {
            this.phone = phone;
            this.phoneCodeHash = phoneCodeHash;
            this.code = code;
        }

        /**
         * Writes the three strings in the order phone, phoneCodeHash, code after the ID; none may
         * be null.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xbcd51581);
            CompressionUtil.writeBytes(out, phone.getBytes(StandardCharsets.UTF_8));
            CompressionUtil.writeBytes(out, phoneCodeHash.getBytes(StandardCharsets.UTF_8));
            CompressionUtil.writeBytes(out, code.getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }

        /**
         * Expects the same reply type as AuthImportAuthorization, an AuthAuthorization, and
         * applies the same identity test on the caller.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof AuthAuthorization;
        }

        @Override
        public int constructorId() {
            return 0xbcd51581;
        }

        @Override
        public String toString() {
            return "auth.signIn#bcd51581";
        }
    }

    public static class BadMsgNotification extends TLObject {
        // bad_msg_notification#a7eff811

        public long badMsgId;
        public int badMsgSeqNo;
        public int errorCode;

        public BadMsgNotification() {}

        /**
         * Fixed 20-byte encoding: the 4-byte ID, an 8-byte badMsgId, then two 4-byte ints,
         * badMsgSeqNo before errorCode.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.badMsgId = CompressionUtil.readLong(data);
            this.badMsgSeqNo = CompressionUtil.readInt(data);
            this.errorCode = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0xa7eff811;
        }

        @Override
        public String toString() {
            return "bad_msg_notification#a7eff811";
        }
    }

    public static class BadServerSalt extends TLObject {
        // bad_server_salt#edab447b

        public long badMsgId;
        public int badMsgSeqNo;
        public int errorCode;
        public long newServerSalt;

        public BadServerSalt() {}

        /**
         * Starts with the same three fields as BadMsgNotification and appends an 8-byte
         * newServerSalt, 28 bytes in all.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.badMsgId = CompressionUtil.readLong(data);
            this.badMsgSeqNo = CompressionUtil.readInt(data);
            this.errorCode = CompressionUtil.readInt(data);
            this.newServerSalt = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0xedab447b;
        }

        @Override
        public String toString() {
            return "bad_server_salt#edab447b";
        }
    }

    /**
     * Overrides neither serialize nor deserialize, so both fall through to TLObject and throw
     * UnsupportedOperationException; the class supplies only its ID and its name.
     */
    public static class BoolFalse extends TLObject {
        // boolFalse#bc799737

        public BoolFalse() {}

        @Override
        public int constructorId() {
            return 0xbc799737;
        }

        @Override
        public String toString() {
            return "boolFalse#bc799737";
        }
    }

    /**
     * Like BoolFalse, it has no serialize or deserialize of its own, and its instances differ from
     * BoolFalse only in constructor ID and name.
     */
    public static class BoolTrue extends TLObject {
        // boolTrue#997275b5

        public BoolTrue() {}

        @Override
        public int constructorId() {
            return 0x997275b5;
        }

        @Override
        public String toString() {
            return "boolTrue#997275b5";
        }
    }

    /**
     * Groups ChatEmpty, Chat and ChatForbidden so that MessagesDialogs can read its chats vector
     * as ChatBase elements of any of the three.
     */
    public static abstract class ChatBase extends TLObject {

    }

    /**
     * Carries only the 4-byte chatId after the ID, 8 bytes in all.
     */
    public static class ChatEmpty extends ChatBase {
        // chatEmpty#9ba2d800

        public int chatId;

        public ChatEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.chatId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x9ba2d800;
        }

        @Override
        public String toString() {
            return "chatEmpty#9ba2d800";
        }
    }

    public static class Chat extends ChatBase {
        // chat#6e9c9bc7

        public int chatId;
        public String title;
        public ChatPhotoBase photo;
        public int participantsCount;
        public int date;
        public boolean left;
        public int version;

        public Chat() {}

        /**
         * Reads chatId, the UTF-8 title, a nested ChatPhotoBase, then participantsCount, date,
         * left and version. The nested photo consumes a variable number of bytes, so the ints
         * after it only line up if that read is exact.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.chatId = CompressionUtil.readInt(data);
            this.title = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.photo = (ChatPhotoBase) TlDeserializer.read(data);
            this.participantsCount = CompressionUtil.readInt(data);
            this.date = CompressionUtil.readInt(data);
            this.left = CompressionUtil.readBool(data);
            this.version = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x6e9c9bc7;
        }

        @Override
        public String toString() {
            return "chat#6e9c9bc7";
        }
    }

    /**
     * A reduced chat: chatId, title and date, without photo, count, left flag or version.
     */
    public static class ChatForbidden extends ChatBase {
        // chatForbidden#fb0ccc41

        public int chatId;
        public String title;
        public int date;

        public ChatForbidden() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.chatId = CompressionUtil.readInt(data);
            this.title = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.date = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0xfb0ccc41;
        }

        @Override
        public String toString() {
            return "chatForbidden#fb0ccc41";
        }
    }

    /**
     * Groups ChatPhotoEmpty and ChatPhoto for Chat.photo.
     */
    public static abstract class ChatPhotoBase extends TLObject {

    }

    public static class ChatPhotoEmpty extends ChatPhotoBase {
        // chatPhotoEmpty#37c1011c

        public ChatPhotoEmpty() {}

        /**
         * Reads nothing but the ID. The call is still needed: without it the 4-byte ID would stay
         * in the buffer and the next field of the enclosing object would read it as data.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x37c1011c;
        }

        @Override
        public String toString() {
            return "chatPhotoEmpty#37c1011c";
        }
    }

    public static class ChatPhoto extends ChatPhotoBase {
        // chatPhoto#6153276a

        public FileLocationBase smallPhoto;
        public FileLocationBase bigPhoto;

        public ChatPhoto() {}

        /**
         * Two nested FileLocationBase reads, small before big; each may be a FileLocation or a
         * FileLocationUnavailable, which differ in length.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.smallPhoto = (FileLocationBase) TlDeserializer.read(data);
            this.bigPhoto = (FileLocationBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0x6153276a;
        }

        @Override
        public String toString() {
            return "chatPhoto#6153276a";
        }
    }

    /**
     * Outgoing-only inner data: it has serialize but no deserialize, so reading one from a buffer
     * throws.
     */
    public static class ClientDhInnerData extends TLObject {
        // client_DH_inner_data#6643b654

        public byte[] iv, nonce;
        public long retryId;
        public BigInteger gB;

        /**
         * iv and nonce are copied with Arrays.copyOf, so later changes to the caller's arrays do
         * not alter what is sent. gB is kept by reference, which is harmless because BigInteger
         * values are immutable.
         */
        public ClientDhInnerData(byte[] iv, byte[] nonce, long retryId, BigInteger gB) {
            this.iv = Arrays.copyOf(iv, iv.length);
            this.nonce = Arrays.copyOf(nonce, nonce.length);
            this.retryId = retryId;
            this.gB = gB;
        }

        /**
         * iv and nonce go out with writeRaw, as fixed-size fields with no length, while gB is
         * converted with bigIntegerToBytes and written as a byte string. ServerDhInnerData shows
         * the same pairing: writeRaw for the fields it reads back with readFixedBytes(16),
         * writeBytes for those it reads with readBytes.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x6643b654);
            CompressionUtil.writeRaw(out, iv);
            CompressionUtil.writeRaw(out, nonce);
            CompressionUtil.writeLong(out, retryId);
            CompressionUtil.writeBytes(out, CompressionUtil.bigIntegerToBytes(gB));
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0x6643b654;
        }

        @Override
        public String toString() {
            return "client_DH_inner_data#6643b654";
        }
    }

    /**
     * Groups the two contacts replies, ContactsContacts and ContactsContactsNotModified, which
     * ContactsGetContacts accepts alike.
     */
    public static abstract class ContactsContactsBase extends TLObject {

    }

    public static class ContactsGetContacts extends TLMethod {
        // contacts.getContacts#22c6aa08

        public String query;

        /**
         * Leaves query null; it must be set before serialize, which calls getBytes on it.
         */
        public ContactsGetContacts() {}

        public ContactsGetContacts(String query) {
            this.query = query;
        }

        /**
         * Only the constructor ID and query as a UTF-8 byte string.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x22c6aa08);
            CompressionUtil.writeBytes(out, query.getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }

        /**
         * A not-modified reply satisfies this request just as a full contact list does, since both
         * extend ContactsContactsBase.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof ContactsContactsBase;
        }

        @Override
        public int constructorId() {
            return 0x22c6aa08;
        }

        @Override
        public String toString() {
            return "contacts.getContacts#22c6aa08";
        }
    }

    /**
     * userId as an int, then the mutual flag as a boolean, after the ID.
     */
    public static class Contact extends TLObject {
        // contact#f911c994

        public int userId;
        public boolean mutual;

        public Contact() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
            this.mutual = CompressionUtil.readBool(data);
        }

        @Override
        public int constructorId() {
            return 0xf911c994;
        }

        @Override
        public String toString() {
            return "contact#f911c994";
        }
    }

    /**
     * Carries no fields; it signals through its ID alone, and deserialize only consumes that ID.
     */
    public static class ContactsContactsNotModified extends ContactsContactsBase {
        // contacts.contactsNotModified#b74ba9d2

        public ContactsContactsNotModified() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xb74ba9d2;
        }

        @Override
        public String toString() {
            return "contacts.contactsNotModified#b74ba9d2";
        }
    }

    public static class ContactsContacts extends ContactsContactsBase {
        // contacts.contacts#6f8b8cb2

        public Contact[] contacts;
        public User[] users;

        public ContactsContacts() {}

        /**
         * Reads two vectors back to back, contacts first and users second. readVector is given the
         * element class, and User is abstract, so its elements can be any User subclass.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.contacts = CompressionUtil.readVector(data, Contact.class);
            this.users = CompressionUtil.readVector(data, User.class);
        }

        @Override
        public int constructorId() {
            return 0x6f8b8cb2;
        }

        @Override
        public String toString() {
            return "contacts.contacts#6f8b8cb2";
        }
    }

    public static class Config extends TLObject {
        // config#7dae33e0

        public int date;
        public int expires;
        public boolean testMode;
        public int thisDc;
        public DcOption[] dcOptions;
        /**
         * Three ints declared on one line but read one by one at the end of deserialize, in the
         * order chatSizeMax, megagroupSizeMax, forwardedCountMax.
         */
        public int chatSizeMax, megagroupSizeMax, forwardedCountMax;

        public Config() {}

        /**
         * Order: date, expires, testMode, thisDc, the dcOptions vector, then the three size
         * limits. The vector's length varies, so the limits are only found correctly after every
         * DcOption has been read in full.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.date = CompressionUtil.readInt(data);
            this.expires = CompressionUtil.readInt(data);
            this.testMode = CompressionUtil.readBool(data);
            this.thisDc = CompressionUtil.readInt(data);
            this.dcOptions = CompressionUtil.readVector(data, DcOption.class);
            this.chatSizeMax = CompressionUtil.readInt(data);
            this.megagroupSizeMax = CompressionUtil.readInt(data);
            this.forwardedCountMax = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x7dae33e0;
        }

        @Override
        public String toString() {
            return "config#7dae33e0";
        }
    }

    /**
     * A shorter config under its own ID: no expires, and a single size limit after dcOptions.
     * HelpGetConfig accepts this as well as Config.
     */
    public static class ConfigSmall extends TLObject {
        // config#232d5905

        public int date;
        public boolean testMode;
        public int thisDc;
        public DcOption[] dcOptions;
        public int chatSizeMax;

        public ConfigSmall() {}

        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.date = CompressionUtil.readInt(data);
            this.testMode = CompressionUtil.readBool(data);
            this.thisDc = CompressionUtil.readInt(data);
            this.dcOptions = CompressionUtil.readVector(data, DcOption.class);
            this.chatSizeMax = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x232d5905;
        }

        @Override
        public String toString() {
            return "config#232d5905";
        }
    }

    public static class DcOption extends TLObject {
        // dcOption#2ec2a43c

        public int id;
        public String ip, secret;
        public int port;

        public DcOption() {}

        /**
         * id, then ip and secret as UTF-8 strings, then port as an int. ip and secret share one
         * declaration, but their read order here is fixed.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.id = CompressionUtil.readInt(data);
            this.ip = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.secret = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.port = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x2ec2a43c;
        }

        @Override
        public String toString() {
            return "dcOption#2ec2a43c";
        }
    }

    /**
     * Three fixed 16-byte fields read with readFixedBytes, 52 bytes including the ID. DhGenOk and
     * DhGenRetry have the same layout and differ only in ID and in the name of the third field.
     */
    public static class DhGenFail extends TLObject {
        // dh_gen_fail#a69dae02

        public byte[] nonce;
        public byte[] serverNonce;
        public byte[] newNonceHash3;

        public DhGenFail() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.nonce = CompressionUtil.readFixedBytes(data, 16);
            this.serverNonce = CompressionUtil.readFixedBytes(data, 16);
            this.newNonceHash3 = CompressionUtil.readFixedBytes(data, 16);
        }

        @Override
        public int constructorId() {
            return 0xa69dae02;
        }

        @Override
        public String toString() {
            return "dh_gen_fail#a69dae02";
        }
    }

    /**
     * Same 52-byte layout as DhGenFail; the ID alone decides which of the three result classes a
     * buffer becomes.
     */
    public static class DhGenOk extends TLObject {
        // dh_gen_ok#3bcbf734

        public byte[] nonce;
        public byte[] serverNonce;
        public byte[] newNonceHash1;

        public DhGenOk() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.nonce = CompressionUtil.readFixedBytes(data, 16);
            this.serverNonce = CompressionUtil.readFixedBytes(data, 16);
            this.newNonceHash1 = CompressionUtil.readFixedBytes(data, 16);
        }

        @Override
        public int constructorId() {
            return 0x3bcbf734;
        }

        @Override
        public String toString() {
            return "dh_gen_ok#3bcbf734";
        }
    }

    /**
     * Same layout again, with the third 16-byte field named newNonceHash2.
     */
    public static class DhGenRetry extends TLObject {
        // dh_gen_retry#46dc1fb9

        public byte[] nonce;
        public byte[] serverNonce;
        public byte[] newNonceHash2;

        public DhGenRetry() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.nonce = CompressionUtil.readFixedBytes(data, 16);
            this.serverNonce = CompressionUtil.readFixedBytes(data, 16);
            this.newNonceHash2 = CompressionUtil.readFixedBytes(data, 16);
        }

        @Override
        public int constructorId() {
            return 0x46dc1fb9;
        }

        @Override
        public String toString() {
            return "dh_gen_retry#46dc1fb9";
        }
    }

    /**
     * Groups MessagesDialogs and MessagesDialogsSlice, the two replies MessagesGetDialogs accepts.
     */
    public static abstract class Dialogs extends TLObject {

    }

    public static class Dialog2 extends TLObject {
        // dialog#ab3a99ac

        public Peer peer;
        public int topMessage, unreadCount;
        public PeerNotifySettingsBase notifySettings;

        public Dialog2() {}

        /**
         * A nested Peer, two ints, then nested notify settings. Both nested reads vary in length,
         * so topMessage and unreadCount depend on the peer read ending at the right byte.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.peer = (Peer) TlDeserializer.read(data);
            this.topMessage = CompressionUtil.readInt(data);
            this.unreadCount = CompressionUtil.readInt(data);
            this.notifySettings = (PeerNotifySettingsBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xab3a99ac;
        }

        @Override
        public String toString() {
            return "dialog#ab3a99ac";
        }
    }

    /**
     * Groups DocumentEmpty and Document for MessageMediaDocument.document.
     */
    public static abstract class DocumentBase extends TLObject {

    }

    /**
     * Only the 8-byte id after the ID, 12 bytes in all.
     */
    public static class DocumentEmpty extends DocumentBase {
        // documentEmpty#36f8c871

        public long id;

        public DocumentEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.id = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0x36f8c871;
        }

        @Override
        public String toString() {
            return "documentEmpty#36f8c871";
        }
    }

    public static class Document extends DocumentBase {
        // document#f9a39f4f

        public long id;
        public long accessHash;
        public int date;
        public String mimeType;
        public int size;
        public PhotoSizeBase thumb;
        public int dcId;
        public DocumentAttribute[] attributes;

        public Document() {}

        /**
         * The nested thumb sits between size and dcId, and the attributes vector comes last.
         * Element types come from DocumentAttribute's subclasses, which the vector reader picks by
         * ID.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.id = CompressionUtil.readLong(data);
            this.accessHash = CompressionUtil.readLong(data);
            this.date = CompressionUtil.readInt(data);
            this.mimeType = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.size = CompressionUtil.readInt(data);
            this.thumb = (PhotoSizeBase) TlDeserializer.read(data);
            this.dcId = CompressionUtil.readInt(data);
            this.attributes = CompressionUtil.readVector(data, DocumentAttribute.class);
        }

        @Override
        public int constructorId() {
            return 0xf9a39f4f;
        }

        @Override
        public String toString() {
            return "document#f9a39f4f";
        }
    }

    /**
     * Base of six attribute kinds in this file. Document reads them as one vector, so a single
     * document can carry several at once.
     */
    public static abstract class DocumentAttribute extends TLObject {

    }

    /**
     * Two ints, w before h.
     */
    public static class DocumentAttributeImageSize extends DocumentAttribute {
        // documentAttributeImageSize#6c37c15c

        public int w;
        public int h;

        public DocumentAttributeImageSize() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.w = CompressionUtil.readInt(data);
            this.h = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x6c37c15c;
        }

        @Override
        public String toString() {
            return "documentAttributeImageSize#6c37c15c";
        }
    }

    /**
     * Marker attribute with no payload; only its ID is consumed.
     */
    public static class DocumentAttributeAnimated extends DocumentAttribute {
        // documentAttributeAnimated#11b58939

        public DocumentAttributeAnimated() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x11b58939;
        }

        @Override
        public String toString() {
            return "documentAttributeAnimated#11b58939";
        }
    }

    /**
     * Marker attribute with no payload, like DocumentAttributeAnimated.
     */
    public static class DocumentAttributeSticker extends DocumentAttribute {
        // documentAttributeSticker#fb0a5727

        public DocumentAttributeSticker() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xfb0a5727;
        }

        @Override
        public String toString() {
            return "documentAttributeSticker#fb0a5727";
        }
    }

    /**
     * Three ints in the order duration, w, h.
     */
    public static class DocumentAttributeVideo extends DocumentAttribute {
        // documentAttributeVideo#5910cccb

        public int duration;
        public int w;
        public int h;

        public DocumentAttributeVideo() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.duration = CompressionUtil.readInt(data);
            this.w = CompressionUtil.readInt(data);
            this.h = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x5910cccb;
        }

        @Override
        public String toString() {
            return "documentAttributeVideo#5910cccb";
        }
    }

    /**
     * Single int payload. The literal 0x051448e5 has the same value as 0x51448e5, which is why
     * toString prints it without the leading zero.
     */
    public static class DocumentAttributeAudio extends DocumentAttribute {
        // documentAttributeAudio#051448e5

        public int duration;

        public DocumentAttributeAudio() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.duration = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x051448e5;
        }

        @Override
        public String toString() {
            return "documentAttributeAudio#51448e5";
        }
    }

    /**
     * One UTF-8 string, the file name.
     */
    public static class DocumentAttributeFilename extends DocumentAttribute {
        // documentAttributeFilename#15590068

        public String fileName;

        public DocumentAttributeFilename() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.fileName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
        }

        @Override
        public int constructorId() {
            return 0x15590068;
        }

        @Override
        public String toString() {
            return "documentAttributeFilename#15590068";
        }
    }

    /**
     * Groups FileLocation and FileLocationUnavailable, used by the chat and user photo classes and
     * by the photo size classes.
     */
    public static abstract class FileLocationBase extends TLObject {

    }

    public static class FileLocation extends FileLocationBase {
        // fileLocation#53d69076

        public int dcId;
        public long volumeId;
        public int localId;
        public long secret;

        public FileLocation() {}

        /**
         * Fixed 28-byte encoding: the 4-byte ID, dcId (4), volumeId (8), localId (4), secret (8).
         * InputFileLocation carries the same last three fields.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.dcId = CompressionUtil.readInt(data);
            this.volumeId = CompressionUtil.readLong(data);
            this.localId = CompressionUtil.readInt(data);
            this.secret = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0x53d69076;
        }

        @Override
        public String toString() {
            return "fileLocation#53d69076";
        }
    }

    /**
     * Same as FileLocation minus the leading dcId, 24 bytes; swapping the two classes' read order
     * would misalign every field.
     */
    public static class FileLocationUnavailable extends FileLocationBase {
        // fileLocationUnavailable#7c596b46

        public long volumeId;
        public int localId;
        public long secret;

        public FileLocationUnavailable() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.volumeId = CompressionUtil.readLong(data);
            this.localId = CompressionUtil.readInt(data);
            this.secret = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0x7c596b46;
        }

        @Override
        public String toString() {
            return "fileLocationUnavailable#7c596b46";
        }
    }

    /**
     * Groups GeoPointEmpty and GeoPoint for Photo.geo and MessageMediaGeo.geo.
     */
    public static abstract class GeoPointBase extends TLObject {

    }

    public static class GeoPointEmpty extends GeoPointBase {
        // geoPointEmpty#1117dd5f

        public GeoPointEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        /**
         * One of the few reply types that can also be written; the output is just the 4-byte ID,
         * which mirrors what deserialize consumes.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x1117dd5f);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0x1117dd5f;
        }

        @Override
        public String toString() {
            return "geoPointEmpty#1117dd5f";
        }
    }

    public static class GeoPoint extends GeoPointBase {
        // geoPoint#2049d70c

        public double lat;
        public double lng;

        public GeoPoint() {}

        /**
         * Two doubles read with readDouble, lat before lng.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.lat = CompressionUtil.readDouble(data);
            this.lng = CompressionUtil.readDouble(data);
        }

        @Override
        public int constructorId() {
            return 0x2049d70c;
        }

        @Override
        public String toString() {
            return "geoPoint#2049d70c";
        }
    }

    /**
     * Wraps an opaque byte string; nothing here decompresses it, so a caller must unpack data and
     * parse the result itself.
     */
    public static class GzipPacked extends TLObject {
        // gzip_packed#3072cfa1

        public byte[] data; // compressed

        public GzipPacked() {}

        /**
         * Reads the single byte string into data after the ID check; the parameter is named buf so
         * that the field name data stays free.
         */
        @Override
        public void deserialize(ByteBuffer buf) {
            checkCtorId(buf);
            data = CompressionUtil.readBytes(buf);
        }

        /**
         * Exact inverse of deserialize, so a value read and written again gives the same bytes,
         * provided writeBytes and readBytes are inverses of each other.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x3072cfa1);
            CompressionUtil.writeBytes(out, data);
            return out.toByteArray();
        }

        /**
         * Appends CompressionUtil.bytesToString of the payload to the name, instead of the
         * reflective field dump TLObject.describe would give.
         */
        @Override
        public String describe() {
            return toString() + ": " + CompressionUtil.bytesToString(data);
        }

        @Override
        public int constructorId() {
            return 0x3072cfa1;
        }

        @Override
        public String toString() {
            return "gzip_packed#3072cfa1";
        }
    }

    public static class HelpGetConfig extends TLMethod {
        // help.getConfig#c4f9186b

        public HelpGetConfig() {}

        /**
         * Takes no parameters, so its whole encoding is the 4-byte constructor ID.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xc4f9186b);
            return out.toByteArray();
        }

        /**
         * Written as nested ifs but equivalent to the one-line checks elsewhere: the caller must
         * be this instance, and the reply either a Config or a ConfigSmall.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            if (result.caller.body == this) {
                TLObject body = msg.body;
                if (body instanceof Config || body instanceof ConfigSmall) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int constructorId() {
            return 0xc4f9186b;
        }

        @Override
        public String toString() {
            return "help.getConfig#c4f9186b";
        }
    }

    /**
     * Wrapper request that prefixes client details to an inner request; the server's reply to the
     * inner request belongs to that inner object, which callers reach through getInner.
     */
    public static class InitConnection extends TLWrapperMethod {
        // initConnection#69796de9

        public int apiLayer;
        public String deviceModel;
        public String systemVersion;
        public String appVersion;
        public String langCode;
        public TLMethod query;

        /**
         * Every string argument must be non-null and query must be set, because serialize calls
         * getBytes on each string and serialize on query.
         */
        public InitConnection(int apiLayer, String deviceModel, String systemVersion, String appVersion, String langCode, TLMethod query) {
            this.apiLayer = apiLayer;
            this.deviceModel = deviceModel;
            this.systemVersion = systemVersion;
            this.appVersion = appVersion;
            this.langCode = langCode;
            this.query = query;
        }

        /**
         * Writes the ID, apiLayer, then deviceModel, systemVersion, appVersion and langCode as
         * UTF-8 byte strings, and finally the inner request.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x69796de9);
            CompressionUtil.writeInt(out, apiLayer);
            CompressionUtil.writeBytes(out, deviceModel.getBytes(StandardCharsets.UTF_8));
            CompressionUtil.writeBytes(out, systemVersion.getBytes(StandardCharsets.UTF_8));
            CompressionUtil.writeBytes(out, appVersion.getBytes(StandardCharsets.UTF_8));
            CompressionUtil.writeBytes(out, langCode.getBytes(StandardCharsets.UTF_8));
            // The inner request is appended with writeRaw, without a length; it starts with its
            // own constructor ID, and its end is known from its own layout.
            CompressionUtil.writeRaw(out, query.serialize());
            return out.toByteArray();
        }

        /**
         * Only an MsgsAck reply to this very instance completes the wrapper itself.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof MsgsAck;
        }

        /**
         * Returns the wrapped request so that a caller can match replies against the inner query
         * instead of the wrapper.
         */
        @Override
        public TLMethod getInner() {
            return query;
        }

        @Override
        public int constructorId() {
            return 0x69796de9;
        }

        @Override
        public String toString() {
            return "initConnection#69796de9";
        }
    }

    /**
     * Outgoing-only location built with the no-arg constructor; set id and accessHash before
     * serialize. The encoding is 20 bytes: ID, id and accessHash.
     */
    public static class InputAudioFileLocation extends InputFileLocationBase {
        // inputAudioFileLocation#74dc404d

        public long id;
        public long accessHash;

        public InputAudioFileLocation() {}

        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x74dc404d);
            CompressionUtil.writeLong(out, id);
            CompressionUtil.writeLong(out, accessHash);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0x74dc404d;
        }

        @Override
        public String toString() {
            return "inputAudioFileLocation#74dc404d";
        }
    }

    /**
     * Same 20-byte layout as InputAudioFileLocation under a different ID.
     */
    public static class InputDocumentFileLocation extends InputFileLocationBase {
        // inputDocumentFileLocation#4e45abe9

        public long id;
        public long accessHash;

        public InputDocumentFileLocation() {}

        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x4e45abe9);
            CompressionUtil.writeLong(out, id);
            CompressionUtil.writeLong(out, accessHash);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0x4e45abe9;
        }

        @Override
        public String toString() {
            return "inputDocumentFileLocation#4e45abe9";
        }
    }

    /**
     * Groups the five input file locations that UploadGetFile.file can hold; every subclass here
     * overrides serialize only.
     */
    public static abstract class InputFileLocationBase extends TLObject {

    }

    /**
     * Takes the same three values that FileLocation and FileLocationUnavailable read. The encoding
     * is 24 bytes: ID, volumeId (8), localId (4), secret (8).
     */
    public static class InputFileLocation extends InputFileLocationBase {
        // inputFileLocation#14637196

        public long volumeId;
        public int localId;
        public long secret;

        public InputFileLocation() {}

        /**
         * Convenience constructor; the no-arg form leaves all three at zero.
         */
        public InputFileLocation(long volumeId, int localId, long secret) {
            this.volumeId = volumeId;
            this.localId = localId;
            this.secret = secret;
        }

        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x14637196);
            CompressionUtil.writeLong(out, volumeId);
            CompressionUtil.writeInt(out, localId);
            CompressionUtil.writeLong(out, secret);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0x14637196;
        }

        @Override
        public String toString() {
            return "inputFileLocation#14637196";
        }
    }

    /**
     * Same 20-byte id/accessHash layout under its own ID.
     */
    public static class InputVideoFileLocation extends InputFileLocationBase {
        // inputVideoFileLocation#3d0364ec

        public long id;
        public long accessHash;

        public InputVideoFileLocation() {}

        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x3d0364ec);
            CompressionUtil.writeLong(out, id);
            CompressionUtil.writeLong(out, accessHash);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0x3d0364ec;
        }

        @Override
        public String toString() {
            return "inputVideoFileLocation#3d0364ec";
        }
    }

    /**
     * Same 20-byte id/accessHash layout under its own ID.
     */
    public static class InputEncryptedFileLocation extends InputFileLocationBase {
        // inputEncryptedFileLocation#f5235d55

        public long id;
        public long accessHash;

        public InputEncryptedFileLocation() {}

        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xf5235d55);
            CompressionUtil.writeLong(out, id);
            CompressionUtil.writeLong(out, accessHash);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0xf5235d55;
        }

        @Override
        public String toString() {
            return "inputEncryptedFileLocation#f5235d55";
        }
    }

    /**
     * Wrapper that sends apiLayer ahead of an inner request; getInner exposes that request, and
     * acceptsResult here only claims an MsgsAck.
     */
    public static class InvokeWithLayer extends TLWrapperMethod {
        // invokeWithLayer#da9b0d0d

        public int apiLayer;
        public TLMethod query;

        public InvokeWithLayer(int apiLayer, TLMethod query) {
            this.apiLayer = apiLayer;
            this.query = query;
        }

        /**
         * The ID, apiLayer as an int, then the inner request's full encoding appended raw; query
         * must be non-null. Nesting InitConnection inside yields three IDs in a row once that
         * wrapper's fields are written.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xda9b0d0d);
            CompressionUtil.writeInt(out, apiLayer);
            CompressionUtil.writeRaw(out, query.serialize());
            return out.toByteArray();
        }

        /**
         * Same rule as InitConnection: only an acknowledgement, and only for the message that
         * carried this instance.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof MsgsAck;
        }

        @Override
        public TLMethod getInner() {
            return query;
        }

        @Override
        public int constructorId() {
            return 0xda9b0d0d;
        }

        @Override
        public String toString() {
            return "invokeWithLayer#da9b0d0d";
        }
    }

    /**
     * Groups MessageEmpty, Message, MessageForwarded and MessageService for the messages vectors
     * in the dialogs replies.
     */
    public static abstract class MessageBase extends TLObject {

    }

    /**
     * Only the int message ID after the constructor ID.
     */
    public static class MessageEmpty extends MessageBase {
        // messageEmpty#83e5de54

        public int msgId;

        public MessageEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.msgId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x83e5de54;
        }

        @Override
        public String toString() {
            return "messageEmpty#83e5de54";
        }
    }

    public static class Message extends MessageBase {
        // message#567699b3

        public int msgId;
        public int fromId;
        public int date;
        public Peer toPeer;
        public int flags;
        public String message;
        public MessageMedia media;

        public Message() {}

        /**
         * toPeer and media are nested reads of variable length, so flags and message are found
         * only if the peer read is exact. flags is read as a plain int and not used to skip any
         * field here.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.msgId = CompressionUtil.readInt(data);
            this.fromId = CompressionUtil.readInt(data);
            this.date = CompressionUtil.readInt(data);
            this.toPeer = (Peer) TlDeserializer.read(data);
            this.flags = CompressionUtil.readInt(data);
            this.message = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.media = (MessageMedia) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0x567699b3;
        }

        @Override
        public String toString() {
            return "message#567699b3";
        }
    }

    public static class MessageForwarded extends MessageBase {
        // messageForwarded#a367e716

        public int msgId;
        public int fromId;
        public int fwdFromId;
        public int fwdDate;
        public int date;
        public Peer toPeer;
        public int replyToMsgId;
        public String message;
        public MessageMedia media;

        public MessageForwarded() {}

        /**
         * Like Message, but with fwdFromId and fwdDate between fromId and date, and replyToMsgId
         * in place of flags.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.msgId = CompressionUtil.readInt(data);
            this.fromId = CompressionUtil.readInt(data);
            this.fwdFromId = CompressionUtil.readInt(data);
            this.fwdDate = CompressionUtil.readInt(data);
            this.date = CompressionUtil.readInt(data);
            this.toPeer = (Peer) TlDeserializer.read(data);
            this.replyToMsgId = CompressionUtil.readInt(data);
            this.message = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.media = (MessageMedia) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xa367e716;
        }

        @Override
        public String toString() {
            return "messageForwarded#a367e716";
        }
    }

    public static class MessageService extends MessageBase {
        // messageService#1d86f70e

        public int msgId;
        public int fromId;
        public int date;
        public Peer toPeer;
        public int replyToMsgId;
        public MessageAction action;

        public MessageService() {}

        /**
         * Has an action instead of text and media; the nested MessageAction decides its own length
         * by its ID.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.msgId = CompressionUtil.readInt(data);
            this.fromId = CompressionUtil.readInt(data);
            this.date = CompressionUtil.readInt(data);
            this.toPeer = (Peer) TlDeserializer.read(data);
            this.replyToMsgId = CompressionUtil.readInt(data);
            this.action = (MessageAction) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0x1d86f70e;
        }

        @Override
        public String toString() {
            return "messageService#1d86f70e";
        }
    }

    /**
     * Base of the seven action kinds below, read by MessageService.
     */
    public static abstract class MessageAction extends TLObject {

    }

    public static class MessageActionEmpty extends MessageAction {
        // messageActionEmpty#b6aef7b0

        public int msgId;

        public MessageActionEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xb6aef7b0;
        }

        @Override
        public String toString() {
            return "messageActionEmpty#b6aef7b0";
        }
    }

    public static class MessageActionChatCreate extends MessageAction {
        // messageActionChatCreate#a6638b9a

        public String title;
        public int[] users;

        public MessageActionChatCreate() {}

        /**
         * The title string, then a bare int array read by readIntArray, not through the IntVector
         * class.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.title = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.users = CompressionUtil.readIntArray(data);
        }

        @Override
        public int constructorId() {
            return 0xa6638b9a;
        }

        @Override
        public String toString() {
            return "messageActionChatCreate#a6638b9a";
        }
    }

    /**
     * A single UTF-8 title string.
     */
    public static class MessageActionChatEditTitle extends MessageAction {
        // messageActionChatEditTitle#b5a1ce5a

        public String title;

        public MessageActionChatEditTitle() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.title = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
        }

        @Override
        public int constructorId() {
            return 0xb5a1ce5a;
        }

        @Override
        public String toString() {
            return "messageActionChatEditTitle#b5a1ce5a";
        }
    }

    public static class MessageActionChatEditPhoto extends MessageAction {
        // messageActionChatEditPhoto#7fcb13a8

        public PhotoBase photo;

        public MessageActionChatEditPhoto() {}

        /**
         * A nested photo, which may be a Photo or a PhotoEmpty.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.photo = (PhotoBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0x7fcb13a8;
        }

        @Override
        public String toString() {
            return "messageActionChatEditPhoto#7fcb13a8";
        }
    }

    /**
     * No payload beyond the ID.
     */
    public static class MessageActionChatDeletePhoto extends MessageAction {
        // messageActionChatDeletePhoto#95e3fbef

        public MessageActionChatDeletePhoto() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x95e3fbef;
        }

        @Override
        public String toString() {
            return "messageActionChatDeletePhoto#95e3fbef";
        }
    }

    /**
     * A single int user ID; MessageActionChatDeleteUser has the same shape under another ID.
     */
    public static class MessageActionChatAddUser extends MessageAction {
        // messageActionChatAddUser#5e3cfc4b

        public int userId;

        public MessageActionChatAddUser() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x5e3cfc4b;
        }

        @Override
        public String toString() {
            return "messageActionChatAddUser#5e3cfc4b";
        }
    }

    /**
     * A single int user ID, like MessageActionChatAddUser.
     */
    public static class MessageActionChatDeleteUser extends MessageAction {
        // messageActionChatDeleteUser#b2ae9b0c

        public int userId;

        public MessageActionChatDeleteUser() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0xb2ae9b0c;
        }

        @Override
        public String toString() {
            return "messageActionChatDeleteUser#b2ae9b0c";
        }
    }

    /**
     * Base of the media kinds read by Message, MessageForwarded and UpdateServiceNotification.
     */
    public static abstract class MessageMedia extends TLObject {

    }

    /**
     * No payload beyond the ID.
     */
    public static class MessageMediaEmpty extends MessageMedia {
        // messageMediaEmpty#3ded6320

        public MessageMediaEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x3ded6320;
        }

        @Override
        public String toString() {
            return "messageMediaEmpty#3ded6320";
        }
    }

    public static class MessageMediaPhoto extends MessageMedia {
        // messageMediaPhoto#c8c45a2a

        public PhotoBase photo;

        public MessageMediaPhoto() {}

        /**
         * Delegates entirely to TlDeserializer for the nested photo.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.photo = (PhotoBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xc8c45a2a;
        }

        @Override
        public String toString() {
            return "messageMediaPhoto#c8c45a2a";
        }
    }

    /**
     * Keeps the raw byte string as it is, without parsing it.
     */
    public static class MessageMediaUnsupported extends MessageMedia {
        // messageMediaUnsupported#29632a36

        public byte[] bytes;

        public MessageMediaUnsupported() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.bytes = CompressionUtil.readBytes(data);
        }

        @Override
        public int constructorId() {
            return 0x29632a36;
        }

        @Override
        public String toString() {
            return "messageMediaUnsupported#29632a36";
        }
    }

    public static class MessageMediaVideo extends MessageMedia {
        // messageMediaVideo#a2d24290

        public VideoBase video;

        public MessageMediaVideo() {}

        /**
         * Nested VideoBase: either VideoEmpty or Video.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.video = (VideoBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xa2d24290;
        }

        @Override
        public String toString() {
            return "messageMediaVideo#a2d24290";
        }
    }

    public static class MessageMediaGeo extends MessageMedia {
        // messageMediaGeo#56e0d474

        public GeoPointBase geo;

        public MessageMediaGeo() {}

        /**
         * Nested GeoPointBase: either GeoPointEmpty or GeoPoint.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.geo = (GeoPointBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0x56e0d474;
        }

        @Override
        public String toString() {
            return "messageMediaGeo#56e0d474";
        }
    }

    public static class MessageMediaContact extends MessageMedia {
        // messageMediaContact#5e7d2f39

        public String phone;
        public String firstName;
        public String lastName;
        public int userId;

        public MessageMediaContact() {}

        /**
         * Three UTF-8 strings (phone, firstName, lastName) and then an int userId; the strings
         * vary in length, so userId is found only after all three are read.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.phone = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.firstName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.lastName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.userId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x5e7d2f39;
        }

        @Override
        public String toString() {
            return "messageMediaContact#5e7d2f39";
        }
    }

    public static class MessageMediaDocument extends MessageMedia {
        // messageMediaDocument#2fda2204

        public DocumentBase document;

        public MessageMediaDocument() {}

        /**
         * Nested DocumentBase: either DocumentEmpty or Document.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.document = (DocumentBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0x2fda2204;
        }

        @Override
        public String toString() {
            return "messageMediaDocument#2fda2204";
        }
    }

    public static class MessageMediaAudio extends MessageMedia {
        // messageMediaAudio#c6b68300

        public AudioBase audio;

        public MessageMediaAudio() {}

        /**
         * Nested AudioBase: either AudioEmpty or Audio.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.audio = (AudioBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xc6b68300;
        }

        @Override
        public String toString() {
            return "messageMediaAudio#c6b68300";
        }
    }

    public static class MessagesDialogs extends Dialogs {
        // messages.dialogs#15ba6c40

        public Dialog2[] dialogs;
        public MessageBase[] messages;
        public ChatBase[] chats;
        public User[] users;

        public MessagesDialogs() {}

        /**
         * Four vectors in fixed order: dialogs, messages, chats, users. The polymorphic element
         * classes let each vector mix constructors of its type.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.dialogs = CompressionUtil.readVector(data, Dialog2.class);
            this.messages = CompressionUtil.readVector(data, MessageBase.class);
            this.chats = CompressionUtil.readVector(data, ChatBase.class);
            this.users = CompressionUtil.readVector(data, User.class);
        }

        @Override
        public int constructorId() {
            return 0x15ba6c40;
        }

        @Override
        public String toString() {
            return "messages.dialogs#15ba6c40";
        }
    }

    public static class MessagesDialogsSlice extends Dialogs {
        // messages.dialogsSlice#71e094f3

        public int count;
        public Dialog2[] dialogs;
        public MessageBase[] messages;
        public ChatBase[] chats;
        public User[] users;

        public MessagesDialogsSlice() {}

        /**
         * An extra leading int, count, then the same four vectors as MessagesDialogs in the same
         * order.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.count = CompressionUtil.readInt(data);
            this.dialogs = CompressionUtil.readVector(data, Dialog2.class);
            this.messages = CompressionUtil.readVector(data, MessageBase.class);
            this.chats = CompressionUtil.readVector(data, ChatBase.class);
            this.users = CompressionUtil.readVector(data, User.class);
        }

        @Override
        public int constructorId() {
            return 0x71e094f3;
        }

        @Override
        public String toString() {
            return "messages.dialogsSlice#71e094f3";
        }
    }

    public static class MessagesGetDialogs extends TLMethod {
        // messages.getDialogs#eccf1df6

        public int flags;
        public int offsetDate;
        public int limit;

        public MessagesGetDialogs(int flags, int offsetDate, int limit) {
            this.flags = flags;
            this.offsetDate = offsetDate;
            this.limit = limit;
        }

        /**
         * Fixed 16-byte encoding: the ID, then flags, offsetDate and limit as ints.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xeccf1df6);
            CompressionUtil.writeInt(out, flags);
            CompressionUtil.writeInt(out, offsetDate);
            CompressionUtil.writeInt(out, limit);
            return out.toByteArray();
        }

        /**
         * Accepts either dialogs reply shape for this instance; any other body, such as an
         * RpcError, returns false here.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            if (result.caller.body == this) {
                TLObject body = msg.body;
                if (body instanceof MessagesDialogs || body instanceof MessagesDialogsSlice) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int constructorId() {
            return 0xeccf1df6;
        }

        @Override
        public String toString() {
            return "messages.getDialogs#eccf1df6";
        }
    }

    /**
     * Container reply that holds several inner messages, each with its own msgId, seqNo and body.
     */
    public static class MsgContainer extends TLObject {
        // msg_container#73f1f8dc

        public ContainerMessage[] messages;

        public MsgContainer() {}

        /**
         * Checks the ID inline instead of through checkCtorId, with its own message text, and then
         * hands the rest to CompressionUtil.readContainerMessages.
         */
        @Override
        public void deserialize(ByteBuffer buf) throws IOException {
            int constructorId = CompressionUtil.readInt(buf);
            if (constructorId != 0x73f1f8dc) {
                throw new IllegalArgumentException(String.format(Locale.US, "expected ctor ID 0x%S, got 0x%S",
                        Integer.valueOf(0x73f1f8dc), Integer.valueOf(constructorId)));
            }
            this.messages = CompressionUtil.readContainerMessages(buf);
        }

        /**
         * Writes the ID and then the messages through writeContainerMessages; messages must be set
         * before this runs.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            CompressionUtil.writeInt(buf, 0x73f1f8dc);
            CompressionUtil.writeContainerMessages(buf, messages);
            return buf.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0x73f1f8dc;
        }

        @Override
        public String toString() {
            return "msg_container#73f1f8dc";
        }

        /**
         * Entry of a container. It has no constructor ID of its own, so both directions start
         * directly at msgId.
         */
        public static class ContainerMessage extends TLObject {

            public long msgId;
            public int seqNo;
            /**
             * Byte length of the body as it appeared on the wire; serialize writes this stored
             * value back unchanged.
             */
            public int length;
            public TLObject body;

            /**
             * Fixed header of 16 bytes (msgId 8, seqNo 4, length 4), followed by exactly length
             * body bytes.
             */
            @Override
            public void deserialize(ByteBuffer buf) throws IOException {
                this.msgId = CompressionUtil.readLong(buf);
                this.seqNo = CompressionUtil.readInt(buf);
                // elementSize 1 bounds the length by the remaining bytes. Example: with 100 bytes
                // left, a length of 120 throws before any copy is attempted.
                this.length = checkCount(buf, CompressionUtil.readInt(buf), 1);
                // Copying out exactly length bytes moves the outer buffer past this body however
                // much or little the nested read consumes, so the next entry starts at the right
                // place.
                byte[] bytes = CompressionUtil.readFixedBytes(buf, this.length);

                // The body is parsed from its own buffer, so a nested read cannot run into the
                // next entry.
                this.body = TlDeserializer.read(ByteBuffer.wrap(bytes));
                // A null body is only logged with its raw bytes; the entry is kept, and reading
                // goes on with the next one.
                if (body == null) {
                    DebugLog.logError(TAG, "Telegram.TL: failed to unable to deser: %s", CompressionUtil.bytesToString(bytes));
                }
            }

            /**
             * Writes the header and then the body's own encoding.
             */
            @Override
            public byte[] serialize() throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                CompressionUtil.writeLong(out, msgId);
                CompressionUtil.writeInt(out, seqNo);
                // length is not recomputed from the body, so it must equal
                // body.serialize().length, or the receiver will split the container in the wrong
                // places.
                CompressionUtil.writeInt(out, length);
                CompressionUtil.writeRaw(out, body.serialize());
                return out.toByteArray();
            }

            @Override
            public int constructorId() {
                // container messages aren't wrapped in TL, so there's no
                // constructor ID.
                return 0;
            }

            @Override
            public String toString() {
                return "message";
            }
        }
    }

    /**
     * Acknowledgement carrying a list of message IDs; both InitConnection and InvokeWithLayer
     * accept it as their reply.
     */
    public static class MsgsAck extends TLObject {
        // msgs_ack#62d6b459

        public long[] msgIds;

        public MsgsAck() {}

        /**
         * Keeps the caller's array itself, so changes to it before serialize appear in the output.
         */
        public MsgsAck(long[] msgIds) {
            this.msgIds = msgIds;
        }

        /**
         * After the ID, the IDs come as a long array through readLongArray, not through the
         * LongVector class.
         */
        @Override
        public void deserialize(ByteBuffer buf) {
            checkCtorId(buf);
            this.msgIds = CompressionUtil.readLongArray(buf);
        }

        /**
         * Mirrors deserialize: the ID, then writeLongArray of msgIds, which must be non-null.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x62d6b459);
            CompressionUtil.writeLongArray(out, msgIds);
            return out.toByteArray();
        }

        /**
         * Lists the acknowledged IDs through longArrayToString instead of the reflective default.
         */
        @Override
        public String describe() {
            return "MsgsAck: " + CompressionUtil.longArrayToString(msgIds);
        }

        @Override
        public int constructorId() {
            return 0x62d6b459;
        }

        @Override
        public String toString() {
            return "msgs_ack#62d6b459";
        }
    }

    public static class NewSessionCreated extends TLObject {
        // new_session_created#9ec20908

        public long firstMsgId;
        public long uniqueId;
        public long serverSalt;

        public NewSessionCreated() {}

        /**
         * Three longs after the ID, 28 bytes in all, in the order firstMsgId, uniqueId,
         * serverSalt.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.firstMsgId = CompressionUtil.readLong(data);
            this.uniqueId = CompressionUtil.readLong(data);
            this.serverSalt = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0x9ec20908;
        }

        @Override
        public String toString() {
            return "new_session_created#9ec20908";
        }
    }

    /**
     * Groups PeerChat and PeerUser for the toPeer and peer fields.
     */
    public static abstract class Peer extends TLObject {

    }

    /**
     * The chat ID as the only payload, 8 bytes with the constructor ID.
     */
    public static class PeerChat extends Peer {
        // peerChat#bad0e5bb

        public int chatId;

        public PeerChat() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.chatId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0xbad0e5bb;
        }

        @Override
        public String toString() {
            return "peerChat#bad0e5bb";
        }
    }

    /**
     * The user ID as the only payload, 8 bytes with the constructor ID.
     */
    public static class PeerUser extends Peer {
        // peerUser#9db1bc6d

        public int userId;

        public PeerUser() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x9db1bc6d;
        }

        @Override
        public String toString() {
            return "peerUser#9db1bc6d";
        }
    }

    /**
     * Groups PeerNotifySettings and PeerNotifySettingsEmpty for Dialog2.notifySettings.
     */
    public static abstract class PeerNotifySettingsBase extends TLObject {

    }

    public static class PeerNotifySettings extends PeerNotifySettingsBase {
        // peerNotifySettings#8d5e11ee

        public int muteUntil;
        public String sound;
        public boolean showPreviews;
        public int eventsMask;

        public PeerNotifySettings() {}

        /**
         * muteUntil, the sound string, the showPreviews boolean, then eventsMask; the mask comes
         * after the variable-length string and is only aligned if that string is read in full.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.muteUntil = CompressionUtil.readInt(data);
            this.sound = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.showPreviews = CompressionUtil.readBool(data);
            this.eventsMask = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x8d5e11ee;
        }

        @Override
        public String toString() {
            return "peerNotifySettings#8d5e11ee";
        }
    }

    /**
     * No payload beyond the ID.
     */
    public static class PeerNotifySettingsEmpty extends PeerNotifySettingsBase {
        // peerNotifySettingsEmpty#70a68512

        public PeerNotifySettingsEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x70a68512;
        }

        @Override
        public String toString() {
            return "peerNotifySettingsEmpty#70a68512";
        }
    }

    /**
     * Groups PhotoEmpty and Photo for the media and chat-photo actions.
     */
    public static abstract class PhotoBase extends TLObject {

    }

    /**
     * Only the 8-byte photoId after the ID.
     */
    public static class PhotoEmpty extends PhotoBase {
        // photoEmpty#2331b22d

        public long photoId;

        public PhotoEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.photoId = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0x2331b22d;
        }

        @Override
        public String toString() {
            return "photoEmpty#2331b22d";
        }
    }

    public static class Photo extends PhotoBase {
        // photo#22b56751

        public long photoId;
        public long accessHash;
        public int date;
        public int dcId;
        public String caption;
        public GeoPointBase geo;
        public PhotoSizeBase[] sizes;

        public Photo() {}

        /**
         * Two longs, two ints, the caption string, a nested geo point, and then a vector of sizes
         * whose elements may be any of the three PhotoSizeBase kinds.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.photoId = CompressionUtil.readLong(data);
            this.accessHash = CompressionUtil.readLong(data);
            this.date = CompressionUtil.readInt(data);
            this.dcId = CompressionUtil.readInt(data);
            this.caption = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.geo = (GeoPointBase) TlDeserializer.read(data);
            this.sizes = CompressionUtil.readVector(data, PhotoSizeBase.class);
        }

        @Override
        public int constructorId() {
            return 0x22b56751;
        }

        @Override
        public String toString() {
            return "photo#22b56751";
        }
    }

    /**
     * Groups PhotoSizeEmpty, PhotoCachedSize and PhotoSize for the thumbnail and size fields.
     */
    public static abstract class PhotoSizeBase extends TLObject {

    }

    public static class PhotoSizeEmpty extends PhotoSizeBase {
        // photoSizeEmpty#e17e23c

        public String type;

        public PhotoSizeEmpty() {}

        /**
         * Only the type string after the ID.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.type = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
        }

        @Override
        public int constructorId() {
            return 0xe17e23c;
        }

        @Override
        public String toString() {
            return "photoSizeEmpty#e17e23c";
        }
    }

    public static class PhotoCachedSize extends PhotoSizeBase {
        // photoCachedSize#e9a734fa

        public String type;
        public FileLocationBase location;
        public int w;
        public int h;
        public byte[] bytes;

        public PhotoCachedSize() {}

        /**
         * Like PhotoSize, but it ends with the image bytes themselves as a byte string where
         * PhotoSize has an int size.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.type = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.location = (FileLocationBase) TlDeserializer.read(data);
            this.w = CompressionUtil.readInt(data);
            this.h = CompressionUtil.readInt(data);
            this.bytes = CompressionUtil.readBytes(data);
        }

        @Override
        public int constructorId() {
            return 0xe9a734fa;
        }

        @Override
        public String toString() {
            return "photoCachedSize#e9a734fa";
        }
    }

    public static class PhotoSize extends PhotoSizeBase {
        // photoSize#77bfb61b

        public String type;
        public FileLocationBase location;
        public int w;
        public int h;
        public int size;

        public PhotoSize() {}

        /**
         * type, a nested location, w and h, then size as an int.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.type = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.location = (FileLocationBase) TlDeserializer.read(data);
            this.w = CompressionUtil.readInt(data);
            this.h = CompressionUtil.readInt(data);
            this.size = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x77bfb61b;
        }

        @Override
        public String toString() {
            return "photoSize#77bfb61b";
        }
    }

    /**
     * Liveness request whose reply, Pong, is matched by message ID as well as by type.
     */
    public static class Ping extends TLMethod {
        // ping#7abe77ec

        public long pingId;

        public Ping(long pingId) {
            this.pingId = pingId;
        }

        /**
         * Uses a ByteBuffer sized exactly for the payload instead of a growing stream.
         */
        @Override
        public byte[] serialize() {
            // 12 bytes = 4 for the constructor ID + 8 for pingId; the writes must fill it exactly,
            // because array() returns the whole backing buffer.
            ByteBuffer out = ByteBuffer.allocate(12);
            CompressionUtil.writeInt(out, 0x7abe77ec);
            CompressionUtil.writeLong(out, pingId);
            return out.array();
        }

        /**
         * Beyond the usual identity and type test, the Pong's msgId must equal the msgId of the
         * message that carried this ping, so a pong for a different ping is not taken.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof Pong && ((Pong) msg.body).msgId == result.caller.msgId;
        }

        @Override
        public int constructorId() {
            return 0x7abe77ec;
        }

        @Override
        public String toString() {
            return "ping#7abe77ec";
        }
    }

    public static class Pong extends TLObject {
        // pong#347773c5

        public long msgId;
        public long pingId;

        public Pong() {}

        /**
         * Two longs after the ID, msgId and then pingId, 20 bytes in all.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.msgId = CompressionUtil.readLong(data);
            this.pingId = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0x347773c5;
        }

        @Override
        public String toString() {
            return "pong#347773c5";
        }
    }

    /**
     * Outgoing-only inner data with six byte fields; it has no deserialize.
     */
    public static class PQInnerData extends TLObject {
        // p_q_inner_data#83c95aec

        public byte[] pq, p, q, nonce, serverNonce, newNonce;

        /**
         * Converts pq, p and q to bytes once, here, and copies each nonce into a new array, so
         * later changes to the caller's arrays do not reach the output.
         */
        public PQInnerData(BigInteger pq, BigInteger p, BigInteger q, byte[] nonce, byte[] serverNonce, byte[] newNonce) {
            this.pq = CompressionUtil.bigIntegerToBytes(pq);
            this.p = CompressionUtil.bigIntegerToBytes(p);
            this.q = CompressionUtil.bigIntegerToBytes(q);
            // System.arraycopy over the full source length keeps each nonce's size as given; the
            // constructor itself does not check that size.
            this.nonce = new byte[nonce.length];
            System.arraycopy(nonce, 0, this.nonce, 0, nonce.length);
            this.serverNonce = new byte[serverNonce.length];
            System.arraycopy(serverNonce, 0, this.serverNonce, 0, serverNonce.length);
            this.newNonce = new byte[newNonce.length];
            System.arraycopy(newNonce, 0, this.newNonce, 0, newNonce.length);
        }

        /**
         * The three numbers go out as byte strings and the three nonces raw. The reader must know
         * the nonce sizes, since writeRaw records no length.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x83c95aec);
            CompressionUtil.writeBytes(out, pq);
            CompressionUtil.writeBytes(out, p);
            CompressionUtil.writeBytes(out, q);
            CompressionUtil.writeRaw(out, nonce);
            CompressionUtil.writeRaw(out, serverNonce);
            CompressionUtil.writeRaw(out, newNonce);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0x83c95aec;
        }

        @Override
        public String toString() {
            return "p_q_inner_data#83c95aec";
        }
    }

    /**
     * Outgoing-only request. The constructor turns p and q into bytes and copies every array
     * argument, so the object does not share them with the caller.
     */
    public static class ReqDhParams extends TLObject {
        // req_DH_params#d712e4be

        public byte[] nonce, serverNonce, p, q;
        public long fingerprint;
        public byte[] encryptedData;

        /**
         * nonce, serverNonce and encryptedData must all be non-null, because their lengths are
         * read for Arrays.copyOf.
         */
        public ReqDhParams(byte[] nonce, byte[] serverNonce, BigInteger p, BigInteger q, long fingerprint, byte[] encryptedData) {
            this.nonce = Arrays.copyOf(nonce, nonce.length);
            this.serverNonce = Arrays.copyOf(serverNonce, serverNonce.length);
            // p and q are written as unsigned big-endian bytes, as PQInnerData writes them.
            this.p = CompressionUtil.bigIntegerToBytes(p);
            this.q = CompressionUtil.bigIntegerToBytes(q);
            this.fingerprint = fingerprint;
            this.encryptedData = Arrays.copyOf(encryptedData, encryptedData.length);
        }

        /**
         * Order: the two nonces raw, p and q as byte strings, the 8-byte fingerprint, and then
         * encryptedData as a byte string.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xd712e4be);
            CompressionUtil.writeRaw(out, nonce);
            CompressionUtil.writeRaw(out, serverNonce);
            CompressionUtil.writeBytes(out, p);
            CompressionUtil.writeBytes(out, q);
            CompressionUtil.writeLong(out, fingerprint);
            CompressionUtil.writeBytes(out, encryptedData);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0xd712e4be;
        }

        @Override
        public String toString() {
            return "req_DH_params#d712e4be";
        }
    }

    /**
     * Opening request of the key exchange; its 16-byte nonce either comes from the caller or is
     * drawn from RandomSource.secureRandom.
     */
    public static class ReqPq extends TLObject {
        // req_pq#60469778

        public byte[] nonce;

        /**
         * Accepts null, meaning "generate one", or an array of exactly 16 bytes; any other length
         * throws IllegalArgumentException.
         */
        public ReqPq(byte[] nonce) {
            // The field is always a fresh 16-byte array, so the stored nonce is never the caller's
            // own array.
            this.nonce = new byte[16];
            if (nonce != null && nonce.length != 16) {
                throw new IllegalArgumentException("nonce must have 16 bytes or be null");
            }
            // With null, the fresh array is filled from the secure random source; otherwise all 16
            // bytes are copied in.
            if (nonce == null) {
                RandomSource.secureRandom.nextBytes(this.nonce);
            } else {
                System.arraycopy(nonce, 0, this.nonce, 0, this.nonce.length);
            }
        }

        /**
         * A 20-byte buffer: 16 nonce bytes plus the 4-byte ID, written in that order, ID first.
         */
        @Override
        public byte[] serialize() {
            ByteBuffer out = ByteBuffer.allocate(nonce.length + 4);
            CompressionUtil.writeInt(out, 0x60469778);
            CompressionUtil.writeRaw(out, nonce);
            return out.array();
        }

        @Override
        public int constructorId() {
            return 0x60469778;
        }

        @Override
        public String toString() {
            return "req_pq#60469778";
        }
    }

    public static class ResPQ extends TLObject {
        // resPQ#05162463

        public byte[] nonce, serverNonce, pq;
        public long[] fingerprints;

        public ResPQ() {}

        /**
         * Checks its ID inline with its own message, then reads two 16-byte nonces, pq as a byte
         * string, and a long array of fingerprints.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            int constructorId = CompressionUtil.readInt(data);
            if (constructorId != 0x05162463) {
                throw new IllegalArgumentException(String.format(Locale.US, "expected ctor ID 0x%S, got 0x%S",
                        Integer.valueOf(0x05162463), Integer.valueOf(constructorId)));
            }
            this.nonce = CompressionUtil.readFixedBytes(data, 16);
            this.serverNonce = CompressionUtil.readFixedBytes(data, 16);
            // pq stays as raw bytes here; turning it into a number is left to the caller.
            this.pq = CompressionUtil.readBytes(data);
            this.fingerprints = CompressionUtil.readLongArray(data);
        }

        @Override
        public int constructorId() {
            return 0x05162463;
        }

        @Override
        public String toString() {
            return "resPQ#05162463";
        }
    }

    public static class RpcError extends TLObject {
        // rpc_error#2144ca19

        public int errorCode;
        public String errorMessage;

        public RpcError() {}

        /**
         * An int code and then a UTF-8 message string.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.errorCode = CompressionUtil.readInt(data);
            this.errorMessage = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
        }

        @Override
        public int constructorId() {
            return 0x2144ca19;
        }

        @Override
        public String toString() {
            return "rpc_error#2144ca19";
        }
    }

    /**
     * Carries the msgId of the request being answered, followed by a result of any type.
     */
    public static class RpcResult extends TLObject {
        // rpc_result#f35c6d01

        public long msgId;
        public TLObject result;

        public RpcResult() {}

        /**
         * The result is read generically through TlDeserializer, so result can be any of the
         * classes here, including RpcError or GzipPacked, and callers must inspect its type.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.msgId = CompressionUtil.readLong(data);
            this.result = TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xf35c6d01;
        }

        @Override
        public String toString() {
            return "rpc_result#f35c6d01";
        }
    }

    /**
     * Both readable and writable; serialize mirrors deserialize field for field, so a parsed
     * object can be written back to the same layout.
     */
    public static class ServerDhInnerData extends TLObject {
        // server_DH_inner_data#b5890dba

        public byte[] nonce, serverNonce, dhPrime, gA;
        public int g, serverTime;

        public ServerDhInnerData() {}

        /**
         * After the inline ID check: two 16-byte nonces, the int g, then dhPrime and gA as byte
         * strings, and serverTime last.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            int constructorId = CompressionUtil.readInt(data);
            if (constructorId != 0xb5890dba) {
                throw new IllegalArgumentException(String.format(Locale.US, "expected ctor ID 0x%S, got 0x%S",
                        Integer.valueOf(0xb5890dba), Integer.valueOf(constructorId)));
            }
            this.nonce = CompressionUtil.readFixedBytes(data, 16);
            this.serverNonce = CompressionUtil.readFixedBytes(data, 16);
            this.g = CompressionUtil.readInt(data);
            this.dhPrime = CompressionUtil.readBytes(data);
            this.gA = CompressionUtil.readBytes(data);
            this.serverTime = CompressionUtil.readInt(data);
        }

        /**
         * Note that g is written before dhPrime, as deserialize reads it; the field declarations
         * list it later, and that order must not be followed.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xb5890dba);
            CompressionUtil.writeRaw(out, nonce);
            CompressionUtil.writeRaw(out, serverNonce);
            CompressionUtil.writeInt(out, g);
            CompressionUtil.writeBytes(out, dhPrime);
            CompressionUtil.writeBytes(out, gA);
            CompressionUtil.writeInt(out, serverTime);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0xb5890dba;
        }

        @Override
        public String toString() {
            return "server_DH_inner_data#b5890dba";
        }
    }

    public static class ServerDhParamsFail extends TLObject {
        // server_DH_params_fail#79cb045d

        public byte[] nonce;
        public byte[] serverNonce;
        public byte[] newNonceHash;

        public ServerDhParamsFail() {}

        /**
         * Inline ID check, then three fixed 16-byte fields; 52 bytes in all.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            int constructorId = CompressionUtil.readInt(data);
            if (constructorId != 0x79cb045d) {
                throw new IllegalArgumentException(String.format(Locale.US, "expected ctor ID 0x%S, got 0x%S",
                        Integer.valueOf(0x79cb045d), Integer.valueOf(constructorId)));
            }
            this.nonce = CompressionUtil.readFixedBytes(data, 16);
            this.serverNonce = CompressionUtil.readFixedBytes(data, 16);
            this.newNonceHash = CompressionUtil.readFixedBytes(data, 16);
        }

        @Override
        public int constructorId() {
            return 0x79cb045d;
        }

        @Override
        public String toString() {
            return "server_DH_params_fail#79cb045d";
        }
    }

    public static class ServerDhParamsOk extends TLObject {
        // server_DH_params_ok#d0e8075c

        public byte[] nonce, serverNonce, encryptedAnswer;

        public ServerDhParamsOk() {}

        /**
         * Inline ID check, two 16-byte nonces, and then the encrypted answer as a variable-length
         * byte string.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            int constructorId = CompressionUtil.readInt(data);
            if (constructorId != 0xd0e8075c) {
                throw new IllegalArgumentException(String.format(Locale.US, "expected ctor ID 0x%S, got 0x%S",
                        Integer.valueOf(0xd0e8075c), Integer.valueOf(constructorId)));
            }
            this.nonce = CompressionUtil.readFixedBytes(data, 16);
            this.serverNonce = CompressionUtil.readFixedBytes(data, 16);
            this.encryptedAnswer = CompressionUtil.readBytes(data);
        }

        @Override
        public int constructorId() {
            return 0xd0e8075c;
        }

        @Override
        public String toString() {
            return "server_DH_params_ok#d0e8075c";
        }
    }

    /**
     * Outgoing-only request; the constructor copies all three arrays so the caller can reuse its
     * buffers.
     */
    public static class SetClientDhParams extends TLObject {
        // set_client_DH_params#f5045f1f

        public byte[] nonce;
        public byte[] serverNonce;

        public byte[] encryptedData;

        /**
         * All three arguments must be non-null, because their lengths feed Arrays.copyOf.
         */
        public SetClientDhParams(byte[] nonce, byte[] serverNonce, byte[] encryptedData) {
            this.nonce = Arrays.copyOf(nonce, nonce.length);
            this.serverNonce = Arrays.copyOf(serverNonce, serverNonce.length);
            this.encryptedData = Arrays.copyOf(encryptedData, encryptedData.length);
        }

        /**
         * The two nonces raw, then encryptedData as a byte string.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xf5045f1f);
            CompressionUtil.writeRaw(out, nonce);
            CompressionUtil.writeRaw(out, serverNonce);
            CompressionUtil.writeBytes(out, encryptedData);
            return out.toByteArray();
        }

        @Override
        public int constructorId() {
            return 0xf5045f1f;
        }

        @Override
        public String toString() {
            return "set_client_DH_params#f5045f1f";
        }
    }

    /**
     * Base of the ten payload-free file-type markers that UploadFile.type can hold; each subclass
     * only consumes its ID.
     */
    public static abstract class StorageFile extends TLObject {

    }

    public static class StorageFileUnknown extends StorageFile {
        // storage.fileUnknown#aa963b05

        public StorageFileUnknown() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xaa963b05;
        }

        @Override
        public String toString() {
            return "storage.fileUnknown#aa963b05";
        }
    }

    public static class StorageFilePartial extends StorageFile {
        // storage.filePartial#40bc6f52

        public StorageFilePartial() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x40bc6f52;
        }

        @Override
        public String toString() {
            return "storage.filePartial#40bc6f52";
        }
    }

    public static class StorageFileJpeg extends StorageFile {
        // storage.fileJpeg#007efe0e

        public StorageFileJpeg() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        /**
         * 0x7efe0e is the same value as the 007efe0e in the class comment; the leading zeros
         * change nothing.
         */
        @Override
        public int constructorId() {
            return 0x7efe0e;
        }

        @Override
        public String toString() {
            return "storage.fileJpeg#7efe0e";
        }
    }

    public static class StorageFileGif extends StorageFile {
        // storage.fileGif#cae1aadf

        public StorageFileGif() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xcae1aadf;
        }

        @Override
        public String toString() {
            return "storage.fileGif#cae1aadf";
        }
    }

    public static class StorageFilePng extends StorageFile {
        // storage.filePng#0a4f63c0

        public StorageFilePng() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xa4f63c0;
        }

        @Override
        public String toString() {
            return "storage.filePng#a4f63c0";
        }
    }

    public static class StorageFilePdf extends StorageFile {
        // storage.filePdf#ae1e508d

        public StorageFilePdf() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xae1e508d;
        }

        @Override
        public String toString() {
            return "storage.filePdf#ae1e508d";
        }
    }

    public static class StorageFileMp3 extends StorageFile {
        // storage.fileMp3#528a0677

        public StorageFileMp3() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x528a0677;
        }

        @Override
        public String toString() {
            return "storage.fileMp3#528a0677";
        }
    }

    public static class StorageFileMov extends StorageFile {
        // storage.fileMov#4b09ebbc

        public StorageFileMov() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x4b09ebbc;
        }

        @Override
        public String toString() {
            return "storage.fileMov#4b09ebbc";
        }
    }

    public static class StorageFileMp4 extends StorageFile {
        // storage.fileMp4#b3cea0e4

        public StorageFileMp4() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xb3cea0e4;
        }

        @Override
        public String toString() {
            return "storage.fileMp4#b3cea0e4";
        }
    }

    public static class StorageFileWebp extends StorageFile {
        // storage.fileWebp#1081464c

        public StorageFileWebp() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x1081464c;
        }

        @Override
        public String toString() {
            return "storage.fileWebp#1081464c";
        }
    }

    public static class UpdateServiceNotification extends Update {
        // updateServiceNotification#382dd3e4

        public String type;
        public String message;
        public MessageMedia media;
        public boolean popup;

        public UpdateServiceNotification() {}

        /**
         * The type and message strings, a nested media object, then the popup boolean.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.type = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.message = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.media = (MessageMedia) TlDeserializer.read(data);
            this.popup = CompressionUtil.readBool(data);
        }

        @Override
        public int constructorId() {
            return 0x382dd3e4;
        }

        @Override
        public String toString() {
            return "updateServiceNotification#382dd3e4";
        }
    }

    public static class UpdateShort extends Updates {
        // updateShort#78d4dec1

        public Update update;
        public int date;

        public UpdateShort() {}

        /**
         * The nested update comes first and date after it; its concrete class is picked by
         * TlDeserializer.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.update = (Update) TlDeserializer.read(data);
            this.date = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x78d4dec1;
        }

        @Override
        public String toString() {
            return "updateShort#78d4dec1";
        }
    }

    public static class UploadFile extends TLObject {
        // upload.file#096a18d5

        public StorageFile type;
        public int mtime;
        public byte[] bytes;

        public UploadFile() {}

        /**
         * The nested type marker, the int mtime, then the file content as a byte string.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.type = (StorageFile) TlDeserializer.read(data);
            this.mtime = CompressionUtil.readInt(data);
            this.bytes = CompressionUtil.readBytes(data);
        }

        /**
         * 0x96a18d5 equals the 096a18d5 in the class comment.
         */
        @Override
        public int constructorId() {
            return 0x96a18d5;
        }

        @Override
        public String toString() {
            return "upload.file#96a18d5";
        }
    }

    /**
     * Requests part of a file; the reply is an UploadFile.
     */
    public static class UploadGetFile extends TLMethod {
        // upload.getFile#e3a6cfb5

        public InputFileLocationBase file;
        public int offset;
        public int limit;

        /**
         * Leaves file null; file must be set before serialize, which calls file.serialize().
         */
        public UploadGetFile() {}

        public UploadGetFile(InputFileLocationBase file, int offset, int limit) {
            this.file = file;
            this.offset = offset;
            this.limit = limit;
        }

        /**
         * The ID, the nested location, then offset and limit as ints.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0xe3a6cfb5);
            // The nested location is appended raw, with its own constructor ID first.
            CompressionUtil.writeRaw(out, file.serialize());
            CompressionUtil.writeInt(out, offset);
            CompressionUtil.writeInt(out, limit);
            return out.toByteArray();
        }

        /**
         * Accepts an UploadFile only for this instance.
         */
        @Override
        public boolean acceptsResult(PromisedResult result, MtprotoMessage msg) {
            return result.caller.body == this && msg.body instanceof UploadFile;
        }

        @Override
        public int constructorId() {
            return 0xe3a6cfb5;
        }

        @Override
        public String toString() {
            return "upload.getFile#e3a6cfb5";
        }
    }

    /**
     * Base of the six user kinds, read in the contact, authorization and dialogs replies.
     */
    public static abstract class User extends TLObject {

    }

    public static class UserContact extends User {
        // userContact#cab35e18

        public int userId;
        public String firstName;
        public String lastName;
        public String username;
        public long accessHash;
        public String phone;
        public UserProfilePhotoBase photo;
        public UserStatus status;

        public UserContact() {}

        /**
         * userId, three name strings, accessHash, phone, a nested photo and a nested status.
         * UserRequest uses this same layout.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
            this.firstName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.lastName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.username = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.accessHash = CompressionUtil.readLong(data);
            this.phone = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.photo = (UserProfilePhotoBase) TlDeserializer.read(data);
            this.status = (UserStatus) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xcab35e18;
        }

        @Override
        public String toString() {
            return "userContact#cab35e18";
        }
    }

    public static class UserDeleted extends User {
        // userDeleted#d6016d7a

        public int userId;
        public String firstName;
        public String lastName;
        public String username;

        public UserDeleted() {}

        /**
         * userId and three name strings; no hash, phone, photo or status.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
            this.firstName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.lastName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.username = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
        }

        @Override
        public int constructorId() {
            return 0xd6016d7a;
        }

        @Override
        public String toString() {
            return "userDeleted#d6016d7a";
        }
    }

    /**
     * Only the int userId after the ID.
     */
    public static class UserEmpty extends User {
        // userEmpty#200250ba

        public int userId;

        public UserEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x200250ba;
        }

        @Override
        public String toString() {
            return "userEmpty#200250ba";
        }
    }

    public static class UserForeign extends User {
        // userForeign#075cf7a8

        public int userId;
        public String firstName;
        public String lastName;
        public String username;
        public long accessHash;
        public UserProfilePhotoBase photo;
        public UserStatus status;

        public UserForeign() {}

        /**
         * Like UserContact but without phone: accessHash is followed directly by the nested photo.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
            this.firstName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.lastName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.username = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.accessHash = CompressionUtil.readLong(data);
            this.photo = (UserProfilePhotoBase) TlDeserializer.read(data);
            this.status = (UserStatus) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0x75cf7a8;
        }

        @Override
        public String toString() {
            return "userForeign#75cf7a8";
        }
    }

    public static class UserRequest extends User {
        // userRequest#d9ccc4ef

        public int userId;
        public String firstName;
        public String lastName;
        public String username;
        public long accessHash;
        public String phone;
        public UserProfilePhotoBase photo;
        public UserStatus status;

        public UserRequest() {}

        /**
         * Same field order as UserContact under a different ID.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
            this.firstName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.lastName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.username = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.accessHash = CompressionUtil.readLong(data);
            this.phone = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.photo = (UserProfilePhotoBase) TlDeserializer.read(data);
            this.status = (UserStatus) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xd9ccc4ef;
        }

        @Override
        public String toString() {
            return "userRequest#d9ccc4ef";
        }
    }

    public static class UserSelfAlt extends User {
        // userSelf#7007b451

        public int userId;
        public String firstName;
        public String lastName;
        public String username;
        public String phone;
        public UserProfilePhotoBase photo;
        public UserStatus status;
        public boolean inactive;

        public UserSelfAlt() {}

        /**
         * Has phone but no accessHash, and ends with the inactive boolean after the nested status.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
            this.firstName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.lastName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.username = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.phone = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.photo = (UserProfilePhotoBase) TlDeserializer.read(data);
            this.status = (UserStatus) TlDeserializer.read(data);
            this.inactive = CompressionUtil.readBool(data);
        }

        @Override
        public int constructorId() {
            return 0x7007b451;
        }

        @Override
        public String toString() {
            return "userSelf#7007b451";
        }
    }

    public static class UserSelf extends User {
        // userSelf#720535ec

        public int userId;
        public String firstName;
        public String lastName;
        public String username;
        public UserProfilePhotoBase photo;
        public UserStatus status;
        public boolean verified;

        public UserSelf() {}

        /**
         * Has neither phone nor accessHash, and ends with the verified boolean.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.userId = CompressionUtil.readInt(data);
            this.firstName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.lastName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.username = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.photo = (UserProfilePhotoBase) TlDeserializer.read(data);
            this.status = (UserStatus) TlDeserializer.read(data);
            this.verified = CompressionUtil.readBool(data);
        }

        @Override
        public int constructorId() {
            return 0x720535ec;
        }

        @Override
        public String toString() {
            return "userSelf#720535ec";
        }
    }

    /**
     * Groups UserProfilePhotoEmpty and UserProfilePhoto for the photo fields of the user kinds.
     */
    public static abstract class UserProfilePhotoBase extends TLObject {

    }

    /**
     * No payload beyond the ID.
     */
    public static class UserProfilePhotoEmpty extends UserProfilePhotoBase {
        // userProfilePhotoEmpty#4f11bae1

        public UserProfilePhotoEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x4f11bae1;
        }

        @Override
        public String toString() {
            return "userProfilePhotoEmpty#4f11bae1";
        }
    }

    public static class UserProfilePhoto extends UserProfilePhotoBase {
        // userProfilePhoto#d559d8c8

        public long photoId;
        public FileLocationBase smallPhoto;
        public FileLocationBase bigPhoto;

        public UserProfilePhoto() {}

        /**
         * photoId, then two nested locations, small before big.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.photoId = CompressionUtil.readLong(data);
            this.smallPhoto = (FileLocationBase) TlDeserializer.read(data);
            this.bigPhoto = (FileLocationBase) TlDeserializer.read(data);
        }

        @Override
        public int constructorId() {
            return 0xd559d8c8;
        }

        @Override
        public String toString() {
            return "userProfilePhoto#d559d8c8";
        }
    }

    /**
     * Base of the six status kinds read by the user classes.
     */
    public static abstract class UserStatus extends TLObject {

    }

    public static class UserStatusEmpty extends UserStatus {
        // userStatusEmpty#09d05049

        public UserStatusEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x9d05049;
        }

        @Override
        public String toString() {
            return "userStatusEmpty#9d05049";
        }
    }

    public static class UserStatusLastMonth extends UserStatus {
        // userStatusLastMonth#77ebc742

        public UserStatusLastMonth() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x77ebc742;
        }

        @Override
        public String toString() {
            return "userStatusLastMonth#77ebc742";
        }
    }

    public static class UserStatusLastWeek extends UserStatus {
        // userStatusLastWeek#07bf09fc

        public UserStatusLastWeek() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0x7bf09fc;
        }

        @Override
        public String toString() {
            return "userStatusLastWeek#7bf09fc";
        }
    }

    public static class UserStatusOffline extends UserStatus {
        // userStatusOffline#008c703f

        public int statusTime;

        public UserStatusOffline() {}

        /**
         * A single int statusTime after the ID; UserStatusOnline has the same shape.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.statusTime = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x8c703f;
        }

        @Override
        public String toString() {
            return "userStatusOffline#8c703f";
        }
    }

    public static class UserStatusOnline extends UserStatus {
        // userStatusOnline#edb93949

        public int statusTime;

        public UserStatusOnline() {}

        /**
         * A single int statusTime after the ID.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.statusTime = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0xedb93949;
        }

        @Override
        public String toString() {
            return "userStatusOnline#edb93949";
        }
    }

    public static class UserStatusRecently extends UserStatus {
        // userStatusRecently#e26f42f1

        public UserStatusRecently() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
        }

        @Override
        public int constructorId() {
            return 0xe26f42f1;
        }

        @Override
        public String toString() {
            return "userStatusRecently#e26f42f1";
        }
    }

    /**
     * Groups VideoEmpty and Video for MessageMediaVideo.video.
     */
    public static abstract class VideoBase extends TLObject {

    }

    /**
     * Only the 8-byte videoId after the ID.
     */
    public static class VideoEmpty extends VideoBase {
        // videoEmpty#c10658a8

        public long videoId;

        public VideoEmpty() {}

        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            this.videoId = CompressionUtil.readLong(data);
        }

        @Override
        public int constructorId() {
            return 0xc10658a8;
        }

        @Override
        public String toString() {
            return "videoEmpty#c10658a8";
        }
    }

    public static class Video extends VideoBase {
        // video#388fa391

        public long videoId;
        public long accessHash;
        public int date;
        public int size;
        public String mimeType;
        public int dcId;
        public String fileName;
        public int thumbSize;
        public PhotoSizeBase thumb;
        public int width, height, duration;

        public Video() {}

        /**
         * Twelve fields. The variable-length mimeType, fileName and nested thumb sit between fixed
         * ints, so every later field depends on each earlier read ending exactly.
         */
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            checkCtorId(data);
            this.videoId = CompressionUtil.readLong(data);
            this.accessHash = CompressionUtil.readLong(data);
            this.date = CompressionUtil.readInt(data);
            this.size = CompressionUtil.readInt(data);
            this.mimeType = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.dcId = CompressionUtil.readInt(data);
            this.fileName = new String(CompressionUtil.readBytes(data), StandardCharsets.UTF_8);
            this.thumbSize = CompressionUtil.readInt(data);
            this.thumb = (PhotoSizeBase) TlDeserializer.read(data);
            this.width = CompressionUtil.readInt(data);
            this.height = CompressionUtil.readInt(data);
            this.duration = CompressionUtil.readInt(data);
        }

        @Override
        public int constructorId() {
            return 0x388fa391;
        }

        @Override
        public String toString() {
            return "video#388fa391";
        }
    }

    /**
     * Generic holder for a vector's items. It has no serialize or deserialize, so a plain TLVector
     * throws from TLObject; its subclasses supply both and inherit constructorId.
     */
    public static class TLVector<T> extends TLObject {
        // vector#1cb5c415

        public T[] items;

        /**
         * LongVector and IntVector check and write this ID; MessageVector inherits it but neither
         * reads nor writes it.
         */
        @Override
        public int constructorId() {
            return 0x1cb5c415;
        }

        @Override
        public String toString() {
            return "vector#1cb5c415";
        }
    }

    /**
     * Vector of container entries, read and written without a constructor ID.
     */
    public static class MessageVector extends TLVector<MsgContainer.ContainerMessage> {

        /**
         * Starts with an empty array instead of null, so serialize works before any items are set.
         */
        public MessageVector() {
            items = new MsgContainer.ContainerMessage[0];
        }

        /**
         * Stores the caller's array as it is.
         */
        public MessageVector(MsgContainer.ContainerMessage[] items) {
            this.items = items;
        }

        // bare vector: the count is not preceded by a constructor ID
        @Override
        public void deserialize(ByteBuffer data) throws IOException {
            // elementSize 16 is the smallest entry size: msgId (8) + seqNo (4) + length (4).
            // Example: 50 bytes left allows at most 3 entries.
            int count = checkCount(data, CompressionUtil.readInt(data), 16);
            items = new MsgContainer.ContainerMessage[count];
            for (int i = 0; i < count; i++) {
                MsgContainer.ContainerMessage message = new MsgContainer.ContainerMessage();
                message.deserialize(data);
                items[i] = message;
            }
        }

        /**
         * The count and then each entry's encoding; there is no ID in front, matching deserialize.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A null items is replaced with an empty array, so the output becomes a count of 0,
            // and the field keeps that empty array afterwards.
            if (items == null) {
                items = new MsgContainer.ContainerMessage[0];
            }
            CompressionUtil.writeInt(out, items.length);
            for (MsgContainer.ContainerMessage message : items) {
                CompressionUtil.writeRaw(out, message.serialize());
            }
            return out.toByteArray();
        }

        @Override
        public String toString() {
            return "vector<Message>#1cb5c415";
        }
    }

    /**
     * Boxed vector of longs with its own box and unbox helpers for converting to and from long[].
     */
    public static class LongVector extends TLVector<Long> {

        public LongVector() {
            items = new Long[0];
        }

        /**
         * Boxes the values, so a null argument leaves items null, and serialize would then throw.
         */
        public LongVector(long[] values) {
            items = box(values);
        }

        /**
         * Returns null for null and otherwise an array of the same length; length 0 gives an empty
         * array.
         */
        public static Long[] box(long[] values) {
            if (values == null) {
                return null;
            }
            Long[] boxed = new Long[values.length];
            for (int i = 0; i < values.length; i++) {
                boxed[i] = values[i];
            }
            return boxed;
        }

        /**
         * Returns null for null; otherwise each element is unboxed in order.
         */
        public static long[] unbox(Long[] values) {
            if (values == null) {
                return null;
            }
            long[] unboxed = new long[values.length];
            for (int i = 0; i < values.length; i++) {
                // Auto-unboxing throws NullPointerException on a null element, so the input must
                // hold no nulls.
                unboxed[i] = values[i];
            }
            return unboxed;
        }

        /**
         * Checks the inherited vector ID, then the count, then reads that many longs.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            // elementSize 8 because each item is one long. Example: 40 bytes left allows at most 5
            // items.
            int count = checkCount(data, CompressionUtil.readInt(data), 8);
            items = new Long[count];
            for (int i = 0; i < count; i++) {
                items[i] = CompressionUtil.readLong(data);
            }
        }

        /**
         * The vector ID, the count, then each long; a null element would throw on unboxing.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x1cb5c415);
            CompressionUtil.writeInt(out, items.length);
            for (Long value : items) {
                CompressionUtil.writeLong(out, value);
            }
            return out.toByteArray();
        }

        @Override
        public String toString() {
            return "vector<long>#1cb5c415";
        }
    }

    /**
     * Boxed vector of ints, read and written with the vector ID in front.
     */
    public static class IntVector extends TLVector<Integer> {

        public IntVector() {
            items = new Integer[0];
        }

        /**
         * Same contract as LongVector.unbox: null in gives null out, and null elements throw.
         */
        public static int[] unbox(Integer[] values) {
            if (values == null) {
                return null;
            }
            int[] unboxed = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                unboxed[i] = values[i];
            }
            return unboxed;
        }

        /**
         * Vector ID, count, then that many ints.
         */
        @Override
        public void deserialize(ByteBuffer data) {
            checkCtorId(data);
            // elementSize 4 because each item is one int. Example: 10 bytes left allows at most 2
            // items.
            int count = checkCount(data, CompressionUtil.readInt(data), 4);
            items = new Integer[count];
            for (int i = 0; i < count; i++) {
                items[i] = CompressionUtil.readInt(data);
            }
        }

        /**
         * Mirrors deserialize; intValue throws NullPointerException on a null element.
         */
        @Override
        public byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CompressionUtil.writeInt(out, 0x1cb5c415);
            CompressionUtil.writeInt(out, items.length);
            for (Integer value : items) {
                CompressionUtil.writeInt(out, value.intValue());
            }
            return out.toByteArray();
        }

        @Override
        public String toString() {
            return "vector<int>#1cb5c415";
        }
    }

    /**
     * Base for update kinds; UpdateShort reads its update field as this type.
     */
    public static abstract class Update extends TLObject {

    }

    /**
     * Base for update containers such as UpdateShort.
     */
    public static abstract class Updates extends TLObject {

    }

    /**
     * Implemented by InitConnection and InvokeWithLayer, which each write the inner request's
     * encoding after their own fields.
     */
    public static abstract class TLWrapperMethod extends TLMethod {

        /**
         * Returns the query wrapped by this method.
         */
        public abstract TLMethod getInner();
    }

    /**
     * Base of requests. acceptsResult lets a pending PromisedResult decide whether an incoming
     * MtprotoMessage answers it.
     */
    public static abstract class TLMethod extends TLObject {
        /**
         * Implementations in this file all start by requiring that resultIn's calling message body
         * be this exact instance.
         */
        public abstract boolean acceptsResult(PromisedResult resultIn, MtprotoMessage msgIn);
    }

    /**
     * Root of every schema class: it requires a constructor ID and gives throwing defaults for the
     * two conversions, so each subclass overrides only the directions it supports.
     */
    public static abstract class TLObject {

        /**
         * Must return the same value that serialize writes first and that checkCtorId compares
         * against.
         */
        public abstract int constructorId();

        /**
         * Reads one 4-byte int and compares it with constructorId(). The read happens even on a
         * mismatch, so after an exception the buffer is already past the bad ID. Callers invoke it
         * before reading any field.
         */
        public void checkCtorId(ByteBuffer buf) {
            int constructorId = CompressionUtil.readInt(buf);
            int expectedId = constructorId();
            // The message names the class through toString and shows both IDs in hex through
            // CompressionUtil.toHex.
            if (constructorId != expectedId) {
                throw new IllegalArgumentException(String.format(Locale.US, this.toString() + ": expected ctor ID %s, got %s",
                                CompressionUtil.toHex(expectedId),
                                CompressionUtil.toHex(constructorId)
                        )
                );
            }
        }

        /**
         * Outgoing types override this; reply types such as Pong keep it, so calling serialize on
         * them throws UnsupportedOperationException naming the class.
         */
        public byte[] serialize() throws IOException {
            throw new UnsupportedOperationException(getClass().getSimpleName() + ".serialize()");
        }

        /**
         * Reply types override this; outgoing-only types such as ReqPq keep it, so reading one
         * from a buffer throws.
         */
        public void deserialize(ByteBuffer data) throws IOException {
            throw new UnsupportedOperationException(getClass().getSimpleName() + ".deserialize()");
        }

        /**
         * By default this uses ToStringBuilder. GzipPacked and MsgsAck override it to show their
         * payloads.
         */
        public String describe() {
            // reflectionToString lists every field's current value, including nested objects
            // through their own toString.
            return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
        }
    }
}
