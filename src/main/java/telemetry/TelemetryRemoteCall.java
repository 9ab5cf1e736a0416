package telemetry;

import n2.h_2;

import app.api.internal.k_2;

import y1.t_2;

public final class TelemetryRemoteCall implements k_2 {
    public final t_2 data;
    public TelemetryRemoteCall(t_2 data) {
        this.data = data;
    }

    /**
     * Sends the data through the connected telemetry service and completes the task.
     *
     * @param client the connected telemetry service client.
     * @param taskSource the source that receives the task result.
     */
    @Override
    public final void a(Object client, Object taskSource) {
        t_2 data = this.data;
        y1.c_2 api = (TelemetryServiceClient) client;
        h_2 task = (h_2) taskSource;
        // These casts throw ClassCastException if the framework passes another client or task
        // type. c(null) is called right after send returns, without waiting for any reply.
        TelemetryService service = (TelemetryService) api.C();
        int defaultLevel = TelemetryClient.defaultLevel;
        service.send(data);
        task.c(null);
    }
}
