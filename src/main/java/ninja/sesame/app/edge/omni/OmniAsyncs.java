/*
 * Runs the omni screen's three background jobs as AsyncTasks: listing recent apps and shortcuts,
 * searching both for a query, and fetching query suggestions. Each task fills its own result lists
 * in doInBackground on a worker thread. In onPostExecute on the main thread, it hands those lists
 * to the OmniAdapter together with the queryIter it was built with. AsyncTask runs these two steps
 * in that order, so the lists are complete before the adapter sees them. Recents and search
 * failures are caught and logged, leaving empty or partly filled lists rather than a crash. The
 * gatherer's methods can also be called directly through static getters, outside any task.
 */
package ninja.sesame.app.edge.omni;

import android.os.AsyncTask;

import app.core.DebugLog;
import app.links.LinkUtils;
import app.links.SearchUtils;
import kotlin.text.StringsKt;
import app.util.StringUtils;

import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ninja.sesame.app.edge.links.NativeSearch;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;
import ninja.sesame.app.edge.models.SearchedLink;

public final class OmniAsyncs {
    private OmniAsyncs() {}

    /**
     * These are compile-time constants, so when they are false the logging blocks they guard are
     * left out of the build.
     */
    private static final boolean VERBOSE_LOGGING = false;
    private static final boolean TRACE_LOGGING = VERBOSE_LOGGING && false;

    /**
     * An AsyncTask that gathers recently used apps and shortcuts.
     */
    public static final class RecentsTask extends AsyncTask<Void, Void, Void> {
        /**
         * queryIter is not used here except to pass it back, unchanged, to the adapter with the
         * results.
         */
        private final OmniActivity.OmniAdapter adapter;
        private final int queryIter;

        /**
         * Both lists are filled on the worker thread and read in onPostExecute. AsyncTask runs
         * those steps in order, so no locking is needed.
         */
        private final ArrayList<ScoredLink> appResults = new ArrayList<>();
        private final ArrayList<ScoredLink> shortcutResults = new ArrayList<>();

        public RecentsTask(OmniActivity.OmniAdapter omniAdapter, int queryIter) {
            adapter = omniAdapter;
            this.queryIter = queryIter;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Each gather method catches its own errors and returns an empty list, so a
                // failure in apps does not stop shortcuts from being gathered.
                appResults.addAll(gatherer.gatherRecentApps());
                shortcutResults.addAll(gatherer.gatherRecentShortcuts());
            } catch (Throwable t) {
                DebugLog.logStackTrace("OmniAsyncs.GetRecents", t);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void _void) {
            if (VERBOSE_LOGGING) {
                DebugLog.logTagged("OmniAsyncs.GetRecents", "updating adapter data: queryIter=" + queryIter + ", apps.len=" + appResults.size() + ", shorts.len=" + shortcutResults.size());
            }
            // This is called even after an error, so the adapter always gets both lists, possibly
            // empty.
            adapter.updateResults(queryIter, appResults, shortcutResults);
        }

        /**
         * These give callers the same lists synchronously, on whatever thread they call from,
         * using the shared gatherer.
         */
        public static List<ScoredLink> getRecentApps() {
            return gatherer.gatherRecentApps();
        }

        public static List<ScoredLink> getRecentShortcuts() {
            return gatherer.gatherRecentShortcuts();
        }

        /**
         * This is the only RecentsGatherer, since its constructor is private. It holds no state,
         * and each call builds fresh lists.
         */
        public static final RecentsGatherer gatherer = new RecentsGatherer();

        public static final class RecentsGatherer {
            private RecentsGatherer() {}

