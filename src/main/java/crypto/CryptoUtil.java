/*
 * Wraps the platform's SHA-1 and single-block AES so MTProto code can hash data, derive 8-byte
 * auth key ids and run AES-256 IGE in either direction. The IGE chaining is done by hand over an
 * ECB cipher, one 16-byte block at a time. Security exceptions are rethrown as
 * IllegalStateException.
 */
package crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and the AES-256 IGE mode used by the MTProto transport and its key exchange.
 */
public class CryptoUtil {

    /**
     * SHA-1 of the given bytes, 20 bytes long.
     */
    public static byte[] sha1(byte[] data) {
        try {
            // SHA-1 is required on every Java platform, so the exception is not expected; it is
            // rethrown unchecked.
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The 8-byte id of an auth key: the last 8 bytes of its SHA-1. A null key has the all-zero
     * id, which is also the id written on unencrypted messages.
     */
    public static byte[] hashSecret(byte[] secret) {
        if (secret == null) {
            return new byte[8];
        }
        byte[] hash = sha1(secret);
        byte[] id = new byte[8];
        // SHA-1 gives 20 bytes, so the id is bytes 12 to 19 of the hash.
        System.arraycopy(hash, hash.length - 8, id, 0, 8);
        return id;
    }

    /**
     * AES-256 in IGE mode. data must be a multiple of 16 bytes; iv is 32 bytes, key 32 bytes.
     */
    public static byte[] aesIgeEncrypt(byte[] data, byte[] iv, byte[] key) {
        return aesIge(data, iv, key, true);
    }

    public static byte[] aesIgeDecrypt(byte[] data, byte[] iv, byte[] key) {
        return aesIge(data, iv, key, false);
    }

    private static byte[] aesIge(byte[] data, byte[] iv, byte[] key, boolean encrypt) {
        // Checked first so the loop's 16-byte reads stay in bounds; empty data gives an empty
        // result.
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("data length is not a multiple of 16: " + data.length);
        }
        try {
            // ECB without padding transforms exactly one 16-byte block per doFinal, leaving the
            // IGE chaining to the loop below.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            // IGE: c_i = E(p_i ^ c_{i-1}) ^ p_{i-1}, with iv = c_0 | p_0 when encrypting; the
            // roles of the two iv halves swap when decrypting.
            byte[] prevX = new byte[16];
            byte[] prevY = new byte[16];
            if (encrypt) {
                System.arraycopy(iv, 0, prevY, 0, 16);
                System.arraycopy(iv, 16, prevX, 0, 16);
            } else {
                System.arraycopy(iv, 16, prevY, 0, 16);
                System.arraycopy(iv, 0, prevX, 0, 16);
            }
            byte[] out = new byte[data.length];
            byte[] block = new byte[16];
            for (int off = 0; off < data.length; off += 16) {
                for (int i = 0; i < 16; i++) {
                    // prevY holds the previous output block (or its iv half) and prevX the
                    // previous input block; each step XORs with prevY, runs AES, XORs with prevX,
                    // then moves both along.
                    block[i] = (byte) (data[off + i] ^ prevY[i]);
                }
                byte[] done = cipher.doFinal(block);
                for (int i = 0; i < 16; i++) {
                    done[i] ^= prevX[i];
                }
                // The input block is copied out of data before the next round. done is a fresh
                // array from doFinal, so keeping it as prevY is not overwritten by later blocks.
                System.arraycopy(data, off, prevX, 0, 16);
                prevY = done;
                System.arraycopy(done, 0, out, off, 16);
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
