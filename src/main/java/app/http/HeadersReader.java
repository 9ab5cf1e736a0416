package app.http;

import i6.h_2;

import java.io.EOFException;

import u5.u_2;

/** Reads header lines from a source, counting their length against a total limit. */
public final class HeadersReader
{
    private final h_2 source;

    /**
     * One budget covers every line this reader returns; it is never reset.
     */
    private long headerLimit = HEADER_LIMIT;

    public HeadersReader(final h_2 source)
    {
        this.source = source;
    }

    /** Reads header lines up to the first empty line. */
    public u_2 readHeaders() throws EOFException
    {
        final u_2.a_2 headers = new u_2.a_2();
        // parse the result headers until the first blank line
        for(String line; !(line = readLine()).isEmpty(); )
        {
            // The empty line ends the loop and is not passed on as a header.
            headers.b(line);
        }

        return headers.d();
    }

    /** Reads one line and deducts its length from the remaining limit. */
    public String readLine() throws EOFException
    {
        // Each read gets only what remains of the budget. Only the characters of the returned line
        // are deducted.
        String line = source.v(headerLimit);
        headerLimit -= line.length();
        return line;
    }

    /**
     * 256 * 1024 = 262144 characters in total.
     */
    private static final long HEADER_LIMIT = 256 * 1_024;// 256KB
}
