package app.util;

/**
 * MurmurHash3 (32 bit) over the UTF-8 bytes of a char sequence.
 */
public class MurmurHash {
  /**
   * Encodes each char as UTF-8 on the fly and packs the bytes little-endian into a 32-bit chunk;
   * charsProcessed counts the bits held, and mask3 is the bit width of the current char's bytes.
   * Each full chunk is mixed as a MurmurHash3 block, then the tail and the total byte count feed
   * the final avalanche.
   */
  public static int murmurHash3(CharSequence chars, int offset, int length, int seed) {
    int mask = -862048943;
    int mask2 = 461845907;
    int endOffset = offset + length;
    long bytesProcessed = 0;
    int h1 = seed;
    int charPos = offset;
    int charsProcessed = 0;
    int chunk = 0;
    while (charPos < endOffset) {
      char c = chars.charAt(charPos++);
      int mask3;
      int charsProcessed2;
      // ASCII is one byte, so 8 bits.
      if (((long) c) < 128) {
        mask3 = 8;
        charsProcessed2 = c;
      }
      else {
        if (c < 2048) {
          // The lead byte 110xxxxx sits in the low 8 bits so that it is hashed first; the
          // continuation byte sits above it.
          charsProcessed2 = (((c & '?') | 128) << 8) | ((c >> 6) | 192);
          mask3 = 16;
        }
        else if (c < 55296 || c > 57343 || charPos >= endOffset) {
          charsProcessed2 = (((c & '?') | 128) << 16) | (c >> 12) | 224 | (((c >> 6) & 63 | 128) << 8);
          mask3 = 24;
        }
        else {
          // surrogate pair: combine with the next char into one code point
          int codePoint = ((c - 55232) << 10) + (chars.charAt(charPos) & 1023);
          charPos++;
          charsProcessed2 = ((((codePoint >> 12) & 63) | 128) << 8) | (((codePoint >> 18) | 240) & 255) | (((codePoint & 63) | 128) << 24) | ((((codePoint >> 6) & 63) | 128) << 16);
          mask3 = 32;
        }
      }
      // If the chunk overflows, for example 24 bits held plus a 16-bit char, the low 8 bits finish
      // this chunk and the shift at the reset keeps the upper 8 bits for the next one.
      chunk |= charsProcessed2 << charsProcessed;
      charsProcessed += mask3;
      if (charsProcessed >= 32) {
        int k1 = (chunk * mask) << 15 | ((chunk * mask)) >>> 17;
        h1 ^= k1 * mask2;
        h1 = (h1 << 13) | (h1 >>> 19);
        h1 = (h1 * 5) + -430675100;
        charsProcessed -= 32;
        bytesProcessed += 4L;
        chunk = charsProcessed != 0 ? charsProcessed2 >>> (mask3 - charsProcessed) : 0;
      }
    }
    if (charsProcessed > 0) {
      // Bits left over divided by 8 gives the tail byte count, for example 24 bits makes 3 bytes.
      bytesProcessed += (charsProcessed >> 3);
      h1 ^= (((chunk * mask)) << 15 | (((chunk * mask)) >>> 17)) * mask2;
    }
    // The length is mixed in before the standard fmix32 finalizer steps below.
    int h02 = h1 ^ ((int) bytesProcessed);
    int h03 = ((h02 >>> 16) ^ h02) * -2048144789;
    int h04 = ((h03 >>> 13) ^ h03) * -1028477387;
    return (h04 >>> 16) ^ h04;
  }
}
