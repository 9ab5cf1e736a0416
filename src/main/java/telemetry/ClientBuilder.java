/*
 * Factory that TelemetryClient registers with its api. b casts the options to w_2, throwing
 * ClassCastException otherwise, and builds a TelemetryServiceClient.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import app.api.internal.h_2;

import y1.w_2;

final class ClientBuilder extends w1.a_2.a_3 {

    @Override
    public final
    w1.a_2.f_2
    b(Context ctx, Looper looper, y1.d_2 clientSettings, Object options, x1.c_2 connCallbacks, h_2 connFailedCallbacks) {
        w_2 telemetryOptions = (w_2) options;
        return new TelemetryServiceClient(ctx, looper, clientSettings, telemetryOptions, connCallbacks, connFailedCallbacks);
    }
}
