/*
 * Represents the server RSA public keys the client may use, each as a modulus, an exponent and a
 * 64-bit fingerprint. The client matches keys by fingerprint against the list the server offers.
 * find first tries a key parsed from the preferences string, then the compiled-in PUBLIC_KEYS
 * table. parse derives the fingerprint itself, so a configured key needs only its hex modulus and
 * exponent.
 */
package ninja.sesame.app.edge.apps.telegram.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import app.util.CompressionUtil;
import app.util.PrefsUtils;
import crypto.CryptoUtil;
import mtproto.ByteUtil;
import ninja.sesame.app.edge.apps.telegram.TelegramUtils;

public final class RsaKey {
  public BigInteger modulus;
  public BigInteger exponent;
  public long fingerprint;

  public RsaKey(String modulus, String exponent, long fingerprint) {
    this.modulus = new BigInteger(modulus, 16);
    this.exponent = new BigInteger(exponent, 16);
    this.fingerprint = fingerprint;
  }

  /**
   * A key given as "modulus:exponent" in hex, its fingerprint computed: the low 64 bits of the
   * SHA-1 of the key as TL byte strings (n, then e).
   */
  public static RsaKey parse(String spec) {
    // Only parts[0] and parts[1] are used, so anything after a second colon is ignored. A string
    // without a colon throws ArrayIndexOutOfBoundsException, and non-hex text throws
    // NumberFormatException.
    String[] parts = spec.trim().split(":");
    BigInteger n = new BigInteger(parts[0], 16);
    BigInteger e = new BigInteger(parts[1], 16);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      CompressionUtil.writeBytes(out, CompressionUtil.bigIntegerToBytes(n));
      CompressionUtil.writeBytes(out, CompressionUtil.bigIntegerToBytes(e));
      byte[] hash = CryptoUtil.sha1(out.toByteArray());
      // SHA-1 gives 20 bytes, so offset 12 with length 8 takes the last eight bytes, read as a
      // long in ByteUtil's byte order.
      long fingerprint = ByteUtil.readLong(ByteBuffer.wrap(hash, 12, 8));
      return new RsaKey(parts[0], parts[1], fingerprint);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * The first key the server offered that is known here: the data centre key set in the
   * preferences (TelegramUtils.PREF_SERVER_KEY), then the built-in ones. Null if none matches.
   */
  public static RsaKey find(long[] fingerprints) {
    String configured = PrefsUtils.getStringDefault(TelegramUtils.PREF_SERVER_KEY, null);
    // The preference is parsed on every call, so a malformed value makes find throw rather than
    // return null.
    RsaKey extra = configured == null || configured.isEmpty() ? null : parse(configured);
    // The outer loop walks the server's list in order, so the first offered fingerprint that
    // matches anything wins. Within one fingerprint, the configured key is checked before the
    // built-in ones.
    for (long fingerprint : fingerprints) {
      if (extra != null && extra.fingerprint == fingerprint) {
        return extra;
      }
      for (RsaKey key : PUBLIC_KEYS) {
        if (key.fingerprint == fingerprint) {
          return key;
        }
      }
    }
    return null;
  }

  /**
   * Fingerprints here are given literally rather than computed by parse; find compares them
   * directly against the fingerprints offered by the server.
   */
  public static final RsaKey[] PUBLIC_KEYS =
      {
          new RsaKey("0c150023e2f70db7985ded064759cfecf0af328e69a41daf4d6f01b538135a6f91f8f8b2a0ec9ba9720ce352efcf6c5680ffc424bd634864902de0b4bd6d49f4e580230e3ae97d95c8b19442b3c0a10d8f5633fecedd6926a7f6dab0ddb7d457f9ea81b8465fcd6fffeed114011df91c059caedaf97625f6c96ecc74725556934ef781d866b34f011fce4d835a090196e9a5f0e4449af7eb697ddb9076494ca5f81104a305b6dd27665722c46b60e5df680fb16b210607ef217652e60236c255f6a28315f4083a96791d7214bf64c1df4fd0db1944fb26a2a57031b32eee64ad15a8ba68885cde74a5bfc920f6abf59ba5c75506373e7130f9042da922179251f", "010001", 0xc3b42b026ce86b21L),
          new RsaKey("0c6aeda78b02a251db4b6441031f467fa871faed32526c436524b1fb3b5dca28efb8c089dd1b46d92c895993d87108254951c5f001a0f055f3063dcd14d431a300eb9e29517e359a1c9537e5e87ab1b116faecf5d17546ebc21db234d9d336a693efcb2b6fbcca1e7d1a0be414dca408a11609b9c4269a920b09fed1f9a1597be02761430f09e4bc48fcafbe289054c99dba51b6b5eb7d9c3a2ab4e490545b4676bd620e93804bcac93bf94f73f92c729ca899477ff17625ef14a934d51dc11d5f8650a3364586b3a52fcff2fedec8a8406cac4e751705a472e55707e3c8cd5594342b119c6c3293532d85dbe9271ed54a2fd18b4dc79c04a30951107d5639397", "010001", 0x9a996a1db11c729bL),
          new RsaKey("0b1066749655935f0a5936f517034c943bea7f3365a8931ae52c8bcb14856f004b83d26cf2839be0f22607470d67481771c1ce5ec31de16b20bbaa4ecd2f7d2ecf6b6356f27501c226984263edc046b89fb6d3981546b01d7bd34fedcfcc1058e2d494bda732ff813e50e1c6ae249890b225f82b22b1e55fcb063dc3c0e18e91c28d0c4aa627dec8353eee6038a95a4fd1ca984eb09f94aeb7a2220635a8ceb450ea7e61d915cdb4eecedaa083aa3801daf071855ec1fb38516cb6c2996d2d60c0ecbcfa57e4cf1fb0ed39b2f37e94ab4202ecf595e167b3ca62669a6da520859fb6d6c6203dfdfc79c75ec3ee97da8774b2da903e3435f2cd294670a75a526c1", "010001", -5738946642031285640L),
          new RsaKey("0c2a8c55b4a62e2b78a19b91cf692bcdc4ba7c23fe4d06f194e2a0c30f6d9996f7d1a2bcc89bc1ac4333d44359a6c433252d1a8402d9970378b5912b75bc8cc3fa76710a025bcb9032df0b87d7607cc53b928712a174ea2a80a8176623588119d42ffce40205c6d72160860d8d80b22a8b8651907cf388effbef29cd7cf2b4eb8a872052da1351cfe7fec214ce48304ea472bd66329d60115b3420d08f6894b0410b6ab9450249967617670c932f7cbdb5d6fbcce1e492c595f483109999b2661fcdeec31b196429b7834c7211a93c6789d9ee601c18c39e521fda9d7264e61e518add6f0712d2d5228204b851e13c4f322e5c5431c3b7f31089668486aadc59f", "010001", 0x71e025b6c76033e3L) };
}
