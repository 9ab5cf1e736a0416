/*
 * Supplies a RecyclerView with links whose text matches a typed query, reloading the full link set
 * only when needed. Attaching the adapter loads every active link and registers an observer on the
 * adapter's own change notifications. Each notification refilters that loaded list into
 * visibleLinks, which drives the item count, view types and binding. Query updates arrive through
 * setQuery, which skips the reload, while any other notifyDataSetChanged call reloads the links
 * first.
 */
package app.search.ui;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.links.LinkUtils;
import app.links.SearchUtils;
import app.links.ui.ContactViewHolder;
import app.core.DebugLog;
import app.core.PackageNames;
import app.core.RuntimeFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;

// Implements a Recycler list view adapter for links matching the search query.
// Self-contained such that data retrieval is not required to be done by other classes.
////////////////////////////////////////////////////////////////////////////////////////////////////
public class SearchedLinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private char[] queryChars;
    private int queryLength;
    /**
     * Starts true and is set back to true after each change notification, so only the notification
     * fired by setQuery skips the reload.
     */
    private boolean needsReload = true;

    private final ArrayList<SearchedLink> allLinks = new ArrayList<>();
    private final ArrayList<SearchedLink> visibleLinks = new ArrayList<>();
    /**
     * Registered on this adapter itself, so every notifyDataSetChanged call recomputes
     * visibleLinks from the current query.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (needsReload) loadLinks();
            filterLinks();
            needsReload = true;
        }
    };

    /** Loads links into the list that queries are matched against. */
    private void loadLinks() {
        allLinks.clear();

        System.nanoTime();

        // Collected links are narrowed to active ones before being wrapped as searchable entries
        // in allLinks.
        List<Link> userLinks = LinkUtils.collectLinks(null, true, true, true);
        userLinks = LinkUtils.filterActive(userLinks);

        final String contactsPackage = PackageNames.contactsPackage;
        // When the contacts package has both dynamic shortcuts and other links, its dynamic
        // shortcuts are dropped from the searchable set.
        if (LinkUtils.hasDynamicShortcutAndOther(userLinks, contactsPackage)) {
            userLinks = LinkUtils.withoutDynamicShortcuts(userLinks, contactsPackage);
        }

        SearchUtils.addSearchedLinks(userLinks, allLinks);

        System.nanoTime();
    }

    /** Filters all links into visible links based on current query. */
    private void filterLinks() {
        visibleLinks.clear();
        // A zero or negative length leaves visibleLinks empty, so the list shows no rows.
        if (queryLength <= 0) return;

        // Build the query string from the typed characters.
        final String query = String.valueOf(queryChars, 0, queryLength);

        System.nanoTime();
        // For example, length 2 with a buffer starting "ma" searches for "ma", copies matching
        // entries from allLinks into visibleLinks, and then sorts them with searchedOrder.
        SearchUtils.filterLinks(query, allLinks, visibleLinks);
        System.nanoTime();

        System.nanoTime();
        Collections.sort(visibleLinks, LinkUtils.searchedOrder);
        System.nanoTime();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	public SearchedLinksAdapter() {}

    public void setQuery(final char[] chars, final int length) {
        // Keeps the caller's array reference instead of copying it, and only the first length
        // chars are read when filtering.
        queryChars = chars;
        queryLength = length;
        // Clearing the flag makes the notification below refilter the already loaded links without
        // collecting them again.
        needsReload = false;
        notifyDataSetChanged();
    }

	@Override
	public int getItemCount() {
		return visibleLinks.size();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public int getItemViewType(final int position) {
		// The returned layout resource id doubles as the view type, which onCreateViewHolder
		// inflates directly.
		final SearchedLink item = visibleLinks.get(position);
		if (item.link.getType() == Link.Type.CONTACT) {
			return R.layout.li_contact;
		} else {
			return R.layout.li_app_links_container;
		}
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAttachedToRecyclerView(final RecyclerView rv) {
        // Any failure here, including a layout manager that is not a LinearLayoutManager, is
        // logged, and a failure before registration leaves the observer unregistered.
        try {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            // Reverse layout places position 0, the first match in sorted order, at the bottom of
            // the list.
            layoutManager.setReverseLayout(true);

            loadLinks();
            registerAdapterDataObserver(dataObserver);
        } catch (Throwable error) {
            DebugLog.logStackTrace("SearchedLinksAdapter", error);
        }
    }

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final SearchedLink item = visibleLinks.get(position);
        final Spanned displayText = LinkUtils.highlightAlias(item);
		// Dispatches on the holder class chosen in onCreateViewHolder, so contacts and other links
		// each bind through their own holder with the same highlighted text.
		if (holder instanceof ContactViewHolder) {
			((ContactViewHolder) holder).bind(item, displayText);
		} else {
			((LinkViewHolder) holder).bindLink(item, displayText);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View layout = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		if (viewType == R.layout.li_contact) {
			return new ContactViewHolder(layout);
		}
		else {
			return new LinkViewHolder(layout);
		}
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDetachedFromRecyclerView(final RecyclerView rv) {
        try {
            // Removing the self-observer stops notifications after detaching from reloading or
            // refiltering, and the shared boolean cache is cleared as well.
            unregisterAdapterDataObserver(dataObserver);
            RuntimeFlags.booleanCache.clear();
        } catch (Throwable error) {
            DebugLog.logStackTrace("SearchedLinksAdapter", error);
        }
    }
}
