/*
 * Holds the connection and key details of one data centre: its id, host and port, an optional
 * shared secret with a derived hash, and two timestamps. All fields are public and mutable, so
 * callers read and update them directly.
 */
package ninja.sesame.app.edge.apps.telegram.api;

import crypto.CryptoUtil;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DataCenter {
  public int keyId;
  public int dcId;
  public String host;
  public int port;
  public byte[] secret;
  public byte[] secretHash;
  public long lastUpdate;
  public long serverTime;

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
  }

  public DataCenter(int dcId, String host, int port) {
    // Delegates with keyId -1, no secret and both times 0, so secretHash ends up as the 8-byte
    // zero array.
    this(-1, dcId, host, port, null, 0, 0);
  }

  public DataCenter(int keyId, int dcId, String host, int port, byte[] secret, long lastUpdate,
      long serverTime) {
    this.keyId = keyId;
    this.dcId = dcId;
    this.host = host;
    this.port = port;
    this.secret = secret;
    // Without a secret the hash is a fresh 8-byte array rather than null, so readers never need a
    // null check on secretHash.
    secretHash = secret == null ? new byte[8] : CryptoUtil.hashSecret(secret);
    this.lastUpdate = lastUpdate;
    this.serverTime = serverTime;
  }
}
