/*
 * The search screen keeps two haystacks of searchable terms, rebuilt on every onStart and
 * optionally prepared for the native search. Each text change calls runQuery, which bumps
 * queryIter and starts background tasks tagged with that number. An empty query starts
 * RecentsTask; otherwise SearchTask and SuggestTask start. OmniAdapter receives their lists and
 * keeps only those not older than what it already shows, with results first and suggestions after
 * them. A suggestion tap opens a web search built from the search-engine setting.
 */
package ninja.sesame.app.edge.omni;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.links.LinkUtils;
import app.links.SearchUtils;
import app.links.ui.ContactViewHolder;
import app.search.ui.LinkViewHolder;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.links.NativeSearch;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;
import ninja.sesame.app.edge.models.SearchedLink;

/**
 * The app's main search screen (OPEN_SEARCH, e.g. from the search-bar widget): a search box over
 * one list. An empty box shows the recent apps and shortcuts (RecentsTask); typing ranks apps and
 * shortcuts for the query (SearchTask, through the native library when the debug option
 * use_native_search is on and it loads) and fetches web suggestions (SuggestTask). Each keystroke
 * is a new query iteration; results of an older iteration than the ones shown are dropped.
 */
public class OmniActivity extends AppCompatActivity {
    private static final String TAG = "OmniActivity";

    /** Set once the native library has loaded in this process; false after it failed to. */
    private static Boolean nativeLoaded = null;

    private EditText searchInput;
    private OmniAdapter adapter;
    /**
     * Raised once per runQuery call. The tasks carry the value so the adapter can reject late
     * answers.
     */
    private int queryIter = 0;
    private boolean useNative;

