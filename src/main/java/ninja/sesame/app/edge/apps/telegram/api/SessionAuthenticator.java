/*
 * Runs the three unencrypted rounds of the auth-key exchange in order, and each round checks that
 * the reply echoes the nonces from the earlier rounds. The client factors pq with smallestFactor,
 * pads p_q_inner_data and encrypts it with raw modPow under the RSA key matched by fingerprint.
 * Next it derives a temporary AES-IGE key and IV from the two nonces and decrypts the server's DH
 * data. It then sends its own g^b, and checks the server's new_nonce_hash1 against the computed
 * key. Only after every check passes are the key, salt, time and a new session written to the
 * session. Every failed check throws SessionException and leaves those fields untouched, though
 * timeOffset is already set by then.
 */
package ninja.sesame.app.edge.apps.telegram.api;

import static crypto.CryptoUtil.aesIgeDecrypt;
import static crypto.CryptoUtil.aesIgeEncrypt;
import static crypto.CryptoUtil.sha1;
import static mtproto.ByteUtil.concat;
import static mtproto.ByteUtil.subArray;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.crypto.RandomSource;
import app.util.CompressionUtil;
import mtproto.ByteUtil;
import ninja.sesame.app.edge.apps.telegram.schema.TL;
import ninja.sesame.app.edge.apps.telegram.schema.TlDeserializer;
import session.ClientSession;
import session.SessionException;

/**
 * Makes an auth key with the data centre the session is connected to, over unencrypted
 * messages: req_pq, req_DH_params (p_q_inner_data under the server's RSA key), then
 * set_client_DH_params. On success the session holds the key, its id, the first server salt and
 * the server's clock offset.
 */
public class SessionAuthenticator {

