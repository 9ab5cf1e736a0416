package app.http;

import okio.BufferedSource;

import java.io.IOException;

import okhttp3.Headers;

/** Reads header lines from a source, counting their length against a total limit. */
public final class HeadersReader
{
    private final BufferedSource source;

    /**
     * One budget covers every line this reader returns; it is never reset.
     */
    private long headerLimit = HEADER_LIMIT;

    public HeadersReader(final BufferedSource source)
    {
        this.source = source;
    }

    /** Reads header lines up to the first empty line. */
    public Headers readHeaders() throws IOException
    {
        final Headers.Builder headers = new Headers.Builder();
        // parse the result headers until the first blank line
        for(String line; !(line = readLine()).isEmpty(); )
        {
            // The empty line ends the loop and is not passed on as a header.
            headers.add(line);
        }

        return headers.build();
    }

    /** Reads one line and deducts its length from the remaining limit. */
    public String readLine() throws IOException
    {
        // Each read gets only what remains of the budget. Only the characters of the returned line
        // are deducted.
        String line = source.readUtf8LineStrict(headerLimit);
        headerLimit -= line.length();
        return line;
    }

    /**
     * 256 * 1024 = 262144 characters in total.
     */
    private static final long HEADER_LIMIT = 256 * 1_024;// 256KB
}
