/*
 * Lets the user search Spotify from the add-row's text field and add a tapped result as a Link
 * under the Spotify app's entry. Typing runs the adapter's filter, which calls addLinkFromText to
 * start one API request per distinct trimmed query. The request's response goes to searchCallback,
 * which refills the shared results list and refreshes the adapter's dropdown. Tapping a row calls
 * addLink, which stores or updates the deep link, broadcasts the change, then empties and
 * unfocuses the field. The field losing focus, or being emptied, resets results and lastQuery so
 * that the same query can be sent again later.
 */
package ninja.sesame.app.edge.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.links.LinkActions;
import ninja.sesame.app.edge.apps.spotify.SpotifyController;
import app.background.HttpUtils;
import app.text.TypeLabels;
import app.util.StringUtils;
import app.util.SystemUtils;
import app.util.TypefaceUtils;
import app.util.ViewUtils;
import app.ui.AddLinkHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

/**
 * Provides a Spotify search box; tapping a result adds it as a Link.
 */
public class LinksSpotifySearchFragment extends LinksConfigFragment {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // State data.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /** Search results. Cleared when the field loses focus or its text is emptied. */
    private final List<SpotifyController.SearchResult> results = new ArrayList<>();

    /** Query text of the last search request. */
    private String lastQuery;

    /** Custom binding for this screen. */
    private AddLinkHolder binding;

