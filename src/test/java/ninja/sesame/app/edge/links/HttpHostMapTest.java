/*
 * Checks that HttpUtils honours the host map system property: an entry host=ip:port sends requests
 * for that host to that address, and * covers every other host. The test starts a JDK HttpServer
 * on loopback that echoes the request method and path, maps api.example to it and everything else
 * to port 9 on loopback, then checks a GET, a form POST and a request that must fail.
 */
package ninja.sesame.app.edge.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.background.HttpUtils;

/** The app's hosts reach a server on this machine through the host map setting. */
@RunWith(RobolectricTestRunner.class)
public class HttpHostMapTest {
    /**
     * Captured when the test object is built so tearDown can put the property back; a null becomes
     * an empty string because System.setProperty rejects a null value.
     */
    private final String saved = System.getProperty(HttpUtils.HOST_MAP_SETTING);
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        System.setProperty(HttpUtils.HOST_MAP_SETTING, saved == null ? "" : saved);
    }

    @Test
    public void mappedHostGoesToLoopbackAndOthersFailWithoutLeaving() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the mapping
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(HttpUtils.HOST_MAP_SETTING,
                "api.example=127.0.0.1:" + server.getAddress().getPort() + ",*=127.0.0.1:9");

        HttpUtils.HttpResponse r = HttpUtils.get("https://api.example/v1/find", new String[]{"q", "a b"}, null);
        assertEquals(200, r.statusCode);
        // The space in the query value arrives encoded as %20, and the https URL is answered by
        // the plain server, so the mapped request does not negotiate TLS.
        assertEquals("GET /v1/find?q=a%20b", r.body);
        HttpUtils.HttpResponse posted = HttpUtils.postForm("https://api.example/token", null, null, new String[]{"code", "x"});
        // The form fields travel in the body, so the echoed path carries no query string.
        assertEquals("POST /token", posted.body);

        // any other host goes to the closed port: a failed response, nothing thrown
        HttpUtils.HttpResponse other = HttpUtils.get("https://elsewhere.example/", null, null);
        assertTrue(other.failed);
        // Nothing listens on port 9, so the connection fails and the response is marked failed
        // with status 0.
        assertEquals(0, other.statusCode);
    }
}
