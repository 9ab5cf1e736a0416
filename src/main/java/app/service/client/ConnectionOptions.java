/*
 * Holds nine connection settings that the constructor always sets to false or null, and defines
 * equality and hashing over all nine fields.
 */
package app.service.client;

import y1.o_2;

/**
 * Options for the client API. Every instance holds the default values.
 */
public final class ConnectionOptions implements w1.a_2.d_2 {

    /**
     * Default connection options.
     */
    public static final ConnectionOptions DEFAULT = new ConnectionOptions(
        false, false, null, false, null, null, false, null, null, null
    );

    private final boolean secureEnabled;

    private final boolean autoConnect;

    private final String serverHost;

    private final boolean useTls;

    private final boolean useCompression;

    private final String accountName;

    private final String token;

    private final Long timeoutMs;

    private final Long retryMs;

    /**
     * Package-private, so only classes in app.service.client can create instances. DEFAULT is the
     * shared instance, built with every argument off or null.
     */
    ConnectionOptions(
            boolean secureEnabled,
            boolean autoConnect,
            String serverHost,
            boolean useTls,
            String accountName,
            String token,
            boolean useCompression,
            Long timeoutMs,
            Long retryMs,
            TelegramApi marker) {

        // The arguments are ignored: every instance holds the default values.
        this.secureEnabled = false;
        this.autoConnect = false;
        this.serverHost = null;
        this.useTls = false;
        this.useCompression = false;
        this.accountName = null;
        this.token = null;
        this.timeoutMs = null;
        this.retryMs = null;
    }

    @Override
    public final boolean equals(final Object other) {
        // The identity check returns early, before any field is read.
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof ConnectionOptions)) {
            return false;
        }
        final ConnectionOptions that = (ConnectionOptions) other;
        // The nine fields are read in the same order that hashCode uses; a field added to the
        // class must be added to both.
        return this.secureEnabled == that.secureEnabled &&
                this.autoConnect == that.autoConnect &&
                o_2.b(this.serverHost, that.serverHost) &&
                this.useTls == that.useTls &&
                this.useCompression == that.useCompression &&
                o_2.b(this.accountName, that.accountName) &&
                o_2.b(this.token, that.token) &&
                o_2.b(this.timeoutMs, that.timeoutMs) &&
                o_2.b(this.retryMs, that.retryMs);
    }

    @Override
    public final int hashCode() {
        // The booleans are boxed into the array alongside the nullable fields.
        return o_2.c(new Object[]{
            this.secureEnabled,
            this.autoConnect,
            this.serverHost,
            this.useTls,
            this.useCompression,
            this.accountName,
            this.token,
            this.timeoutMs,
            this.retryMs
        });
    }
}