    /** Used to render entries of {@code results}. */
    private SearchResultAdapter adapter;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Functionality - Private.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Adjust the list-scroll as necessary.
     */
    private void onFocusChanged(View v, boolean focused) {
        // On focus, bring the add-row to the top of the list. On losing focus, drop the results
        // and lastQuery, so the next query is not matched against a stale one.
        if(focused) {
            // Scroll list as necessary to properly align the top of the add-row.
            int scrollY = (int) binding.itemView.getY();
            // getY is the row's offset from the top of its parent, so scrolling by that distance
            // puts the row at the top. A row already at or above the top (0 or less) is left
            // alone.
            if(scrollY > 0) {
                recyclerView.smoothScrollBy(0, scrollY);
            }
        }
        else {
            // Resetting lastQuery matters because addLinkFromText skips any query equal to it.
            // Without this, retyping the previous text after refocusing would never search again.
            results.clear();
            lastQuery = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Functionality - Protected.
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean addLinkFromText(Link meta, CharSequence text) {
        // Empty text starts no request and reports false.
        if(TextUtils.isEmpty(text)) return false;

        // Queries are compared after trimming, so typing "abba " right after "abba" trims to the
        // same value and returns true without a second request.
        String search = StringUtils.nullToEmpty(text).trim();
        if(Objects.equals(lastQuery, search)) {
            return true;
        }

        //------------------------------------------------------------------------------------------
        // Trigger search.
        //------------------------------------------------------------------------------------------
        String requestUrl = SpotifyController.buildRequestUrl(
                "https://api.spotify.com/v1/search",
                "q", search,
                "type", "album,artist,playlist,track,show,episode",
                "limit", "1");

        // The response is delivered to searchCallback, not returned here. In the Spotify search
        // API the limit applies to each requested type, so one response holds at most one result
        // for each of the six types.
        new SpotifyController.ApiRequest(searchCallback).execute(requestUrl);
        // lastQuery is recorded as soon as the request starts, so repeated filter passes for the
        // same text do not queue duplicate requests while the first is still pending.
        lastQuery = search;
        return true;
    }

    @Override
    protected void setupAddRow(AddLinkHolder binding) {
        super.setupAddRow(binding);
    }

    @Override
    protected void styleAddRow(AddLinkHolder binding) {
        super.styleAddRow(binding);
        // Kept so onFocusChanged can read the row's position and addLink can clear the field.
        // addLink checks it for null before using it.
        this.binding = binding;

        //------------------------------------------------------------------------------------------
        // Style text-field and set adapter.
        //------------------------------------------------------------------------------------------
        // No need to call `addTextChangedListener(...)`, since the adapter filter will get checked.
        AutoCompleteTextView field = (AutoCompleteTextView) this.binding.inputView;
        // The dropdown itself is transparent; getView paints the list's parent with the action-bar
        // colour instead.
        field.setDropDownBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The adapter's filter is what triggers searches as the text changes, so no separate text
        // watcher is needed.
        field.setAdapter(adapter);
        field.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));

        //------------------------------------------------------------------------------------------
        // Hide side button.
        //------------------------------------------------------------------------------------------
        this.binding.addButton.setVisibility(View.GONE);

        //------------------------------------------------------------------------------------------
        // Rename "Clear" button.
        //------------------------------------------------------------------------------------------
        this.binding.clearButton.setText(R.string.settings_linksConfigSpotify_clearButton);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both settings are made before super.onCreateView runs. Clear-after-add is off because
        // addLink empties the field itself.
        setAddLayoutRes(R.layout.settings_item_linksconfig_add_spotifysearch);
        setClearAfterAdd(false);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the base class yields no view, no adapter is created and null is passed on.
        if(view == null) return null;

        // Result adapter.
        adapter = new SearchResultAdapter();

        return view;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Nested.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class SearchResultAdapter extends BaseAdapter implements Filterable {
        /**
         * Filter runs performFiltering on a worker thread and publishResults on the UI thread. The
         * filter only starts requests and reports the current list; new items arrive later through
         * searchCallback.
         */
        private final Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Empty text forgets the last query, so typing it again sends a fresh request.
                if(TextUtils.isEmpty(text)) {
                    lastQuery = null;
                }
                else if(appMeta != null) {
                    // Trigger a request (will populate the list asynchronously).
                    addLinkFromText(appMeta, StringUtils.nullToEmpty(text));
                }

                // The reported count and values are the list as it stands before the new response
                // arrives, because the request is asynchronous.
                FilterResults filterResults = new FilterResults();
                filterResults.count = results.size();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults filterResults) {
                // Empty text empties the list before notifying, so the dropdown shows no stale
                // rows.
                if(TextUtils.isEmpty(text)) {
                    results.clear();
                }
                notifyDataSetChanged();
            }
        };

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Functionality - Private.
        ///////////////////////////////////////////////////////////////////////////////////////////
        private void addLink(String resultName, String resultType, String resultId, String iconUri, View view) {
            // The result name is passed twice, and the content URI serves as the deep link's id
            // source.
            Link link = SpotifyController.createDeepLink(resultType, true, resultName, resultId, resultName, iconUri);
            // Everything is stored only when the Spotify app's entry exists. Otherwise nothing is
            // added or announced, but the keyboard is still hidden and the field reset.
            Link.AppMeta appMeta = (Link.AppMeta) App.syncManager.get("com.spotify.music");
            if(appMeta != null) {
                // A result added before (same id) has its stored copy updated and opened. A new
                // one is recorded, added to the app's children and stored.
                Link.DeepLink deepLink = (Link.DeepLink) App.syncManager.get(link.getId());
                if(deepLink != null) {
                    deepLink.updateData(link);
                    LinkActions.recordOpen(deepLink);
                }
                else {
                    LinkActions.recordOpen(link);

                    // Add to AppMeta's set of children.
                    appMeta.childIds.add(link.getId());
                    App.syncManager.put(link);
                }

                //----------------------------------------------------------------------------------
                // Notify components about stored data changed.
                //----------------------------------------------------------------------------------
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                        .putExtra("ninja.sesame.app.extra.DATA", "LinksConfig.Spotify.addFromSearch")
                );

                // The first broadcast reports changed link data; this one asks for the data to be
                // persisted.
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                        .putExtra("ninja.sesame.app.extra.DATA", "LinksConfig.Spotify")
                );

