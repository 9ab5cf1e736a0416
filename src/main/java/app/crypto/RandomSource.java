/*
 * Holds one SecureRandom, created when the class loads and shared by every caller.
 */
package app.crypto;

import java.security.SecureRandom;

/**
 * The process-wide source of secure random bytes (nonces, key exchange exponents).
 */
public class RandomSource {
    public static final SecureRandom secureRandom = new SecureRandom();
}
