/*
 * Keeps every debug or purchase report body in memory, in arrival order, and answers each POST
 * with a JSON status and a running id, refusing blank bodies with 400.
 */
package standin.web;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for the app's report server, which
 * takes debug reports (POST reports.example/app/report/debug) and purchase reports (POST
 * app.example/app/report/purchase). It keeps each body so a test can read it back.
 */
public final class ReportsApi implements WebStandIn.Module {

    /** One received report. */
    public static final class Report {
        public final String kind;
        public final String body;
        public final long receivedAt;

        Report(String kind, String body) {
            this.kind = kind;
            this.body = body;
            this.receivedAt = System.currentTimeMillis();
        }
    }

    private final List<Report> reports = new ArrayList<>();

    @Override
    public void install(WebStandIn server) {
        server.route("reports.example", "POST", "/app/report/debug", ex -> store(ex, "debug"));
        server.route("app.example", "POST", "/app/report/purchase", ex -> store(ex, "purchase"));
    }

    /** The reports of one kind ("debug", "purchase") received so far, oldest first. */
    public synchronized List<Report> reports(String kind) {
        List<Report> out = new ArrayList<>();
        for (Report r : reports) {
            if (r.kind.equals(kind)) out.add(r);
        }
        return out;
    }

    private void store(Exchange ex, String kind) throws IOException {
        String body = ex.bodyText();
        JsonObject reply = new JsonObject();
        if (body.trim().isEmpty()) {
            reply.addProperty("status", "error");
            reply.addProperty("error", "empty report");
            ex.sendJson(400, reply);
            return;
        }
        int id;
        synchronized (this) {
            reports.add(new Report(kind, body));
            id = reports.size();
        }
        reply.addProperty("status", "ok");
        reply.addProperty("id", id);
        ex.sendJson(200, reply);
    }
}