    public static void authorize(ClientSession session) throws IOException, SessionException {
        // 16 random bytes that the server must echo in every reply.
        byte[] nonce = randomBytes(16);
        TL.TLObject reply = TelegramConnection.sendRequest(session, new TL.ReqPq(nonce));
        if (!(reply instanceof TL.ResPQ)) {
            throw new SessionException("req_pq: unexpected reply %s", reply);
        }
        TL.ResPQ resPq = (TL.ResPQ) reply;
        if (!Arrays.equals(nonce, resPq.nonce)) {
            throw new SessionException("req_pq: nonce mismatch");
        }
        byte[] serverNonce = resPq.serverNonce;
        // The server lists the fingerprints of keys it holds; null means none of them is known
        // here.
        RsaKey rsaKey = RsaKey.find(resPq.fingerprints);
        if (rsaKey == null) {
            throw new SessionException("req_pq: no known key among fingerprints %s",
                    CompressionUtil.longArrayToString(resPq.fingerprints));
        }

        // The signum 1 reads the bytes as an unsigned big-endian number.
        BigInteger pq = new BigInteger(1, resPq.pq);
        BigInteger p = smallestFactor(pq);
        BigInteger q = pq.divide(p);
        byte[] newNonce = randomBytes(32);
        byte[] innerData = new TL.PQInnerData(pq, p, q, nonce, serverNonce, newNonce).serialize();
        // A 20-byte SHA-1 goes before the data, and random bytes then fill the block to exactly
        // 255: a 100-byte inner data gives 120, so 135 random bytes are added.
        byte[] dataWithHash = concat(sha1(innerData), innerData);
        if (dataWithHash.length > 255) {
            throw new SessionException("p_q_inner_data too long: %d", dataWithHash.length);
        }
        dataWithHash = concat(dataWithHash, randomBytes(255 - dataWithHash.length));
        // Raw RSA with no padding scheme; the result is left-padded with zeros to 256 bytes.
        byte[] encrypted = toFixedLength(
                new BigInteger(1, dataWithHash).modPow(rsaKey.exponent, rsaKey.modulus), 256);

        reply = TelegramConnection.sendRequest(session,
                new TL.ReqDhParams(nonce, serverNonce, p, q, rsaKey.fingerprint, encrypted));
        if (!(reply instanceof TL.ServerDhParamsOk)) {
            throw new SessionException("req_DH_params: server refused: %s", reply);
        }
        TL.ServerDhParamsOk dhParams = (TL.ServerDhParamsOk) reply;
        if (!Arrays.equals(nonce, dhParams.nonce) || !Arrays.equals(serverNonce, dhParams.serverNonce)) {
            throw new SessionException("req_DH_params: nonce mismatch");
        }

        // The temporary key is 20 + 12 = 32 bytes, and the IV is 8 + 20 + 4 = 32 bytes, both from
        // SHA-1 of the nonces.
        byte[] hashNs = sha1(concat(newNonce, serverNonce));
        byte[] hashSn = sha1(concat(serverNonce, newNonce));
        byte[] tmpKey = concat(hashNs, subArray(hashSn, 0, 12));
        byte[] tmpIv = concat(subArray(hashSn, 12, 8), sha1(concat(newNonce, newNonce)), subArray(newNonce, 0, 4));

        byte[] answerWithHash = aesIgeDecrypt(dhParams.encryptedAnswer, tmpIv, tmpKey);
        // The first 20 bytes of the plaintext are a SHA-1; deserializing starts after them.
        ByteBuffer answerBuf = ByteBuffer.wrap(answerWithHash, 20, answerWithHash.length - 20);
        TL.TLObject answer = TlDeserializer.read(answerBuf);
        if (!(answer instanceof TL.ServerDhInnerData)) {
            throw new SessionException("server_DH_inner_data unreadable");
        }
        // After the read, the buffer's position is absolute within the array, so position - 20 is
        // the length of the answer itself; the bytes after it are padding and are left out of the
        // hash.
        byte[] answerBytes = subArray(answerWithHash, 20, answerBuf.position() - 20);
        if (!Arrays.equals(sha1(answerBytes), subArray(answerWithHash, 0, 20))) {
            throw new SessionException("server_DH_inner_data hash mismatch");
        }
        TL.ServerDhInnerData dh = (TL.ServerDhInnerData) answer;
        if (!Arrays.equals(nonce, dh.nonce) || !Arrays.equals(serverNonce, dh.serverNonce)) {
            throw new SessionException("server_DH_inner_data: nonce mismatch");
        }
        BigInteger dhPrime = new BigInteger(1, dh.dhPrime);
        BigInteger g = BigInteger.valueOf(dh.g);
        BigInteger gA = new BigInteger(1, dh.gA);
        // g_a must lie strictly between 1 and dhPrime - 1.
        if (gA.compareTo(BigInteger.ONE) <= 0 || gA.compareTo(dhPrime.subtract(BigInteger.ONE)) >= 0) {
            throw new SessionException("server_DH_inner_data: g_a out of range");
        }
        long now = System.currentTimeMillis() / 1000L;
        // Seconds the server is ahead of the device: server time 1100 with local 1000 gives 100.
        session.timeOffset = (int) (dh.serverTime - now);

        // b is a 2048-bit random exponent.
        BigInteger b = new BigInteger(1, randomBytes(256));
        BigInteger gB = g.modPow(b, dhPrime);
        // Both sides get the same value, g^(ab) mod dhPrime, as a 256-byte key.
        byte[] authKey = toFixedLength(gA.modPow(b, dhPrime), 256);

        // The 0 is the retry id, so this is always a first attempt.
        byte[] clientInner = new TL.ClientDhInnerData(nonce, serverNonce, 0, gB).serialize();
        byte[] clientWithHash = concat(sha1(clientInner), clientInner);
        // Pads to a multiple of 16 for AES-IGE: 333 bytes take 11 more, and 320 take none.
        int pad = (16 - clientWithHash.length % 16) % 16;
        clientWithHash = concat(clientWithHash, randomBytes(pad));
        reply = TelegramConnection.sendRequest(session,
                new TL.SetClientDhParams(nonce, serverNonce, aesIgeEncrypt(clientWithHash, tmpIv, tmpKey)));
        if (!(reply instanceof TL.DhGenOk)) {
            throw new SessionException("set_client_DH_params: key not accepted: %s", reply);
        }
        byte[] authKeyAuxHash = subArray(sha1(authKey), 0, 8);
        // Bytes 4 to 19 of SHA-1(new_nonce, 0x01, first 8 bytes of SHA-1(auth key)); a match shows
        // the server derived the same key.
        byte[] expected = subArray(sha1(concat(newNonce, new byte[] {1}, authKeyAuxHash)), 4, 16);
        if (!Arrays.equals(expected, ((TL.DhGenOk) reply).newNonceHash1)) {
            throw new SessionException("dh_gen_ok: new_nonce_hash1 mismatch");
        }

        session.setAuthKey(authKey);
        byte[] salt = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The first server salt is the first 8 bytes of new_nonce XOR server_nonce, read as a
            // long.
            salt[i] = (byte) (newNonce[i] ^ serverNonce[i]);
        }
        session.serverSalt = ByteUtil.readLong(ByteBuffer.wrap(salt));
        session.startNewSession();
        session.serverTime = dh.serverTime;
        session.lastUpdate = System.currentTimeMillis();
    }

    private static byte[] randomBytes(int len) {
        byte[] out = new byte[len];
        RandomSource.secureRandom.nextBytes(out);
        return out;
    }

    private static byte[] toFixedLength(BigInteger value, int len) {
        byte[] raw = CompressionUtil.bigIntegerToBytes(value);
        byte[] out = new byte[len];
        // The bytes are copied right-aligned, so a 255-byte value in 256 gets one leading zero.
        System.arraycopy(raw, 0, out, len - raw.length, raw.length);
        return out;
    }

    /**
     * The smaller prime factor of pq (Pollard's rho).
     */
    static BigInteger smallestFactor(BigInteger pq) {
        // An even pq returns 2 at once.
        if (!pq.testBit(0)) {
            return BigInteger.valueOf(2);
        }
        // When a run of rho ends with d equal to pq, the cycle found no factor, so it restarts
        // with the next constant c.
        for (long c = 1; ; c++) {
            BigInteger cc = BigInteger.valueOf(c);
            BigInteger x = BigInteger.valueOf(2), y = x, d = BigInteger.ONE;
            while (d.equals(BigInteger.ONE)) {
                // x takes one step of x² + c mod pq and y takes two. With pq = 15 and c = 1, x = 5
                // and y = 11, gcd(6, 15) = 3, and the method returns min(3, 5) = 3.
                x = x.multiply(x).add(cc).mod(pq);
                y = y.multiply(y).add(cc).mod(pq);
                y = y.multiply(y).add(cc).mod(pq);
                d = x.subtract(y).abs().gcd(pq);
            }
            if (!d.equals(pq)) {
                BigInteger other = pq.divide(d);
                return d.min(other);
            }
        }
    }
}
