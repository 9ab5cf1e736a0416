/*
 * Hands lists of SearchedLink objects to a native library and maps its output back onto those
 * objects as scores and match marks. loadNativeLibrary loads the library and passes it init
 * options. prepareHaystack then copies a list into one of two shared static lists and sends their
 * labels and isMatched arrays across. filter runs a query against a prepared type and reads match
 * bytes and scores back onto the same objects. Both list methods are synchronized on the class, so
 * they never use the shared lists at the same time, and both log and swallow any Throwable.
 */
package ninja.sesame.app.edge.links;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;

import ninja.sesame.app.edge.models.SearchedLink;

import app.util.StringUtils;

public final class NativeSearch {
    private static final boolean DEBUG = false;

    private NativeSearch() {
    }

    /**
     * Must run before prepareHaystack or filter reach native code, since their native calls need
     * the library loaded; setInitOpts comes after loadLibrary for the same reason.
     */
    public static final void loadNativeLibrary() {
        final String libName = "native-search";

        boolean debuggable = NativeSearch.DEBUG;
        if (debuggable) { DebugLog.logDebugFormatted("NativeSearch", "Loading library '" + libName + "'"); }

        System.loadLibrary(libName);

        final int numCores = Runtime.getRuntime().availableProcessors();
        INSTANCE.setInitOpts(numCores, DebugLog.TAG, debuggable);

        if (debuggable) { DebugLog.logDebugFormatted("NativeSearch", "Finished loading library '" + libName + "'"); }
    }

    /**
     * Java-side copies of the last haystack sent for each type; filter walks them in the order the
     * labels were sent, so index i ties native output to the i-th SearchedLink.
     */
    private static final ArrayList<SearchedLink> primaryLinks = new ArrayList<>();
    private static final ArrayList<SearchedLink> secondaryLinks = new ArrayList<>();

    public static final synchronized void prepareHaystack(final int haystackType, final List<? extends SearchedLink> haystack) {
        int totalLen = 0;
        int labelsLen = 0;
        int matchesLen = 0;

        try {
            final boolean debuggable = NativeSearch.DEBUG;
            if (debuggable) { DebugLog.logDebugFormatted("NativeSearch", "Starting native haystack prep: " + haystack.size() + " searched links for type=" + haystackType); }

            ArrayList<SearchedLink> linksList;
            // Any haystackType other than HAYSTACK_PRIMARY selects the secondary list, here and in
            // filter.
            if (haystackType == HAYSTACK_PRIMARY) {
                linksList = NativeSearch.primaryLinks;
            } else {
                linksList = NativeSearch.secondaryLinks;
            }

            // Clearing first makes each call a full replacement, so repeating a call never
            // duplicates links.
            linksList.clear();
            linksList.addAll(haystack);

            String[] labels = new String[linksList.size()];
            for (int li = 0; li < labels.length; li++) { labels[li] = ""; }

            byte[][] matches = new byte[linksList.size()][];
            for (int mi = 0; mi < matches.length; mi++) { matches[mi] = new byte[0]; }

            int i = 0;
            for (final SearchedLink sl : linksList) {
                // The alias goes through StringUtils.stripNonAscii, then commons-lang left keeps
                // at most 255 chars; a 300-char result adds 255 to totalLen, which native gets as
                // the summed label length.
                final String tx00Label = org.apache.commons.lang3.StringUtils.left(StringUtils.stripNonAscii(sl.alias), 255);
                labels[i] = tx00Label;
                totalLen += labels[i].length();

                // Stores the link's own isMatched array reference, the same array filter later
                // resets and marks.
                matches[i] = sl.isMatched;

                i++;
            }

            // sizes are only reported once the preparation has completed
            labelsLen = labels.length;
            matchesLen = matches.length;

            if (debuggable) { DebugLog.logDebugFormatted("NativeSearch", "Finished haystack prep for native: " + labels.length + " labels, totalLen=" + totalLen + ", type=" + haystackType); }

            NativeSearch.INSTANCE.setHaystack(haystackType, labels, totalLen, matches);

            if (debuggable) { DebugLog.logDebugFormatted("NativeSearch", "Sent prepared haystack to native: " + labels.length + " labels, totalLen=" + totalLen + ", type=" + haystackType); }

        } catch (final Throwable t) {
            // The counters show how far prep got: labelsLen and matchesLen stay 0 unless the loop
            // finished.
            DebugLog.dumpDebugData("NativeSearch",
                    "Failed to set haystackType=" + haystackType,
                    t,
                    "haystackLen=" + haystack.size(),
                    "totalLen=" + totalLen,
                    "labelsLen=" + labelsLen,
                    "matchesLen=" + matchesLen
            );
        }
    }