            /**
             * Collects active app links, scores each against one shared timestamp, sorts them with
             * recencyOrder and drops the app's own entry. Unlike shortcuts, the result is not
             * capped. On any Throwable it logs and returns a new empty list, never null.
             */
            public final List<ScoredLink> gatherRecentApps() {
                try {
                    List<ScoredLink> apps = new ArrayList<>();

                    if (VERBOSE_LOGGING) {
                        DebugLog.logTagged("OmniAsyncs.GetRecents", "starting recent app link gathering");
                    }
                    List<Link> activeApps = LinkUtils.filterActive(LinkUtils.collectLinks(null, true, false, false));
                    if (VERBOSE_LOGGING) {
                        DebugLog.logTagged("OmniAsyncs.GetRecents", "got " + activeApps.size() + " cmp links");
                    }

                    apps.clear();
                    // One timestamp serves the whole pass, so every link is scored against the
                    // same moment and the scores stay comparable.
                    long queryNow = System.currentTimeMillis();
                    for (Link link : activeApps) {
                        apps.add(new ScoredLink(link, LinkUtils.frequencyScore(link, queryNow)));
                    }

                    // The sort runs before the self-removal. Iterator.remove keeps the remaining
                    // order, so removing an entry never needs a re-sort.
                    Collections.sort(apps, LinkUtils.recencyOrder);

                    // The last thing we want is our own presence taking one of the top results.
                    for(Iterator<ScoredLink> it = apps.iterator(); it.hasNext(); ) {
                        ScoredLink scoredLink = it.next();
                        // Entries with no link or no app metadata are kept. Only an entry whose
                        // metadata id equals the app's own package name is dropped, and it is
                        // removed through the iterator so the loop does not throw
                        // ConcurrentModificationException.
                        if(scoredLink.link == null) continue;
                        Link appMeta = LinkUtils.appMetaOf(scoredLink.link);
                        if(appMeta == null) continue;
                        if(Objects.equals(appMeta.getId(), "ninja.sesame.app.edge")) {
                            it.remove();
                        }
                    }

                    if (TRACE_LOGGING) {
                        DebugLog.logTagged("OmniAsyncs.GetRecents", "ranked " + apps.size() + " apps");
                        for (int i = 0, len = apps.size(); i < len; ++i) {
                            Link link = apps.get(i).link;

                            String label = link.getDisplayLabel();
                            long ms = link.lastUsed;
                            DebugLog.logTagged("OmniAsyncs.GetRecents",
                                    "    [" + i + "] '" + label + "': lastUsed=" + ms + " (" + StringUtils.formatDate(ms) + ")");
                        }
                    }

                    if (VERBOSE_LOGGING) {
                        DebugLog.logTagged("OmniAsyncs.GetRecents", "finished scoring " + apps.size() + " cmp links");
                    }

                    return apps;
                } catch(Throwable t) {
                    DebugLog.logStackTrace("OmniAsyncs.GetRecents", t);
                    return new ArrayList<>();
                }
            }

            /**
             * Follows the same pipeline as gatherRecentApps but with a different collectLinks flag
             * set. There is no self-removal, and the sorted list is cut to its first 25 entries.
             * Errors likewise give a new empty list.
             */
            public final List<ScoredLink> gatherRecentShortcuts() {
                try {
                    List<ScoredLink> shortcuts = new ArrayList<>();

                    if (VERBOSE_LOGGING) {
                        DebugLog.logTagged("OmniAsyncs.GetRecents", "starting recent shortcut link gathering");
                    }
                    List<Link> activeShortcuts = LinkUtils.filterActive(LinkUtils.collectLinks(null, false, true, true));
                    if (VERBOSE_LOGGING) {
                        DebugLog.logTagged("OmniAsyncs.GetRecents", "got " + activeShortcuts.size() + " shortcut links");
                    }

                    shortcuts.clear();
                    long queryNow = System.currentTimeMillis();
                    for (Link link : activeShortcuts) {
                        shortcuts.add(new ScoredLink(link, LinkUtils.frequencyScore(link, queryNow)));
                    }

                    Collections.sort(shortcuts, LinkUtils.recencyOrder);
                    // subList returns a view backed by the sorted list, not a new list. For
                    // example, 40 shortcuts give entries 0 to 24, while 10 shortcuts are all kept
                    // because Math.min picks 10.
                    shortcuts = shortcuts.subList(0, Math.min(shortcuts.size(), 25));

                    if (TRACE_LOGGING) {
                        DebugLog.logTagged("OmniAsyncs.GetRecents", "ranked " + shortcuts.size() + " shortcuts");
                        for (int i = 0, len = shortcuts.size(); i < len; ++i) {
                            Link link = shortcuts.get(i).link;

                            String label = link.getDisplayLabel();
                            long ms = link.lastUsed;
                            DebugLog.logTagged("OmniAsyncs.GetRecents",
                                    "    [" + i + "] '" + label + "': lastUsed=" + ms + " (" + StringUtils.formatDate(ms) + ")");
                        }
                    }

                    if (VERBOSE_LOGGING) {
                        DebugLog.logTagged("OmniAsyncs.GetRecents", "finished scoring " + shortcuts.size() + " shortcut links");
                    }

                    return shortcuts;
                } catch(Throwable t) {
                    DebugLog.logStackTrace("OmniAsyncs.GetRecents", t);
                    return new ArrayList<>();
                }
            }
        }
    }