    /**
     * Both haystack lists are cleared and refilled in place on each onStart. Tasks receive these
     * same list objects.
     */
    private final List<SearchedLink> appsHaystack = new ArrayList<>();
    private final List<SearchedLink> shortsHaystack = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omni);

        adapter = new OmniAdapter();
        RecyclerView list = findViewById(R.id.omni_resultsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        searchInput = findViewById(R.id.omni_searchInput);
        // Every text change, typed or set in code, starts a new query.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                runQuery(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The haystacks are reloaded before the current text is re-run, so a query on return sees
        // the links as they are now.
        loadHaystacks();
        runQuery(searchInput.getText().toString());
    }

    /** The searchable terms of the active links: app components, then other links and contacts. */
    private void loadHaystacks() {
        appsHaystack.clear();
        shortsHaystack.clear();
        SearchUtils.addSearchedLinks(LinkUtils.filterActive(LinkUtils.collectLinks(null, true, false, false)), appsHaystack);
        SearchUtils.addSearchedLinks(LinkUtils.filterActive(LinkUtils.collectLinks(null, false, true, true)), shortsHaystack);

        // Because of the short-circuit, the library is only loaded when the preference is on. It
        // defaults to true.
        useNative = PrefsUtils.getBooleanDefault("use_native_search", true) && loadNative();
        if (useNative) {
            // Both haystacks are prepared on each onStart, before runQuery in onStart starts any
            // task that might search them.
            NativeSearch.prepareHaystack(NativeSearch.HAYSTACK_PRIMARY, appsHaystack);
            NativeSearch.prepareHaystack(200, shortsHaystack);
        }
    }

    /**
     * Synchronized, so the library load is attempted at most once per process. After one failure
     * it is never retried, and the Java search is used.
     */
    private static synchronized boolean loadNative() {
        if (nativeLoaded == null) {
            try {
                NativeSearch.loadNativeLibrary();
                nativeLoaded = true;
            } catch (Throwable t) {
                // Without the library the Java search does the work.
                DebugLog.logStackTrace(TAG, t);
                nativeLoaded = false;
            }
        }
        return nativeLoaded;
    }

    private void runQuery(String query) {
        // Typing "a" then "ab" gives iterations 1 and 2. Anything tagged 1 that arrives after 2's
        // results is dropped by the adapter.
        final int iter = ++queryIter;
        // A blank or whitespace-only query counts as empty.
        if (TextUtils.isEmpty(query) || query.trim().isEmpty()) {
            // An empty list tagged with this iteration clears the suggestions and blocks older
            // suggestion answers.
            adapter.updateSuggestions(iter, new ArrayList<String>());
            new OmniAsyncs.RecentsTask(adapter, iter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        // The search gets the raw query, while suggestions get it trimmed.
        new OmniAsyncs.SearchTask(adapter, iter, appsHaystack, shortsHaystack, query, useNative)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new OmniAsyncs.SuggestTask(adapter, iter, query.trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The ranked apps, then the shortcuts, then the web suggestions. A tap on a result opens it
     * (LinkViewHolder, ContactViewHolder); a tap on a suggestion searches the web for it with the
     * search engine chosen in the settings.
     */
    public static class OmniAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starting at -1 lets the first iteration, 1, through.
         */
        private int resultsIter = -1;
        private int suggestionsIter = -1;
        private final List<ScoredLink> results = new ArrayList<>();
        private final List<String> suggestions = new ArrayList<>();

        public void updateResults(int queryIter, List<? extends ScoredLink> apps, List<? extends ScoredLink> shortcuts) {
            // An equal iteration is accepted, so a second answer for the same query replaces the
            // first.
            if (queryIter < resultsIter) return;
            resultsIter = queryIter;
            results.clear();
            results.addAll(apps);
            results.addAll(shortcuts);
            // A newer query's results make older suggestions stale.
            if (suggestionsIter < queryIter) suggestions.clear();
            notifyDataSetChanged();
        }

        public void updateSuggestions(int queryIter, List<String> newSuggestions) {
            // Suggestions are also refused when they are older than the results shown. For
            // example, results for 5 are shown and suggestions for 4 arrive, so they are dropped.
            if (queryIter < suggestionsIter || queryIter < resultsIter) return;
            suggestionsIter = queryIter;
            suggestions.clear();
            suggestions.addAll(newSuggestions);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return results.size() + suggestions.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is a layout id. onCreateViewHolder inflates it directly and picks the
            // holder from it.
            if (position >= results.size()) return R.layout.li_omni_suggestion;
            return results.get(position).link.getType() == Link.Type.CONTACT ? R.layout.li_contact : R.layout.li_app_links_container;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.li_contact) return new ContactViewHolder(v);
            if (viewType == R.layout.li_app_links_container) return new LinkViewHolder(v);
            return new SuggestionHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Positions past the results index into the suggestions, offset by the number of
            // results.
            if (position >= results.size()) {
                ((SuggestionHolder) holder).bind(suggestions.get(position - results.size()));
                return;
            }
            ScoredLink item = results.get(position);
            // Only SearchedLink items get a highlighted alias. Others, such as recents, show the
            // plain label.
            CharSequence label = item instanceof SearchedLink ? LinkUtils.highlightAlias((SearchedLink) item) : item.link.getDisplayLabel();
            if (holder instanceof ContactViewHolder) ((ContactViewHolder) holder).bind(item, label);
            else ((LinkViewHolder) holder).bindLink(item, label);
        }
    }

    private static class SuggestionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView text;

        SuggestionHolder(View v) {
            super(v);
            text = (TextView) v;
            v.setOnClickListener(this);
        }

        void bind(String suggestion) {
            text.setText(suggestion);
        }

        @Override
        public void onClick(View v) {
            // Every "%s" in the engine template is replaced with the encoded text. For example, "a
            // b" becomes "a%20b" in the default Google URL.
            String engine = PrefsUtils.getStringDefault("quick_search_search_engine", "https://www.google.com/search?q=%s");
            String url = engine.replace("%s", Uri.encode(text.getText().toString()));
            try {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    }
}
