package app.search.ui;

import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.links.BitmapUtils;
import app.links.LinkActions;
import app.links.LinkUtils;
import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.core.RuntimeFlags;
import app.util.TypefaceUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.QuickSearchActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;
import ninja.sesame.app.edge.overlay.OverlayService;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class LinkViewHolder extends RecyclerView.ViewHolder {
    private ViewGroup header;
    private ImageView icon;
    private ImageView iconDecor;
    private TextView label;

    private TypedValue borderlessBackground = new TypedValue();

    ////////////////////////////////////////////////////////////////////////////////////////////////
	public LinkViewHolder(final View view) {
		super(view);

        // Save theme attrs that will be applied to parts of the list item.
        TypedValue connectedBackground = new TypedValue();
        // With references followed, resourceId holds the drawable's id, which is what
        // setBackgroundResource needs.
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, connectedBackground, true);
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, borderlessBackground, true);

        header = (LinearLayout) view.findViewById(R.id.li_header);
        header.setBackgroundResource(connectedBackground.resourceId);

        icon = (ImageView) header.findViewById(R.id.li_icon);
        // Child backgrounds are cleared so only the header shows a selectable background. The icon
        // gets one only when bound to a template link.
        icon.setBackgroundResource(0);

        iconDecor = (ImageView) header.findViewById(R.id.li_iconDecor);
        iconDecor.setBackgroundResource(0);

        label = (TextView) header.findViewById(R.id.li_displayLabel);
        label.setBackgroundResource(0);

        // Hide the additional links container.
        view.findViewById(R.id.li_additionalLinksContainer).setVisibility(View.GONE);

        // Hide the expand arrow.
        view.findViewById(R.id.li_expandArrowClickArea).setVisibility(View.GONE);

        // Click listener on the whole header launches the attached link.
        header.setOnClickListener(clickListener);

        TypefaceUtils.applyTypeface(view, AppResources.lightFont);
    }

    /**
     * Holders are recycled, so both branches below set every piece of icon state: tag, decoration,
     * click, long click and background.
     */
    public void bindLink(final ScoredLink searchedLink, final CharSequence displayText) {
        final Link link = searchedLink.link;

        // Apply icon.
        Uri iconUri = link.getIconUri();

        // For deep links, get icon from parent if there is one; else fall back to link icon.
        if (iconUri == null && link.isDeepLink()) {
            // A deep link with no parent id, or an unknown parent, ends up with a null icon URI
            // here.
            Link parent = App.syncManager.get(((Link.DeepLink) link).parentId);
            iconUri = parent != null ? parent.getIconUri() : null;
        } else {
            iconUri = link.getIconUri();
        }

        Picasso.get().load(BitmapUtils.normalizeUri(iconUri)).into(icon);

        // Apply label.
        label.setText(displayText);

        // Tag the header with the link it launches.
        header.setTag(link);

        // The icon gets its own actions only if the link (or its parent) has a quick search template.
        String linkId = link.isDeepLink() ? ((Link.DeepLink) link).parentId : link.getId();
        // For deep links the lookup uses the parent's id, so a deep link with a null parent id is
        // never a template.
        final boolean isTemplate = linkId != null && AppResources.quickSearchTemplates.containsKey(linkId);

        if (isTemplate) {
            // Show the icon decoration and make the icon clickable.
            iconDecor.setVisibility(View.VISIBLE);
            icon.setTag(link);
            icon.setOnClickListener(clickListener);
            icon.setBackgroundResource(borderlessBackground.resourceId);

            // Long click provides Quick Search triggering.
            longClickListener.setData(LinkUtils.linkKey(link));
            icon.setOnLongClickListener(longClickListener);
        } else {
            // Hide the icon decoration and disable the icon's actions.
            iconDecor.setVisibility(View.INVISIBLE);

            icon.setTag(null);
            // This undoes the clickability left by an earlier template bind. The old listener
            // stays attached, but the null tag means a stray click only logs.
            icon.setClickable(false);
            icon.setBackgroundResource(0);

            // Setting a long-click listener made the icon long-clickable, so that is undone here
            // as well.
            icon.setLongClickable(false);
            longClickListener.setData(null);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            // The header and the icon share this listener, which launches whatever Link the
            // clicked view carries as its tag.
            if (tag == null || !(tag instanceof Link)) {
                DebugLog.logError("SearchedLinkVH", "link not found in view tag; could not launch a searched link for '%s'", label.getText());
                return;
            }

            // Record the time of click.
            final long clickTime = System.currentTimeMillis();

            // Launch the attached link.
            Link linkToLaunch = (Link) tag;
            // The time is taken before launching, so the parent's lastUsed reflects the click
            // rather than the end of the launch.
            linkToLaunch.launchLink();
            LinkActions.recordOpen(linkToLaunch);
            LinkActions.recordSearch(linkToLaunch);

            // If we launched a deep link, record the launch time on the parent link as well.
            if (linkToLaunch.isDeepLink()) {
                String parentId = ((Link.DeepLink) linkToLaunch).parentId;
                if (parentId != null) {
                    Link parent = App.syncManager.get(parentId);
                    if (parent != null) parent.lastUsed = clickTime;
                }
            }
        }
    };

    /**
     * Each holder has one long-click listener, and setData replaces its key on every bind.
     */
    private LinkLongClickListener longClickListener = new LinkLongClickListener();
    private class LinkLongClickListener implements View.OnLongClickListener {
        private String data;

        public void setData(final String value) {
            data = value;
        }

        @Override
        public boolean onLongClick(View v) {
            RuntimeFlags.trackingEnabled = false;
            RuntimeFlags.debugMode = false;
            final Intent searchIntent = new Intent(v.getContext(), QuickSearchActivity.class);
            // The activity is started from the application context, which has no task of its own,
            // so NEW_TASK is required.
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            searchIntent.putExtra("ninja.sesame.app.extra.DATA", data);
            App.context.startActivity(searchIntent);
            App.context.startService(OverlayService.startIntent());
            // Returning true consumes the long press, so the icon's click listener does not also
            // fire.
            return true;
        }
    }
}
