package app.service.client;

/**
 * Client of this API that reports to a listener.
 */
public interface ClientListener extends w1.a_2.f_2 {

    /**
     * Disconnects this client.
     */
    void disconnect();

    /**
     * Sets the listener that receives this client's callbacks.
     */
    void setListener(final m2.f_2 listener);

}