    /**
     * An AsyncTask that searches apps and shortcuts for a query term and ranks the results.
     */
    public static final class SearchTask extends AsyncTask<Void, Void, Void> {
        private final OmniActivity.OmniAdapter adapter;

        private final int queryIter;
        private String queryTerm;
        private final boolean useNativePref;

        /**
         * These lists are searched only on the fallback path. When native search is used, they are
         * read only for their sizes in the log lines.
         */
        private final List<SearchedLink> appsHaystack;
        private final List<SearchedLink> shortsHaystack;

        private final String tag = "OmniAsyncs.Search";
        private boolean verbose = VERBOSE_LOGGING;
        private boolean debug = TRACE_LOGGING;
        /**
         * This encoder is used only to test whether the query is pure ASCII. Each task has its own
         * encoder, because a CharsetEncoder is not meant to be shared across threads.
         */
        private final CharsetEncoder asciiEncoder = StandardCharsets.US_ASCII.newEncoder();

        /**
         * These fields are reassigned to capped subList views after sorting, so they are not
         * final. They start empty, so onPostExecute always has lists to hand over.
         */
        private List<SearchedLink> appResults = new ArrayList<>();
        private List<SearchedLink> shortcutResults = new ArrayList<>();

        public SearchTask(
                OmniActivity.OmniAdapter omniAdapter,
                int queryIter,
                List<? extends SearchedLink> appsHaystack,
                List<? extends SearchedLink> shortsHaystack,
                String queryTerm,
                boolean useNativePref
        ) {
            adapter = omniAdapter;
            this.queryIter = queryIter;
            // Unchecked casts from List<? extends SearchedLink> let the lists be passed where
            // List<SearchedLink> is expected. No element type check happens here.
            this.appsHaystack = (List<SearchedLink>) appsHaystack;
            this.shortsHaystack = (List<SearchedLink>) shortsHaystack;
            this.queryTerm = queryTerm;
            this.useNativePref = useNativePref;
        }

