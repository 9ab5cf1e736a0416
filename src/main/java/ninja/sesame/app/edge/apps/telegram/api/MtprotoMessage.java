/*
 * Carries one MTProto message's envelope (salt, session id, message id, sequence number) together
 * with its decoded TL body and a local receive or creation time. TelegramConnection builds one
 * from each decrypted reply, and withObject lets a caller swap in a different body while keeping
 * the envelope. toString formats the ids and time through ByteUtil for logging.
 */
package ninja.sesame.app.edge.apps.telegram.api;

import static mtproto.ByteUtil.formatLong;
import static mtproto.ByteUtil.formatTime;

import ninja.sesame.app.edge.apps.telegram.schema.TL.TLObject;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class MtprotoMessage {
  public long localTime;
  public long serverSalt;
  public long sessionId;
  public long msgId;
  public int seqNo;
  public TLObject body;

  public MtprotoMessage(long localTime, long serverSalt, long sessionId, long msgId, int seqNo,
      TLObject object) {
    this(serverSalt, sessionId, msgId, seqNo, object);
    this.localTime = localTime;
  }

  public MtprotoMessage(long serverSalt, long sessionId, long msgId, int seqNo, TLObject object) {
    // The five-argument form stamps the current wall-clock time; the six-argument form calls it
    // first and then overwrites localTime with the given value.
    localTime = System.currentTimeMillis();
    this.serverSalt = serverSalt;
    this.sessionId = sessionId;
    this.msgId = msgId;
    this.seqNo = seqNo;
    this.body = object;
  }

  /**
   * Copies every envelope field of m1, including its localTime, and leaves m1 itself unchanged.
   */
  public static MtprotoMessage withObject(MtprotoMessage m1, TLObject newObject) {
    return new MtprotoMessage(m1.localTime, m1.serverSalt, m1.sessionId, m1.msgId, m1.seqNo,
        newObject);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).append("localTime", formatTime(localTime))
        .append("currentServerSalt", formatLong(serverSalt))
        .append("sessionId", formatLong(sessionId)).append("msgId", formatLong(msgId))
        .append("seqNo", seqNo).append("body", (body == null) ? null : body.describe())
        .toString();
  }
}