    /**
     * Reuses results if given, else a new list; it is cleared first, so it holds only this query's
     * matches, in haystack order.
     */
    public static final synchronized List<SearchedLink> filter(final int haystackType, final String queryStr, final List<SearchedLink> results) {
        List<SearchedLink> resultsLocal = results;
        int matchCount = 0;

        if (resultsLocal == null) {
            resultsLocal = new ArrayList<>();
        }
        resultsLocal.clear();


        try {
            ArrayList<SearchedLink> linksList;
            if (haystackType == HAYSTACK_PRIMARY) {
                linksList = NativeSearch.primaryLinks;
            } else {
                linksList = NativeSearch.secondaryLinks;
            }

            final boolean debuggable = NativeSearch.DEBUG;
            if (debuggable) { DebugLog.logDebugFormatted("NativeSearch", "Starting native filter for query='" + queryStr + "', type=" + haystackType); }

            int matchBytesSize;
            // One byte per query character per link: query "ab" over 3 links gives 6 bytes, link i
            // owning offsets i*2 and i*2+1.
            matchBytesSize = queryStr.length() * linksList.size();
            final byte[] matchBytes = new byte[matchBytesSize];
            // 0xFF marks a slot native left unwritten; the loop below checks the first byte of
            // each link's slice.
            for (int mbi = 0; mbi < matchBytes.length; mbi++) { matchBytes[mbi] = (byte)0xFF; }

            int scoresSize = linksList.size();
            final short[] scores = new short[scoresSize];
            for (int si = 0; si < scores.length; si++) { scores[si] = 0; }

            if (debuggable) { DebugLog.logDebugFormatted("NativeSearch", "matchBytes.size=" + matchBytes.length); }

            // Native fills matchBytes and scores in place; the returned count is only used for
            // logging.
            matchCount = NativeSearch.INSTANCE.runFilter(haystackType, queryStr, matchBytes, scores);

            if (debuggable) { DebugLog.logDebugFormatted("NativeSearch", "Finished native filter for query='" + queryStr + "', type=" + haystackType + ": matchCount=" + matchCount); }

            int i = 0;
            for (final SearchedLink sl : linksList) {
                // Every link is reset, matched or not, so marks from an earlier query do not
                // linger.
                java.util.Arrays.fill(sl.isMatched, (byte)0);

                final int matchCursor = (i * queryStr.length());
                if (matchBytes[matchCursor] == (byte)0xFF) {
                    sl.score = 0f;

                } else {
                    final int ubc = matchCursor + queryStr.length();

                    for (int lc = matchCursor; lc < ubc; lc++) {
                        try {
                            // The mask reads the byte as unsigned, so 0x03 marks isMatched[3] and
                            // 0xC8 marks isMatched[200].
                            final int matchedTerm = matchBytes[lc] & 0xff;
                            sl.isMatched[matchedTerm] = 1;

                        } catch (final Throwable tCharacter) {
                            // A byte outside isMatched's bounds is logged and skipped; the rest of
                            // the slice is still processed.
                            DebugLog.dumpDebugData("NativeSearch",
                                    "Failed to mark matched term for haystackType=" + haystackType,
                                    tCharacter,
                                    "queryStr=" + queryStr,
                                    "matchedTerm=" + sl.alias,
                                    "matchByte=" + matchBytes[lc]
                            );
                        }
                    }

                    sl.score = scores[i];

                    resultsLocal.add(sl);
                }

                i++;
            }

        } catch (final Throwable t) {
            // Failure is swallowed; the caller gets whatever results were added before it.
            DebugLog.dumpDebugData("NativeSearch",
                    "Failed to filter haystackType=" + haystackType,
                    t,
                    "queryStr=" + queryStr,
                    "matchCount=" + matchCount,
                    "resultsLen=" + resultsLocal.size()
            );
        }

        return resultsLocal;
    }


    public static final int HAYSTACK_PRIMARY = 100;

    private final native void setInitOpts(
            final int numCores,
            final String tagCpp,
            final boolean debuggable
    );

    private final native void setHaystack(
            final int haystackType,
            final String[] labels,
            final int textSize,
            final byte[][] matchesJava
    );

    private final native int runFilter(
            final int haystackType,
            final String queryStrJava,
            final byte[] matchedJava,
            final short[] scoresJava
    );


    /**
     * The native methods are instance methods, so the static methods reach them through this
     * single instance.
     */
    public static final NativeSearch INSTANCE = new NativeSearch();
}
