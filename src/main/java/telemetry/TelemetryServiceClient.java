/*
 * Client for a remote service identified by the descriptor that D returns and started through the
 * action that E returns. The constructor passes the context, looper, settings and both callbacks
 * to g_2 and keeps the options for z. r adapts the bound IBinder to a TelemetryService.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.api.internal.h_2;

import y1.g_2;
import y1.w_2;

/**
 * ServiceClient
 */
public final class TelemetryServiceClient extends g_2 {
    private final w_2 telemetryOptions;
    public TelemetryServiceClient(Context ctx, Looper looper,
                                  y1.d_2 clientSettings,
                                  w_2 telemetryOptions,
                                  x1.c_2 connCallbacks, h_2 connFailedCallbacks) {
        super(ctx, looper, 270, clientSettings, connCallbacks, connFailedCallbacks);
        this.telemetryOptions = telemetryOptions;
    }

    @Override
    protected final IInterface r(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A same-process binder yields its local interface. Anything else, including a null lookup
        // result, is wrapped in a new TelemetryService. This string matches the one D returns.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return localInterface instanceof TelemetryService
               ? (TelemetryService) localInterface
               : new TelemetryService(binder);
    }

    @Override
    public final v1.d_2[] u() {
        return h2.d_2.b;
    }
    
    @Override
    protected final Bundle z() {
        return telemetryOptions.d();
    }

    @Override
    protected final String D() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final int p() {
        return 203400000;
    }
    
    @Override
    protected final boolean H() {
        return true;
    }
    
}
