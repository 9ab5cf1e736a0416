/*
 * Client built on the static api named ClientTelemetry.API. b wraps the data in a
 * TelemetryRemoteCall, which sends it through the connected service and completes its task with
 * null.
 */
package telemetry;

import android.content.Context;

import n2.g_2;

import y1.t_2;
import y1.v_2;
import y1.w_2;

public final class TelemetryClient extends w1.e_2<w_2> implements v_2 {
    private static final w1.a_2.g_2<TelemetryServiceClient> clientKey = new w1.a_2.g_2<>();
    private static final w1.a_2.a_3<TelemetryServiceClient, w_2> clientBuilder = new ClientBuilder();
    /**
     * This field is declared after clientKey and clientBuilder, so both are already set when this
     * static initializer runs.
     */
    private static final w1.a_2<w_2> api = new w1.a_2<>("ClientTelemetry.API", clientBuilder, clientKey);
    
    public static final int defaultLevel = 0;
    
    public TelemetryClient(Context ctx, w_2 options) {
        super(ctx, api, options, w1.e_2.a_2.c);
    }

    @Override
    public final g_2<Void> b(t_2 data) {
        com.google.android.gms.common.api.internal.d_2.a_2 builder = com.google.android.gms.common.api.internal.d_2.a();
        builder.d(h2.d_2.a);
        builder.c(false);
        builder.b(new TelemetryRemoteCall(data));
        return e(builder.a());
    }
}
