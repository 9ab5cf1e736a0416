/*
 * Shows one app's row: its icon and label, plus, when the app's default component has active deep
 * links, an expandable list of those extra links under the header. bind() gathers the component
 * and its deep links, scores them, sorts them inside a reused pool and sets the header label from
 * the first sorted entry. Expansion state is kept per app id in RuntimeFlags.booleanCache, so it
 * survives a recycled holder being rebound. Extra rows are filled one per main-thread run by
 * AdditionalLinksBuilder tasks, and each task first checks that the holder still shows the same
 * component. Clicks on the icon, the label or an extra row launch the Link in that view's tag, the
 * arrow toggles and animates the container height, and a long press on a decorated icon opens
 * quick search.
 */
package app.links.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.core.PackageNames;
import app.core.RuntimeFlags;
import app.links.BitmapUtils;
import app.links.LinkUtils;
import app.util.TypefaceUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.QuickSearchActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;
import ninja.sesame.app.edge.overlay.OverlayService;

public class AppLinkViewHolder extends RecyclerView.ViewHolder {
    /**
     * Height in pixels of one extra-link row, read once from the li_height dimension when the
     * class loads; every container height is this value times a row count.
     */
    protected static final float rowHeight = App.context.getResources().getDimension(R.dimen.li_height);

    protected Handler handler;
    protected LayoutInflater inflater;

    protected LinearLayout header;
    protected ImageView iconDecor;
    protected ImageView icon;
    protected TextView displayLabel;
    protected ImageView expandArrow;
    protected LinearLayout expandArrowClickArea;

    protected LinearLayout additionalLinksContainer;

    protected List<ScoredLink> visibleLinks;
    /**
     * Reused ScoredLink objects: bind overwrites the first N entries instead of allocating new
     * ones, and visibleLinks is a subList view of that prefix, so it changes whenever the pool is
     * rewritten.
     */
    protected List<ScoredLink> linkPool = new ArrayList<ScoredLink>();

    /**
     * Theme ripple backgrounds, resolved once in the constructor and applied to the icon and label
     * when the row's mode changes.
     */
    private TypedValue selectableBackground = new TypedValue();
    private TypedValue selectableBackgroundBorderless = new TypedValue();

    protected Link.AppComponent appComponent;

    /**
     * Whether the extra rows are shown; restored from and written back to
     * RuntimeFlags.booleanCache under the app id.
     */
    private boolean expanded = false;

    private enum ExpansionMode {ONE, MULTI}

    /**
     * Mode of the previous bind; null until the first bind, so the first bind always sets the
     * backgrounds and arrow visibility.
     */
    private ExpansionMode layoutMode = null;

    /**
     * Links beyond the header entry, i.e. list size minus one; with three links it is 2, giving an
     * expanded container of 2 * rowHeight.
     */
    private int additionalCount = 0;

    public AppLinkViewHolder(View itemView) {
        super(itemView);

        additionalLinksContainer = itemView.findViewById(R.id.li_additionalLinksContainer);

        header = itemView.findViewById(R.id.li_header);
        icon = header.findViewById(R.id.li_icon);
        iconDecor = header.findViewById(R.id.li_iconDecor);
        displayLabel = header.findViewById(R.id.li_displayLabel);

        expandArrow = header.findViewById(R.id.li_expandArrow);
        expandArrowClickArea = header.findViewById(R.id.li_expandArrowClickArea);
        // Only the arrow's listener is set here; the icon and label listeners are set again on
        // every bind.
        expandArrowClickArea.setOnClickListener(toggleClickListener);

        itemView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        itemView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableBackgroundBorderless, true);

        handler = new Handler(Looper.getMainLooper());
        inflater = LayoutInflater.from(itemView.getContext());

