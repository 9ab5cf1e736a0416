/*
 * Both suggestion hosts answer from one phrase list: the first ten added phrases that start with
 * the query, ignoring case.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for the search suggestion services
 * the app asks (suggestqueries.google.com/complete/search?client=chrome&q= gives [q, [phrases]];
 * duckduckgo.com/ac/?q= gives [{phrase}]). They suggest, in order, the phrases of a word list that
 * a test or the start example fills, those starting with the query (any case), at most ten.
 */
public final class SuggestionsApi implements WebStandIn.Module {

    private final List<String> phrases = new ArrayList<>();

    @Override
    public void install(WebStandIn server) {
        server.route("suggestqueries.google.com", "GET", "/complete/search", this::google);
        server.route("duckduckgo.com", "GET", "/ac/", this::duckDuckGo);
    }

    public synchronized void addPhrases(String... more) {
        for (String p : more) phrases.add(p);
    }

    private synchronized List<String> matches(String q) {
        List<String> out = new ArrayList<>();
        String lq = q.toLowerCase(Locale.ROOT);
        for (String p : phrases) {
            if (out.size() == 10) break;
            if (p.toLowerCase(Locale.ROOT).startsWith(lq)) out.add(p);
        }
        return out;
    }

    private void google(Exchange ex) throws IOException {
        String q = ex.query("q");
        if (q == null) {
            ex.sendText(400, "q is required");
            return;
        }
        JsonArray list = new JsonArray();
        for (String p : matches(q)) list.add(p);
        JsonArray reply = new JsonArray();
        reply.add(q);
        // Google's chrome client appends description and metadata arrays; this stub sends only
        // these two.
        reply.add(list);
        ex.sendJson(200, reply);
    }

    private void duckDuckGo(Exchange ex) throws IOException {
        String q = ex.query("q");
        JsonArray reply = new JsonArray();
        if (q != null) {
            for (String p : matches(q)) {
                JsonObject o = new JsonObject();
                o.addProperty("phrase", p);
                reply.add(o);
            }
        }
        ex.sendJson(200, reply);
    }
}
