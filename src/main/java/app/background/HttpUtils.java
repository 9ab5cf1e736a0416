/*
 * Sends HTTP GET and POST requests through HttpURLConnection in two styles: AsyncTask subclasses
 * that hand the response text to a ResultCallback posted on App.mainHandler, and blocking static
 * methods that return an HttpResponse with body, status and headers. Every connection is opened
 * through openConnection, so mapAddress can send a request's host elsewhere according to the
 * http_host_map setting before anything goes out. The task classes share the BaseTask fields url,
 * requestBody and responseCode. doInBackground fills them and onPostExecute copies them into the
 * callback. The blocking methods catch every Throwable and record it in the returned HttpResponse
 * instead of throwing.
 */
package app.background;

import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import app.core.App;
import app.core.DebugLog;
import app.util.PrefsUtils;
import app.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpUtils {

    /**
     * The setting that maps the hosts the app calls to other addresses, e.g. to a stand-in
     * server on this machine: "api.example=127.0.0.1:8080,*=127.0.0.1:9000" (entry "*" maps
     * every other host). Read from the system property of this name, else from the pref of
     * this name; unset, every host is called as it is. A mapped request keeps its path and
     * query and goes over plain http.
     */
    public static final String HOST_MAP_SETTING = "http_host_map";

    /** The address a request for url goes to under the host map. */
    public static String mapAddress(String url) {
        // The system property wins; the pref is read only when the property is empty and
        // App.context is set.
        String setting = System.getProperty(HOST_MAP_SETTING);
        if (TextUtils.isEmpty(setting) && App.context != null) {
            setting = PrefsUtils.getStringDefault(HOST_MAP_SETTING, null);
        }
        // With no setting, or a null url, the url is returned untouched and no parsing happens.
        if (TextUtils.isEmpty(setting) || url == null) {
            return url;
        }
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        // A url that has no host part passes through unchanged.
        if (host == null) {
            return url;
        }
        String target = null;
        for (String entry : setting.split(",")) {
            final int eq = entry.indexOf('=');
            if (eq <= 0) continue;
            final String from = entry.substring(0, eq).trim();
            if (from.equalsIgnoreCase(host)) {
                target = entry.substring(eq + 1).trim();
                break;
            }
            if (from.equals("*") && target == null) {
                target = entry.substring(eq + 1).trim();
            }
        }
        // An entry with nothing after '=' (e.g. "api.example=") leaves the url unmapped.
        if (TextUtils.isEmpty(target)) {
            return url;
        }
        return uri.buildUpon().scheme("http").encodedAuthority(target).build().toString();
    }

    /** Opens a connection to url, or to where the host map sends it. */
    private static HttpURLConnection openConnection(String url) throws IOException {
        // Every request in this class, task or blocking, is opened here, so the host map applies
        // to all of them.
        return (HttpURLConnection) new URL(mapAddress(url)).openConnection();
    }

    /**
     * Takes the url at execution time, not at construction: values[0] is the url, and the
     * remaining values alternate form field name and value.
     */
    public static class PostParamsTask extends BaseTask {
        public PostParamsTask(ResultCallback callback) {
            super(callback);
        }

        @Override
        protected String doInBackground(String... values) {
            // Tags this worker thread's sockets so TrafficStats counts their bytes under this tag;
            // the blocking methods use the same tag.
            TrafficStats.setThreadStatsTag(900049678);
            url = values[0];
            InputStream in = null;
            HttpURLConnection conn = null;
            String result = null;
            try {
                StringBuilder sb = new StringBuilder();
                // Pairs start at index 1 because index 0 is the url. Example: {url, "a", "1", "b",
                // "x y"} gives "a=1&b=x+y", since URLEncoder turns a space into '+'.
                for (int i = 1; i < values.length; i += 2) {
                    if (sb.length() != 0) {
                        sb.append("&");
                    }
                    sb.append(URLEncoder.encode(values[i], StandardCharsets.UTF_8.name()));
                    sb.append("=");
                    sb.append(URLEncoder.encode(values[i + 1], StandardCharsets.UTF_8.name()));
                }

                // Kept in the BaseTask field so onPostExecute can give the sent body to the
                // callback.
                requestBody = sb.toString();
                byte[] packed = requestBody.getBytes(StandardCharsets.UTF_8);
                conn = openConnection(url);
                conn.setRequestMethod("POST");
                // The length is the UTF-8 byte count of the body, which is what the server reads.
                conn.setRequestProperty("Content-Length", String.valueOf(packed.length));

                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(packed);
                out.close();

                // fall back to the error stream when the response can't be read
                boolean good = true;
                // For an error status HttpURLConnection throws from getInputStream, and the
                // server's body then has to be read from getErrorStream. A failure of
                // getResponseCode takes the same path.
                try {
                    in = conn.getInputStream();
                }
                catch (IOException ignore) {
                    good = false;
                }
                if (good) {
                    try {
                        responseCode = conn.getResponseCode();
                    }
                    catch (IOException ignore) {
                        good = false;
                    }
                }
                if (!good) {
                    in = conn.getErrorStream();
                    responseCode = conn.getResponseCode();
                }

                // If any step above throws, result stays null, and the callback still runs with a
                // null result and whatever responseCode was set.
                result = StringUtils.readStream(in);
                in.close();
            }
            catch (Throwable t) {
                DebugLog.logError("ServerUtils", "ServerTask.postParams: Failed to communicate with server");
                DebugLog.logStackTrace("ServerUtils", t);
            }
            finally {
                // Closes the input if an exception skipped the close above; disconnect releases
                // the connection in every case.
                IOUtils.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return result;
        }
    }

    /**
     * The url is fixed at construction, and values[0] is sent verbatim as the request body.
     */
    public static class PostBodyTask extends BaseTask {
        public PostBodyTask(String url, ResultCallback callback) {
            super(url, callback);
        }

        @Override
        protected String doInBackground(String... values) {
            // Called with no arguments, the task posts an empty body.
            String body = (ArrayUtils.isEmpty(values) ? "" : values[0]);
            InputStream in = null;
            HttpURLConnection conn = null;
            String result = null;
            try {
                byte[] packed = body.getBytes(StandardCharsets.UTF_8);
                conn = openConnection(url);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", String.valueOf(packed.length));

                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream out = conn.getOutputStream();
                out.write(packed);
                out.close();

                // fall back to the error stream when the response can't be read
                boolean good = true;
                try {
                    in = conn.getInputStream();
                }
                catch (IOException ignore) {
                    good = false;
                }
                if (good) {
                    try {
                        responseCode = conn.getResponseCode();
                    }
                    catch (IOException ignore) {
                        good = false;
                    }
                }
                if (!good) {
                    in = conn.getErrorStream();
                    responseCode = conn.getResponseCode();
                }

                // The response is always decoded as UTF-8 here, whatever its Content-Type says;
                // the blocking methods use parseCharset instead.
                result = IOUtils.toString(in, StandardCharsets.UTF_8);
                in.close();
            }
            catch (Throwable t) {
                DebugLog.logError("ServerUtils", "ServerTask.POST: Failed to communicate with server");
                DebugLog.logStackTrace("ServerUtils", t);
            }
            finally {
                IOUtils.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return result;
        }
    }

    /**
     * Ignores its execute arguments; the url comes from the constructor.
     */
    public static class GetTask extends BaseTask {
        public GetTask(String url, ResultCallback callback) {
            super(url, callback);
        }

        @Override
        protected String doInBackground(String... values) {
            HttpURLConnection conn = null;
            String result = null;
            InputStream in = null;
            try {
                conn = openConnection(url);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // fall back to the error stream when the response can't be read
                boolean good = true;
                try {
                    in = conn.getInputStream();
                }
                catch (IOException ignore) {
                    good = false;
                }
                if (good) {
                    try {
                        responseCode = conn.getResponseCode();
                    }
                    catch (IOException ignore) {
                        good = false;
                    }
                }
                if (!good) {
                    in = conn.getErrorStream();
                    responseCode = conn.getResponseCode();
                }

                // A null result from a failure reaches the callback as null, just as in the POST
                // tasks.
                result = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            catch (Throwable t) {
                DebugLog.logError("ServerUtils", "ServerTask.GET: Failed to communicate with server");
                DebugLog.logStackTrace("ServerUtils", t);
            }
            finally {
                IOUtils.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return result;
        }
    }

    /**
     * The fields are written by BaseTask.onPostExecute just before run() is posted, so run() can
     * read them. Two tasks sharing one callback overwrite each other's values.
     */
    public static abstract class ResultCallback implements Runnable {
        public String url;
        public String requestBody;
        public String result;
        public int responseCode;
    }

    /**
     * doInBackground sets url, requestBody and responseCode, and onPostExecute hands them to the
     * callback. requestBody is set only by PostParamsTask.
     */
    public static abstract class BaseTask extends AsyncTask<String, Void, String> {
        protected int responseCode;
        protected String requestBody;
        protected String url;
        protected ResultCallback callback;

        public BaseTask(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null callback discards the result. Posting to App.mainHandler runs the callback on
            // a later pass of the main loop, not inside onPostExecute.
            if (callback != null) {
                callback.url = url;
                callback.requestBody = requestBody;
                callback.responseCode = responseCode;
                callback.result = result;
                App.mainHandler.post(callback);
            }
        }

        public BaseTask(String url, ResultCallback callback) {
            this.url = url;
            this.callback = callback;
        }
    }

    /**
     * Returns the charset named by the last "charset=" parameter of a Content-Type value, falling
     * back to UTF-8. Example: "text/html; charset=ISO-8859-1" gives ISO-8859-1. "Charset=…" (other
     * case), a quoted name like charset="utf-8", an unknown name and a missing parameter all give
     * UTF-8; the bad names fall back because Charset.forName throws.
     */
    private static Charset parseCharset(String contentType) {
        Charset ret = null;
        try {
            if (!TextUtils.isEmpty(contentType)) {
                String[] parts = contentType.split(";");
                for (String current : parts) {
                    current = current.trim();
                    if (current.startsWith("charset=")) {
                        current = current.substring("charset=".length());
                        if (!TextUtils.isEmpty(current)) {
                            ret = Charset.forName(current);
                        }
                    }
                }
            }
            if (ret == null) {
                ret = StandardCharsets.UTF_8;
            }
        }
        catch (Throwable t) {
            DebugLog.logStackTrace("ServerUtils", t);
            ret = StandardCharsets.UTF_8;
        }

        return ret;
    }

    /**
     * failed is set both when an exception stops the request and when the server answers with an
     * error status. In the second case body, statusCode and headers are still filled from the
     * error response.
     */
    public static class HttpResponse {
        public boolean failed;
        public Throwable error;
        public String url;
        public String body;
        public int statusCode;
        public List<Pair<String, String>> headers = new ArrayList<>();

        public HttpResponse() {
        }
    }

    public static HttpResponse get(String address, String[] params, String[] headers) {
        HttpResponse out = new HttpResponse();
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            if (!ArrayUtils.isEmpty(params)) {
                Uri.Builder b = Uri.parse(address).buildUpon();
                for (int i = 0; i < params.length; i += 2) {
                    b.appendQueryParameter(params[i], params[i + 1]);
                }
                address = b.build().toString();
            }

            // Records the address with its query but before host mapping, so it shows what the
            // caller asked for.
            out.url = address;

            // TRAFFIC STATS
            TrafficStats.setThreadStatsTag(900049678);

            // SETUP
            conn = openConnection(address);
            conn.setRequestMethod("GET");

            // REQUEST HEADERS
            if (headers != null && headers.length > 0) {
                // setRequestProperty replaces an earlier value of the same name, so a repeated
                // header name keeps only its last value.
                for (int i = 0; i < headers.length; i += 2) {
                    conn.setRequestProperty(headers[i], headers[i + 1]);
                }
            }

            // GET STREAM
            try {
                in = conn.getInputStream();
            }
            catch (IOException e) {
                in = conn.getErrorStream();
                // Not a return: status code, body and headers are still read below from the error
                // stream.
                out.failed = true;
                out.error = e;
            }

            // GET CODE
            out.statusCode = conn.getResponseCode();

            // READ BODY
            out.body = IOUtils.toString(in, parseCharset(conn.getContentType()));

            // READ RESPONSE HEADERS
            Map<String, List<String>> mheaders = conn.getHeaderFields();
            // Adds one Pair per header value, so a header that arrives twice appears twice.
            for (Map.Entry<String, List<String>> entry : mheaders.entrySet()) {
                for (String value : entry.getValue()) {
                    out.headers.add(new Pair<>(entry.getKey(), value));
                }
            }
        }
        catch (Throwable t) {
            // Fields set before the failure keep their values. For example, statusCode may be
            // filled while body is still null.
            out.failed = true;
            out.error = t;
        }
        finally {
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return out;
    }

    /**
     * body is sent as raw UTF-8 text; params go into the query string as in get.
     */
    public static HttpResponse postBody(String address, String[] params, String[] headers, String body) {
        HttpResponse out = new HttpResponse();
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream outStream = null;
        try {
            if (!ArrayUtils.isEmpty(params)) {
                Uri.Builder b = Uri.parse(address).buildUpon();
                for (int i = 0; i < params.length; i += 2) {
                    b.appendQueryParameter(params[i], params[i + 1]);
                }
                address = b.build().toString();
            }

            out.url = address;

            // A null or empty body stays zero bytes: Content-Length is 0 and no output stream is
            // opened.
            byte[] packed = new byte[0];
            if (!TextUtils.isEmpty(body)) {
                packed = body.getBytes(StandardCharsets.UTF_8);
            }

            // TRAFFIC STATS
            TrafficStats.setThreadStatsTag(900049678);

            // SETUP
            conn = openConnection(address);
            conn.setRequestMethod("POST");
            // Set before the caller's headers, so a Content-Length among headers replaces it.
            conn.setRequestProperty("Content-Length", String.valueOf(packed.length));

            // REQUEST HEADERS
            if (headers != null && headers.length > 0) {
                for (int i = 0; i < headers.length; i += 2) {
                    conn.setRequestProperty(headers[i], headers[i + 1]);
                }
            }

            // POST BODY
            if (!ArrayUtils.isEmpty(packed)) {
                // Output is enabled only when there is a body; the request method stays POST
                // either way.
                conn.setDoOutput(true);
                outStream = conn.getOutputStream();
                outStream.write(packed);
                outStream.flush();
            }

            // GET STREAM
            try {
                in = conn.getInputStream();
            }
            catch (IOException e) {
                in = conn.getErrorStream();
                out.failed = true;
                out.error = e;
            }

            // GET CODE
            out.statusCode = conn.getResponseCode();

            // READ BODY
            out.body = IOUtils.toString(in, parseCharset(conn.getContentType()));

            // READ RESPONSE HEADERS
            Map<String, List<String>> mheaders = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : mheaders.entrySet()) {
                for (String value : entry.getValue()) {
                    out.headers.add(new Pair<>(entry.getKey(), value));
                }
            }
        }
        catch (Throwable t) {
            out.failed = true;
            out.error = t;
        }
        finally {
            IOUtils.closeQuietly(in);
            // The output stream is only flushed in the try, so it is closed here.
            IOUtils.closeQuietly(outStream);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return out;
    }

    /**
     * body alternates form field names and values starting at index 0. Example: {"a", "1", "b", "x
     * y"} is sent as "a=1&b=x+y".
     */
    public static HttpResponse postForm(String address, String[] params, String[] headers, String[] body) {
        HttpResponse out = new HttpResponse();
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream outStream = null;
        try {
            if (!ArrayUtils.isEmpty(params)) {
                Uri.Builder b = Uri.parse(address).buildUpon();
                for (int i = 0; i < params.length; i += 2) {
                    b.appendQueryParameter(params[i], params[i + 1]);
                }
                address = b.build().toString();
            }

            out.url = address;

            byte[] packed = new byte[0];
            // A null or empty body array sends no body, with Content-Length 0.
            if (body != null && body.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < body.length; i += 2) {
                    if (sb.length() != 0) {
                        sb.append("&");
                    }
                    sb.append(URLEncoder.encode(body[i], StandardCharsets.UTF_8.name()));
                    sb.append("=");
                    sb.append(URLEncoder.encode(body[i + 1], StandardCharsets.UTF_8.name()));
                }

                packed = sb.toString().getBytes(StandardCharsets.UTF_8);
            }

            // TRAFFIC STATS
            TrafficStats.setThreadStatsTag(900049678);

            // SETUP
            conn = openConnection(address);
            conn.setRequestMethod("POST");
            // Set before the caller's headers, which can therefore replace it.
            conn.setRequestProperty("Content-Length", String.valueOf(packed.length));

            // REQUEST HEADERS
            if (headers != null && headers.length > 0) {
                for (int i = 0; i < headers.length; i += 2) {
                    conn.setRequestProperty(headers[i], headers[i + 1]);
                }
            }

            // POST BODY
            if (packed.length > 0) {
                conn.setDoOutput(true);
                outStream = conn.getOutputStream();
                outStream.write(packed);
                outStream.flush();
            }

            // GET STREAM
            try {
                in = conn.getInputStream();
            }
            catch (IOException e) {
                in = conn.getErrorStream();
                out.failed = true;
                out.error = e;
            }

            // GET CODE
            out.statusCode = conn.getResponseCode();

            // READ BODY
            out.body = IOUtils.toString(in, parseCharset(conn.getContentType()));

            // READ RESPONSE HEADERS
            Map<String, List<String>> mheaders = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : mheaders.entrySet()) {
                for (String value : entry.getValue()) {
                    out.headers.add(new Pair<>(entry.getKey(), value));
                }
            }
        }
        catch (Throwable t) {
            out.failed = true;
            out.error = t;
        }
        finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(outStream);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return out;
    }
}