                // Confirm/inform the user that the add succeeded.
                Toast.makeText(
                        getContext(),
                        LinksSpotifySearchFragment.this.getString(R.string.settings_linksConfig_addToast, resultName),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            //--------------------------------------------------------------------------------------
            // Clear focus / hide keyboard (for the addRow's field).
            //--------------------------------------------------------------------------------------
            if(binding != null) {
                // Hiding the keyboard uses the field's window token, so it must run while the
                // field is still attached.
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(binding.inputView.getWindowToken(), 0);

                binding.inputView.setText("");
                // Clearing focus fires onFocusChanged(false), which also empties results and
                // resets lastQuery.
                binding.inputView.clearFocus();
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // ListAdapter implementation.
        ///////////////////////////////////////////////////////////////////////////////////////////
        @Override  public int getCount() { return results.size(); }

        @Override  public Filter getFilter() { return filter; }

        @Override  public Object getItem(int position) { return results.get(position); }

        /**
         * The id is just the position, since results carry no stable id here.
         */
        @Override  public long getItemId(int position) {  return position;  }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //--------------------------------------------------------------------------------------
            // Get result.
            //--------------------------------------------------------------------------------------
            SpotifyController.SearchResult result = results.get(position);

            //--------------------------------------------------------------------------------------
            // Get data - Variable.
            //--------------------------------------------------------------------------------------
            String resultType = result.getType();
            String resultName = result.getName();
            // The content URI acts as the result's id when the link is built in addLink.
            String resultId = result.getContentUri();
            String iconUri = result.getIconUrl();

            //--------------------------------------------------------------------------------------
            // Style - List container.
            //--------------------------------------------------------------------------------------
            ViewUtils.styleContainer(parent, Math.round(SystemUtils.dpToPx(8f)));

            //--------------------------------------------------------------------------------------
            // Get row.
            //--------------------------------------------------------------------------------------
            View row = convertView;
            // A recycled row is reused, and every field below is rebound, including the click
            // listener, so no data from its old position remains.
            if(row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.dialog_settings_li_spotify_result, parent, false);
            }

            //--------------------------------------------------------------------------------------
            // Get nested views.
            //--------------------------------------------------------------------------------------
            ImageView imgIcon = row.findViewById(R.id.imgIcon);
            TextView txtName = row.findViewById(R.id.txtName);

            //--------------------------------------------------------------------------------------
            // Display data.
            //--------------------------------------------------------------------------------------
            Uri uri = TextUtils.isEmpty(iconUri)
                    ? null
                    : Uri.parse(iconUri);
            // An empty icon URL becomes a null Uri, which makes Picasso skip the request instead
            // of loading anything.
            Picasso.get().load(uri).into(imgIcon);

            // The name comes from the server, so it is escaped before being parsed as HTML.
            String text = TypeLabels.label(resultType) + ": <b>" + TextUtils.htmlEncode(resultName) + "</b>";
            // For example, a name "A & B" becomes "A &amp; B" in the markup and displays as a bold
            // "A & B".
            txtName.setText(Html.fromHtml(text));

            //--------------------------------------------------------------------------------------
            // Behaviors.
            //--------------------------------------------------------------------------------------
            row.setOnClickListener(v -> addLink(resultName, resultType, resultId, iconUri, v));

            //--------------------------------------------------------------------------------------
            // Style.
            //--------------------------------------------------------------------------------------
            TypefaceUtils.applyTypeface(row, AppResources.lightFont);
            // The dropdown's parent is repainted on each bind, because the dropdown background was
            // made transparent in styleAddRow.
            parent.setBackgroundResource(R.color.settings_actionBar);

            return row;
        }
    }

    /**
     * Receives each search response in result and replaces the shared results list. A failure or
     * an empty reply leaves the current list untouched.
     */
    private final HttpUtils.ResultCallback searchCallback = new HttpUtils.ResultCallback() {
        @Override
        public void run() {
            try {
                //----------------------------------------------------------------------------------
                // "No response" case.
                //----------------------------------------------------------------------------------
                if (TextUtils.isEmpty(result)) {
                    // lastQuery may already belong to a newer query if several requests overlap.
                    DebugLog.logError(
                            "LinksConfig.Spotify",
                            "LinkConfig.Spotify: Failed to receive server response from " +
                                    "Spotify search for '%s'", lastQuery);

                    Toast.makeText(
                            App.context,
                            R.string.settings_linksConfigSpotify_noResultsToast,
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                //----------------------------------------------------------------------------------
                // Parse results.
                //----------------------------------------------------------------------------------
                ArrayList<SpotifyController.SearchResult> parsedResults;
                // Parsing may throw; the catch below reports that with its own toast.
                parsedResults = SpotifyController.parseSearchResults(result);

                //----------------------------------------------------------------------------------
                // "No results and nothing existing" scenario.
                //----------------------------------------------------------------------------------
                if(parsedResults.size() == 0) {
                    // With no new results, the previous list stays as it is. The "no results"
                    // toast only appears when nothing is being shown.
                    if(results.isEmpty()) {
                        Toast.makeText(
                                App.context,
                                R.string.settings_linksConfigSpotify_noResultsToast,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    return;
                }

                //----------------------------------------------------------------------------------
                // Update results list.
                //----------------------------------------------------------------------------------
                results.clear();
                results.addAll(parsedResults);
                // The adapter is refreshed directly here because the filter has already reported
                // its older count.
                adapter.notifyDataSetChanged();
            }
            catch(Throwable err) {
                // Any error during parsing or updating is logged and shown as a toast, and the
                // list is left as it was.
                DebugLog.logStackTrace("LinksConfig.Spotify", err);
                Toast.makeText(
                        App.context,
                        R.string.settings_linksConfigSpotify_parseErrorToast,
                        Toast.LENGTH_SHORT)
                        .show();
            }

        }
    };
}