        // Ten placeholders are made up front; bind grows the pool when a row needs more.
        ensurePoolSize(10);
    }

    /**
     * Appends placeholders with a null link and zero score until the pool holds at least size
     * entries; it never shrinks the pool.
     */
    private void ensurePoolSize(int size) {
        if (linkPool.size() < size) {
            int toAdd = size - linkPool.size();
            for (int i = 0; i < toAdd; i++) {
                linkPool.add(new ScoredLink(null, 0f));
            }
        }
    }

    /**
     * Requires scoredLink.link to be a Link.AppComponent; any other type fails the cast.
     */
    public void bind(ScoredLink scoredLink) {
        appComponent = (Link.AppComponent) scoredLink.link;
        final String appId = appComponent.parentId;

        // Holders are recycled, so tags, clickability and the long-press target left from the
        // previous row are cleared before the new ones are set.
        header.setTag(null);
        header.setClickable(false);
        icon.setTag(null);
        icon.setClickable(false);
        icon.setLongClickable(false);
        longClickListener.setParentId(null);
        displayLabel.setTag(null);
        displayLabel.setClickable(false);

        Uri uri = BitmapUtils.normalizeUri(appComponent.getIconUri());
        Picasso.get().load(uri).into(icon);

        // Apps with a quick search template get the decor badge and a long press that opens quick
        // search for the app id; for other apps the badge is INVISIBLE, so it still takes up its
        // space.
        if (AppResources.quickSearchTemplates.containsKey(appId)) {
            iconDecor.setVisibility(View.VISIBLE);

            icon.setTag(appComponent);
            icon.setOnClickListener(launchClickListener);

            longClickListener.setParentId(appId);
            icon.setOnLongClickListener(longClickListener);
        } else {
            iconDecor.setVisibility(View.INVISIBLE);
            icon.setBackgroundResource(0);
        }

        List<Link> linkList = new ArrayList<Link>();

        Link.AppMeta meta = (Link.AppMeta) App.syncManager.get(appId);
        linkList.add(appComponent);

        // Deep links are gathered only when this component is the app's default component; any
        // other component of the app shows as a single, non-expandable row.
        if (meta != null && Objects.equals(meta.defaultComponent, appComponent.getId())) {
            for (String linkId : meta.childIds) {
                Link.DeepLink deepLink = (Link.DeepLink) App.syncManager.get(linkId);
                // Missing or inactive children are skipped, as are children typed APP_COMPONENT,
                // so only deep links are added after the component.
                if (deepLink != null && deepLink.active && deepLink.getType() != Link.Type.APP_COMPONENT) {
                    linkList.add(deepLink);
                }
            }

            // For the contacts package, dynamic shortcuts are dropped whenever other links are
            // also present.
            if (LinkUtils.hasDynamicShortcutAndOther(linkList, PackageNames.contactsPackage)) {
                linkList = LinkUtils.withoutDynamicShortcuts(linkList, PackageNames.contactsPackage);
            }
        }

        ExpansionMode linkMode = ExpansionMode.ONE;
        additionalCount = 0;

        if (linkList.size() > 1) {
            linkMode = ExpansionMode.MULTI;
            additionalCount = linkList.size() - 1;
        }

        // One timestamp for every score, so the scores in this bind are comparable.
        long now = System.currentTimeMillis();

        int count = linkList.size();
        ensurePoolSize(count);
        ScoredLink scoredLinkPooled;
        Link link;

        for (int i = 0; i < count; i++) {
            link = linkList.get(i);
            scoredLinkPooled = linkPool.get(i);
            scoredLinkPooled.link = link;
            scoredLinkPooled.score = LinkUtils.frequencyScore(link, now);
        }

        // Sorting the subList sorts that prefix of the pool in place; the header then shows
        // whichever link scoreOrder puts first, which may be a deep link rather than the
        // component.
        visibleLinks = linkPool.subList(0, count);
        Collections.sort(visibleLinks, LinkUtils.scoreOrder);

        Link firstLink = visibleLinks.get(0).link;
        // The icon always launches the component itself, while the label launches the first sorted
        // link.
        icon.setTag(appComponent);
        icon.setOnClickListener(launchClickListener);
        displayLabel.setText(firstLink.getDisplayLabel());
        displayLabel.setTag(firstLink);
        displayLabel.setOnClickListener(launchClickListener);

        // Backgrounds and arrow visibility are reset only when the mode differs from the previous
        // bind; a holder rebound in the same mode keeps them as they are.
        if (linkMode != layoutMode) {
            icon.setBackgroundResource(selectableBackgroundBorderless.resourceId);
            displayLabel.setBackgroundResource(selectableBackground.resourceId);
            expandArrowClickArea.setVisibility(linkMode == ExpansionMode.MULTI ? View.VISIBLE : View.GONE);
            header.setBackgroundResource(0);
        }

        expanded = false;

        // Restores the state the user last chose for this app.
        if (RuntimeFlags.booleanCache.containsKey(appId)) {
            expanded = RuntimeFlags.booleanCache.get(appId);
        }

        // Only multi-link rows can stay expanded; the builder starts at index 1 because index 0 is
        // the header link. A single-link row is forced collapsed, and that state is written back
        // below.
        if (linkMode == ExpansionMode.MULTI && expanded) {
            handler.post(new AdditionalLinksBuilder(appComponent, 1));
        } else {
            expanded = false;
        }

        RuntimeFlags.booleanCache.put(appId, expanded);

        layoutMode = linkMode;

        TypefaceUtils.applyTypeface(itemView, AppResources.lightFont);

        // Sets the height directly, without animation: additionalCount rows when expanded,
        // otherwise 0.
        additionalLinksContainer.getLayoutParams().height = expanded
                ? (int) (rowHeight * additionalCount)
                : 0;
    }

    // Fills in one additional link row per run, then schedules the next one
    private class AdditionalLinksBuilder implements Runnable {
        /**
         * The component this task was created for, compared with the holder's current one when the
         * task runs.
         */
        private Link.AppComponent appComponent = null;
        /**
         * Position in visibleLinks to render; the matching child of the container is index - 1,
         * because visibleLinks[0] is the header.
         */
        private int index = -1;

        public AdditionalLinksBuilder(Link.AppComponent component, int i) {
            appComponent = component;
            index = i;
        }

        @Override
        public void run() {
            // The holder may have been rebound to another app before this posted task runs;
            // returning keeps the old app's links out of the new row.
            if (!appComponent.getId().equals(AppLinkViewHolder.this.appComponent.getId())) {
                DebugLog.logError("AppLinksVH", "WARN: not building more links for %s because current link is %s",
                        appComponent.getId(), AppLinkViewHolder.this.appComponent.getId());
                return;
            }

            int actualIndex = index - 1;

            Link link = visibleLinks.get(index).link;
            final TextView view;
            // Reuses the child at actualIndex if it exists, otherwise inflates one and appends it;
            // for example, index 3 needs child 2, so a view is inflated when the container has
            // fewer than 3 children.
            if (additionalLinksContainer.getChildCount() < actualIndex + 1) {
                view = (TextView) inflater.inflate(R.layout.li_app_links_additional, additionalLinksContainer, false);
                additionalLinksContainer.addView(view);
                TypefaceUtils.applyTypeface(view, AppResources.lightFont);
            } else {
                view = (TextView) additionalLinksContainer.getChildAt(actualIndex);
            }

            view.setOnClickListener(launchClickListener);
            view.setText(link.getDisplayLabel());
            view.setTag(link);

            itemView.requestLayout();

            // Each run schedules the next index 1 ms later until index passes additionalCount;
            // with additionalCount 3, indexes 1, 2 and 3 are built over three main-thread runs.
            index++;

            if (index <= additionalCount) {
                handler.postDelayed(new AdditionalLinksBuilder(appComponent, index), 1);
            }
        }
    }

    /**
     * Launches the Link held in the clicked view's tag and stamps its lastUsed with the current
     * time; for a deep link, the parent link found by parentId gets the same timestamp.
     */
    private View.OnClickListener launchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Object tag = v.getTag();
            // Views without a Link tag, such as a label whose tag bind cleared, only log an error.
            if (tag == null || !(tag instanceof Link)) {
                DebugLog.logError("AppLinksVH", "AppLinkVH.launchFromTagOnClick: Failed to find link in view tag; matching '%s' to package %s",
                        displayLabel.getText(), appComponent.getId()
                );
                return;
            }

            long now = System.currentTimeMillis();

            Link link = (Link) tag;
            link.launchLink();
            link.lastUsed = now;

            if (link.isDeepLink()) {
                String parentId = ((Link.DeepLink) link).parentId;
                if (parentId != null) {
                    Link parent = App.syncManager.get(parentId);
                    if (parent != null) {
                        parent.lastUsed = now;
                    }
                }
            }
        }
    };

    /**
     * Flips the expansion state, saves it under the app id, turns the arrow through 180 degrees in
     * 200 ms and animates the container height over the same 200 ms.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        private final TimeInterpolator interpolator = new LinearInterpolator();

        @Override
        public void onClick(View v) {
            expanded = !expanded;

            String appId = appComponent.parentId;
            RuntimeFlags.booleanCache.put(appId, expanded);

            float fromDegree = expanded ? 0 : 180;
            float toDegree = expanded ? 180 : 0;
            RotateAnimation rotate = new RotateAnimation(fromDegree, toDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(200);
            // Keeps the arrow at its final angle once the animation ends.
            rotate.setFillAfter(true);
            expandArrow.startAnimation(rotate);

            // the animated height is capped at ten rows
            int totalHeight = (int) (additionalCount * rowHeight);
            // For example, with additionalCount 12, expanding animates from 0 to 10 rows and the
            // end listener then sets the full 12 rows; collapsing animates from 10 rows down to 0.
            int startHeight = expanded
                    ? 0
                    : (int) Math.min(totalHeight, rowHeight * 10);
            int endHeight = expanded
                    ? (int) Math.min(totalHeight, rowHeight * 10)
                    : 0;

            final ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
            animator.setDuration(200);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int value = (Integer) animation.getAnimatedValue();
                    additionalLinksContainer.getLayoutParams().height = value;
                    additionalLinksContainer.requestLayout();
                }
            });

            // Only expansion needs a final jump to the uncapped height; a collapse already ends at
            // 0.
            if (expanded) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        additionalLinksContainer.getLayoutParams().height = (int) (rowHeight * additionalCount);
                        additionalLinksContainer.requestLayout();
                    }
                });
            }

            animator.start();
            header.getParent().requestLayout();

            // Posted on both expand and collapse, it refills the rows from index 1 with the links
            // bound now.
            handler.post(new AdditionalLinksBuilder(appComponent, 1));
        }
    };

    /**
     * Handles long presses on the icon by opening QuickSearchActivity with the app id in the data
     * extra and starting the overlay service; it turns off the tracking and debug flags first and
     * returns true so the long press is consumed.
     */
    private class QuickSearchLongClick implements View.OnLongClickListener {
        private String parentId;

        public void setParentId(String id) {
            parentId = id;
        }

        @Override
        public boolean onLongClick(View v) {
            RuntimeFlags.trackingEnabled = false;
            RuntimeFlags.debugMode = false;

            Intent i = new Intent(v.getContext(), QuickSearchActivity.class);
            // Starts the activity in a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ninja.sesame.app.extra.DATA", parentId);

            v.getContext().startActivity(i);

            v.getContext().startService(OverlayService.startIntent());

            return true;
        }
    }

    /**
     * One listener per holder; bind changes its parentId instead of creating a new listener.
     */
    private QuickSearchLongClick longClickListener = new QuickSearchLongClick();
}
