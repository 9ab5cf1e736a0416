/*
 * Holds the mutable connection state of one MTProto client and hands out the message ids and
 * sequence numbers that every outgoing message needs. Both counters are synchronized, so
 * concurrent senders get distinct values. switchDataCenter loads a stored key from a DataCenter
 * entry and useDataCenter writes the current key back, so each entry in dataCenters keeps its own
 * key. The socket and pump fields are transient, so serialisers that honour that modifier leave
 * them out.
 */
package session;

import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.TreeMap;

import app.crypto.RandomSource;
import crypto.CryptoUtil;
import ninja.sesame.app.edge.apps.telegram.api.DataCenter;
import ninja.sesame.app.edge.apps.telegram.api.TelegramPump;

/**
 * One client's MTProto state: the data centre it talks to, the auth key made with it (secret and
 * its 8-byte id), the server salt, the session id and the message id and sequence counters, plus
 * the known data centres with the keys made with each. TgJson saves and loads it.
 */
public class ClientSession {
    public int dcId = -1;
    public String host;
    public int port;
    public Map<Integer, DataCenter> dataCenters = new TreeMap<>();

    /** The auth key, 256 bytes; null until the key exchange has run with this data centre. */
    public byte[] secret;
    public byte[] authKeyId = new byte[8];
    public long serverSalt;
    /**
     * Random from the start, and replaced by startNewSession.
     */
    public long sessionId = RandomSource.secureRandom.nextLong();
    /** Server time minus local time, in seconds. */
    public int timeOffset;
    public long lastUpdate;
    public long serverTime;
    /** The signed-in user, or -1. */
    public int userId = -1;

    public transient SocketChannel connection;
    public transient TelegramPump pump;

    private long lastMsgId;
    private int contentMessages;

    public ClientSession() {
    }

    public ClientSession(int dcId, String host, int port) {
        this.dcId = dcId;
        this.host = host;
        this.port = port;
    }

    /**
     * A new message id: the server-time seconds in the high half, a multiple of 4, and always
     * greater than the previous one.
     */
    public synchronized long nextMsgId() {
        // timeOffset turns local time into server time. For example, a clock 5 seconds behind the
        // server has an offset of 5, so 5000 ms are added.
        long nowMillis = System.currentTimeMillis() + timeOffset * 1000L;
        // Worked example: nowMillis 1000250 gives 1000 seconds in the high 32 bits. The 250 ms
        // remainder becomes 250 << 22 = 1048576000 in the low bits, and the mask keeps it a
        // multiple of 4.
        long msgId = ((nowMillis / 1000L) << 32) | (((nowMillis % 1000L) << 22) & 0xfffffffcL);
        // Two calls within the same clock step, or a clock that moved back, would repeat or lower
        // the id. Adding 4 keeps ids rising and still divisible by 4.
        if (msgId <= lastMsgId) {
            msgId = lastMsgId + 4;
        }
        lastMsgId = msgId;
        return msgId;
    }

    /**
     * The next sequence number: twice the content-related messages sent so far, plus one for a
     * content-related message (which is then counted).
     */
    public synchronized int nextSeqNo(boolean contentRelated) {
        // Example: after three content-related messages, a content message gets 7 and the counter
        // becomes 4, while a service message gets 6 and the counter stays at 3.
        int seqNo = contentMessages * 2 + (contentRelated ? 1 : 0);
        if (contentRelated) {
            contentMessages++;
        }
        return seqNo;
    }

    /**
     * Sets a new auth key made with the current data centre.
     */
    public void setAuthKey(byte[] authKey) {
        secret = authKey;
        // authKeyId is always derived from the key through CryptoUtil.hashSecret, so here the two
        // always change together.
        authKeyId = CryptoUtil.hashSecret(authKey);
    }

    /**
     * Moves the session to another data centre, with the key stored for it (or none, so that the
     * key exchange runs), a new session id and a salt to be learnt from the server.
     */
    public void switchDataCenter(DataCenter dc) {
        dcId = dc.dcId;
        host = dc.host;
        port = dc.port;
        // Passes whatever secret the entry holds, including null.
        setAuthKey(dc.secret);
        lastUpdate = dc.lastUpdate;
        serverTime = dc.serverTime;
        // Zeroed so that no salt from the previous data centre is sent to the new one.
        serverSalt = 0;
        startNewSession();
    }

    /**
     * Stores the session's key and user in the data centre's entry, so it is found again after
     * a switch.
     */
    public void useDataCenter(DataCenter dc) {
        // A null entry is ignored and nothing is stored.
        if (dc == null) {
            return;
        }
        dc.secret = secret;
        dc.secretHash = authKeyId;
        dc.keyId = userId;
        dc.lastUpdate = lastUpdate;
        dc.serverTime = serverTime;
    }

    public void startNewSession() {
        sessionId = RandomSource.secureRandom.nextLong();
        // lastMsgId is left as it is, so message ids keep rising across sessions while sequence
        // numbers start again at 0 or 1.
        contentMessages = 0;
    }
}
