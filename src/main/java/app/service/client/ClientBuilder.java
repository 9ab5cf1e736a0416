/*
 * Passes every argument of its single override on to a new m2.a_2, adding the flag true and the
 * result of m2.a_2.k0 on the client settings.
 */
package app.service.client;

import android.content.Context;
import android.os.Looper;

/**
 * Builds the client for {@link ConnectionOptions}.
 */
final class ClientBuilder extends w1.a_2.a_3 {

    @Override
    public final w1.a_2.f_2 a(
            final Context context,
            final Looper looper,
            final y1.d_2 clientSettings,
            final Object options,
            final w1.f_2.a_2 connectionCallbacks,
            final w1.f_2.b_2 connectionFailedListener
    ) {
        // The client settings go in twice: once as they are and once through k0.
        return new m2.a_2(
                context,
                looper,
                true,
                clientSettings,
                m2.a_2.k0(clientSettings),
                connectionCallbacks,
                connectionFailedListener
        );
    }
}
