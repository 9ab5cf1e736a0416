/*
 * Pairs an outgoing message with the reply and server acknowledgement that later arrive for it;
 * all three fields are public and mutable, and only caller is set at construction.
 */
package ninja.sesame.app.edge.apps.telegram.api;

/**
 * A sent method waiting for its reply: caller is the envelope it went out in, response the
 * envelope that resolved it, and hasAck is set once the server acknowledged it.
 */
public class PromisedResult {
    public MtprotoMessage caller;
    public MtprotoMessage response;
    public boolean hasAck;

    public PromisedResult(MtprotoMessage caller) {
        this.caller = caller;
    }

    @Override
    public String toString() {
        return "PromisedResult{caller=" + caller + ", response=" + response + ", hasAck=" + hasAck + "}";
    }
}