        /**
         * Normalises the query and picks native or list search. Then, for apps and afterwards for
         * shortcuts, it filters matches into a result list, adds a usage-based bump to each match
         * score, sorts with searchedOrder and keeps the top 25.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            long startTs = System.nanoTime();
            // A null query becomes empty so the blank check covers both cases. On blank input the
            // method returns at once, leaving both result lists empty for the adapter.
            queryTerm = StringUtils.nullToEmpty(queryTerm);

            if(StringsKt.isBlank(queryTerm)) {
                if (verbose) {
                    DebugLog.logTagged(tag, "empty/null query term; returning no results");
                }
                return null;
            }

            // Trimming happens after the blank check. For example, "  maps " becomes "maps", which
            // both search paths and the ASCII test then receive.
            queryTerm = StringsKt.trim(queryTerm).toString();

            if (verbose) {
                DebugLog.logTagged(tag, "Search task: appsHaystack_cache=" + appsHaystack.size() + ", shortsHaystack_cache=" + shortsHaystack.size() + ", queryTerm='" + queryTerm);
            }

            // For search ranking calculations, get a date based upon the start of execution
            long queryNow = System.currentTimeMillis();

            try {
                // Native search needs both the preference and an all-ASCII query. For example,
                // "maps" passes, while "café" fails canEncode and falls back to
                // SearchUtils.filterLinks over the haystacks.
                boolean nativeAvailable = useNativePref && asciiEncoder.canEncode(queryTerm);
                if (verbose) {
                    DebugLog.logTagged(tag, "Using native search=" + nativeAvailable + ": useNativePref=" + useNativePref + ", canEncodeAscii=" + asciiEncoder.canEncode(queryTerm));
                }

                long startApps = System.nanoTime();
                // Search and cull for apps
                appResults.clear();
                if (nativeAvailable) {
                    NativeSearch.filter(100, queryTerm, appResults);
                } else {
                    SearchUtils.filterLinks(queryTerm, appsHaystack, appResults);
                }
                if (verbose) {
                    DebugLog.logTagged(tag, "Got " + appResults.size() + " app results");
                }

                // This early sort only orders the trace lines printed in the loop below. The final
                // order comes from the sort after the scores change.
                if (debug) {
                    Collections.sort(appResults, LinkUtils.searchedOrder);
                }

                for (SearchedLink item : appResults) {
                    // The bump is added in place to the match score; for example, 0.50 plus a
                    // searchScore of 0.25 gives 0.75. It uses queryNow, so every item is ranked
                    // against the same moment.
                    float ranking = LinkUtils.searchScore(item.link, queryNow);
                    if (debug) {
                        DebugLog.logTagged(tag, "    bumping score %.4f -> %.4f for '" + item.alias + "' (" + item.link.getId() + ")", item.score, item.score + ranking);
                    }
                    item.score += ranking;
                }
                Collections.sort(appResults, LinkUtils.searchedOrder);

                // Limit their lengths
                appResults = appResults.subList(0, Math.min(appResults.size(), 25));

                long endApps = System.nanoTime();
                if (verbose) {
                    // The nanosecond difference divided by 1,000,000 gives milliseconds; for
                    // example, 2,500,000 ns logs as 2.500ms.
                    DebugLog.logTagged(tag, "Search of " + appsHaystack.size() + " apps yielded " + appResults.size() + " matches in %.3fms", (float)(endApps - startApps) / 1000000);
                }

                long startShorts = System.nanoTime();
                // Search and cull for shortcuts
                shortcutResults.clear();
                if (nativeAvailable) {
                    NativeSearch.filter(200, queryTerm, shortcutResults);
                } else {
                    SearchUtils.filterLinks(queryTerm, shortsHaystack, shortcutResults);
                }
                if (verbose) {
                    DebugLog.logTagged(tag, "Got " + shortcutResults.size() + " shortcut results");
                }

                if (debug) {
                    Collections.sort(shortcutResults, LinkUtils.searchedOrder);
                }

                for (SearchedLink item : shortcutResults) {
                    float ranking = LinkUtils.searchScore(item.link, queryNow);
                    if (debug) {
                        DebugLog.logTagged(tag, "    bumping score %.4f -> %.4f for '" + item.alias + "' (" + item.link.getId() + ")", item.score, item.score + ranking);
                    }
                    item.score += ranking;
                }
                Collections.sort(shortcutResults, LinkUtils.searchedOrder);
                shortcutResults = shortcutResults.subList(0, Math.min(shortcutResults.size(), 25));

                long endShorts = System.nanoTime();
                if (verbose) {
                    DebugLog.logTagged(tag, "Search of " + shortsHaystack.size() + " shortcuts yielded " + shortcutResults.size() + " matches in %.3fms", (float)(endShorts - startShorts) / 1000000);
                }

                long endTs = System.nanoTime();
                if (verbose) {
                    DebugLog.logTagged(tag, "Total search time: %.3fms", (float)(endTs - startTs) / 1000000);
                }
            } catch(Throwable t) {
                DebugLog.logStackTrace(tag, t);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void _void) {
            if (verbose) {
                DebugLog.logTagged(tag, "updating adapter data: queryIter=" + queryIter + ", apps.len=" + appResults.size() + ", shorts.len=" + shortcutResults.size());
            }
            adapter.updateResults(queryIter, appResults, shortcutResults);
        }
    }

    /**
     * Fetches suggestions for queryTerm, keeps at most maxSuggestions of them and passes them to
     * the adapter with queryIter.
     */
    public static final class SuggestTask extends AsyncTask<Void, Void, Boolean> {
        private final OmniActivity.OmniAdapter adapter;
        private final int queryIter;
        private final String queryTerm;

        private final String tag = "OmniAct.Suggest";
        private final int maxSuggestions = 4;
        private final List<String> suggestions = new ArrayList<>();

        public SuggestTask(OmniActivity.OmniAdapter omniAdapter, int queryIter, String queryTerm) {
            this.adapter = omniAdapter;
            this.queryIter = queryIter;
            this.queryTerm = queryTerm;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Only the first maxSuggestions entries are copied into this task's own list. For
            // example, 10 fetched give 4, and 2 fetched give 2.
            List<String> source = SearchUtils.Suggestions.fetchSuggestions(queryTerm);
            suggestions.clear();
            suggestions.addAll(source.subList(0, Math.min(source.size(), maxSuggestions)));
            // The result is always true, so deliverSuggestions passes the list on whenever this
            // method returns normally.
            return true;
        }

        /**
         * The list goes to the adapter only when success is true; a false value delivers nothing.
         */
        protected void deliverSuggestions(boolean success) {
            if (success) {
                if (VERBOSE_LOGGING) {
                    DebugLog.logTagged(tag, "updating suggestion data: queryIter=" + queryIter + ", suggestResults.len=" + suggestions.size());
                }
                adapter.updateSuggestions(queryIter, suggestions);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            deliverSuggestions(success);
        }
    }
}
