/*
 * Settings screen for Slack links: it shows how many shortcuts are pinned, has a button that opens
 * the Slack auth activity to add a team, and lists each team with a switch for each channel deep
 * link. onCreateView looks up the Slack app metadata and builds the views. refreshLinks is then
 * called from onResume, from the link-data broadcast and from the toggle-all button. It groups
 * channel deep links under their team by reading the team id from each link's URI path, then hands
 * that map to the adapter. The adapter flattens the map into header, link and divider rows, and
 * the switches write straight to each link's active flag; onStop sends a store broadcast for this
 * screen's data.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.slack.SlackAuthActivity;
import ninja.sesame.app.edge.apps.slack.SlackCtrl;
import ninja.sesame.app.edge.models.Link;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import imaging.BlurHelper;
import app.links.LinkUtils;
import app.pinned.PinnedIds;
import app.util.LauncherUtils;
import app.util.TypefaceUtils;
import app.util.ViewUtils;

/**
 * Everything depends on appMeta found in onCreateView; when that lookup fails the view is null,
 * and the lifecycle and menu methods return early on getView() == null.
 */
public class LinksConfigSlackFragment extends BaseSettingsFragment {
    protected static final String TAG = "LinksConfigFrag_Slack";

    /**
     * Metadata for the Slack package, or null if the lookup failed; refreshLinks reads and
     * reassigns its pinnedIds, and the toggle-all code walks its childIds.
     */
    protected Link.AppMeta appMeta;

    // Config top.
    protected SettingsItemView pinnedItem;
    /**
     * Opens SlackAuthActivity so the user can add a team.
     */
    protected Button addButton;

    // Toggle-all action bar button.
    protected Button toggleAllButton;

    // Links.
    protected RecyclerView recyclerView;
    /**
     * Created with the fragment so the RecyclerView can attach it in onCreateView before
     * refreshLinks ever fills it.
     */
    private LinksAdapter linksAdapter = new LinksAdapter();

    /**
     * Attached in refreshLinks only when the home app is installed; it sends an intent aimed at
     * this app's package with the app id in the "package" extra.
     */
    private View.OnClickListener pinnedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View settingsItem) {
            if (appMeta == null) return;

            try {
                Intent intent = new Intent("ninja.sesame.app.action.CONFIG_PINNED_SHORTCUTS");
                intent.setPackage("ninja.sesame.app.edge");
                intent.putExtra("package", appMeta.getId());
                startActivity(intent);
            } catch (Throwable t) {
                // Any failure to start the activity, such as no matching component, is logged
                // instead of crashing the settings screen.
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Rebuilds the list whenever link data changes while the screen is started.
     */
    private BroadcastReceiver linksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            try {
                refreshLinks();
            } catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // With no view there is nothing to refresh, and skipping the register here keeps it paired
        // with the unregister skipped in onStop.
        if (getView() == null) return;

        App.broadcastManager.registerReceiver(linksReceiver, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getView() == null) return;

        App.broadcastManager.unregisterReceiver(linksReceiver);

        // Switch and toggle-all changes only touch link objects in memory; this broadcast, tagged
        // "LinksConfig.Slack", is how they are handed off for storing when the screen stops.
        App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                .putExtra("ninja.sesame.app.extra.DATA", "LinksConfig.Slack"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume picks up teams added in the auth activity and pins changed on
        // the pinned-shortcuts screen.
        if (getView() == null) return;
        refreshLinks();
    }

    /**
     * Needs pinnedItem from onCreateView; it rebuilds both the pinned summary and the whole team
     * list each time.
     */
    protected void refreshLinks() {
        Context context = getActivity();
        if (context == null) return;
        if (appMeta == null) return;

        // The pruned set replaces the stored one, so the count below only counts entries that
        // prunePinned keeps.
        appMeta.pinnedIds = PinnedIds.prunePinned(getActivity(), appMeta.pinnedIds);

        boolean isDefaultLauncher = LauncherUtils.isHomeAppInstalled(context);
        int pinnedCount = (appMeta == null ? 0 : PinnedIds.count(appMeta.pinnedIds));

        // A count of 1 picks the singular string; 0 or 3, for example, pick the plural one, and
        // the count is passed as its format argument.
        int titleCountStringId = (pinnedCount == 1 ? R.string.settings_linksConfig_configPinnedDetail_countSingular : R.string.settings_linksConfig_configPinnedDetail_countPlural);
        // When the home app is not installed, a space and the "disabled" text are appended to the
        // count.
        String disabledSuffix = (isDefaultLauncher ? "" : " " + getString(R.string.settings_linksConfig_configPinnedDetail_disabled));
        String title = getString(titleCountStringId, pinnedCount) + disabledSuffix;
        pinnedItem.setDetails(title);

        if (!isDefaultLauncher) {
            pinnedItem.setEnabled(false); // Disable visually.
            pinnedItem.setClickable(false); // Disable click.
        } else {
            pinnedItem.setEnabled(true);
            pinnedItem.setOnClickListener(pinnedClickListener);
        }

        // Build Team to deep links relationship map.
        Map<SlackCtrl.TeamData, List<Link.DeepLink>> groups = new TreeMap<>();

        // A TreeMap with no comparator orders teams by TeamData's own ordering, and each loaded
        // team gets an entry, so teams with no channels still show a header.
        List<SlackCtrl.TeamData> teams = SlackCtrl.loadTeams();
        for (SlackCtrl.TeamData team : teams) {
            List<Link.DeepLink> deepLinks = new ArrayList<>();
            groups.put(team, deepLinks);
        }

        List<Link.DeepLink> deepLinks = SlackCtrl.getChannelDeepLinks();
        for (Link.DeepLink deepLink : deepLinks) {
            // Retrieve team id from the deep link.
            Uri uri = Uri.parse(deepLink.getId());
            List<String> pathSegments = uri.getPathSegments();
            // The team id is the path segment after "team": a path /team/T1/channel/C2 gives
            // segments [team, T1, channel, C2], index 0, so teamId is T1.
            int teamIndex = pathSegments.indexOf("team");
            String teamId = "";
            if (teamIndex != -1) teamId = pathSegments.get(teamIndex + 1);

            SlackCtrl.TeamData team = null;
            // A linear scan over all teams; if several match, the last one wins, and links whose
            // team is not loaded are skipped.
            for (SlackCtrl.TeamData t : teams) {
                if (TextUtils.equals(t.getId(), teamId)) team = t;
            }
            if (team == null) continue;

            // Add to its list of deep links.
            List<Link.DeepLink> teamDeepLinks = groups.get(team);
            if (teamDeepLinks == null) continue;
            teamDeepLinks.add(deepLink);
        }

        // Keep deep links sorted within each team.
        Collection<List<Link.DeepLink>> values = groups.values();
        for (List<Link.DeepLink> list : values) {
            // Sorting happens after all links are added, so each team's rows follow
            // LinkUtils.labelOrder whatever order getChannelDeepLinks returned.
            Collections.sort(list, LinkUtils.labelOrder);
        }

        // Replaces every row and redraws the whole list.
        linksAdapter.setGroups(groups);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getView() == null) return;

        inflater.inflate(R.menu.settings_toggle_all, menu);

        // Set font on MenuItem.
        MenuItem actionBarItem = menu.findItem(R.id.settings_actionBarToggleAllItem);
        // The menu item uses a custom action view, and the button is found inside it.
        View actionView = actionBarItem.getActionView();
        TypefaceUtils.applyTypeface(actionView, AppResources.boldFont);

        // Handle toggle-all button.
        toggleAllButton = (Button) actionView.findViewById(R.id.settings_actionBarToggleAll);
        if (toggleAllButton != null) {
            // Figure out initial toggle state.
            boolean anyActive = false;
            // anyActive is true if at least one child link other than an APP_COMPONENT is active;
            // app component links are ignored both here and when toggling.
            if (appMeta != null) {
                Collection<Link> links = App.syncManager.gatherLinks(appMeta.childIds);
                for (Link link : links) {
                    if (link.getType() == Link.Type.APP_COMPONENT) continue;
                    if (link.active) {
                        anyActive = true;
                        break;
                    }
                }
            }

            // The tag keeps the current state: true means something is on, so the label offers to
            // turn everything off.
            toggleAllButton.setTag(anyActive);
            toggleAllButton.setText(anyActive
                    ? R.string.settings_linksConfig_actionBarToggleAllOff
                    : R.string.settings_linksConfig_actionBarToggleAllOn);
            toggleAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    Boolean tag = (Boolean) button.getTag();
                    // A missing tag is treated as all-off, so the first press turns links on.
                    if (tag == null) tag = false;

                    // Example: tag true gives newValue false, so every non-component link is
                    // switched off and the label flips to the "on" text.
                    Boolean newValue = !tag;
                    toggleAllButton.setText(newValue
                            ? R.string.settings_linksConfig_actionBarToggleAllOff
                            : R.string.settings_linksConfig_actionBarToggleAllOn);

                    // Set new tag state.
                    button.setTag(newValue);

                    if (appMeta != null) {
                        Collection<Link> links = App.syncManager.gatherLinks(appMeta.childIds);
                        for (Link link : links) {
                            if (link.getType() == Link.Type.APP_COMPONENT) continue;
                            link.active = newValue;
                        }
                    }

                    // Rebinds the rows so each switch shows the new active value.
                    refreshLinks();
                }
            });

            // Initial refresh so the links adapter will take on toggle states.
            refreshLinks();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the object stored under "com.Slack" is an AppMeta.
        appMeta = (Link.AppMeta) App.syncManager.get("com.Slack");
        if (appMeta == null) {
            DebugLog.logError(TAG, "Failed to get AppMeta for pkg='%s'", "com.Slack");
            FragmentManager fragmentManager = getFragmentManager();
            // Popping the back stack leaves this screen, and returning a null view makes the later
            // getView() checks skip their work.
            if (fragmentManager != null) fragmentManager.popBackStack();
            return null;
        }

        View view = layoutInflater.inflate(R.layout.settings_frag_linksconfig_slack, container, false);

        // Config top.
        addButton = (Button) view.findViewById(R.id.settings_config_btnAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SlackAuthActivity.class));
            }
        });

        pinnedItem = (SettingsItemView) view.findViewById(R.id.settings_config_configPinned);
        pinnedItem.setLabel(getString(R.string.settings_linksConfig_configPinnedTitle));
        // A placeholder count of 0, with the item disabled until refreshLinks reads the real
        // pinned ids and the launcher state.
        pinnedItem.setDetails(getString(R.string.settings_linksConfig_configPinnedDetail_countPlural, 0));
        pinnedItem.setHasRemove(false);
        pinnedItem.setHasSwitch(false);
        pinnedItem.setEnabled(false);

        // Links UI.
        recyclerView = (RecyclerView) view.findViewById(R.id.settings_config_recycler);
        recyclerView.setAdapter(linksAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Activity opts.
        setTitle2(appMeta.getDisplayLabel());
        setHomeUpEnabled(true);

        TypefaceUtils.applyTypeface(view, AppResources.lightFont);
        TypefaceUtils.applyTypeface(addButton, AppResources.boldFont);
        // On top of the light font set on the whole tree, any view tagged "TITLE" gets the bold
        // font.
        ViewUtils.visitViews(view, new ViewUtils.ViewVisitor() {
            @Override
            public void visit(View v) {
                if (Objects.equals(v.getTag(), "TITLE")) TypefaceUtils.applyTypeface(v, AppResources.boldFont);
            }
        });

        // Without this, onCreateOptionsMenu is not called and the toggle-all button never appears.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Renders the flattened team map; rows and rowStriped are parallel lists kept the same length,
     * so one position indexes both.
     */
    private class LinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> rows = new ArrayList<>(); // DeepLink | TeamData | [null] == divider
        /**
         * True selects the even-row background for a link row; header and divider rows store
         * false.
         */
        private List<Boolean> rowStriped = new ArrayList<>();

        // Row listeners.
        private View.OnClickListener removeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View removeButton) {
                // onBindViewHolder sets this tag only when the row is enabled, so a disabled row's
                // button does nothing.
                final SlackCtrl.TeamData team = (SlackCtrl.TeamData) removeButton.getTag();
                if (team == null) return;

                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.settings_linksConfigSlack_deleteDialogMessage, team.getName()))
                        .setCancelable(true)
                        .setPositiveButton(R.string.settings_linksConfigSlack_removeButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SlackCtrl.removeTeam(team);
                                // The team is removed first, then a sync runs on the serial
                                // executor, which runs queued tasks one at a time.
                                new SlackCtrl.SyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(R.string.all_cancelButton, ViewUtils.dismissListener)
                        .setIcon(R.drawable.ic_delete_forever)
                        .show();
            }
        };
        private CompoundButton.OnCheckedChangeListener switchCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchWidget, boolean isChecked) {
                // Each switch carries its row's link in its tag, so one shared listener serves
                // every row.
                Link link = (Link) switchWidget.getTag();
                if (link == null) {
                    return;
                }

                link.active = isChecked;
            }
        };

        @Override
        public int getItemViewType(int position) {
            // The view type is the layout resource id itself, which lets onCreateViewHolder
            // inflate it directly.
            Object object = rows.get(position);
            if (object == null) {
                return R.layout.hr;
            } else if (object instanceof SlackCtrl.TeamData) {
                return R.layout.settings_li_slack_team;
            } else {
                return R.layout.settings_item_view_inflatable;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are disabled as a whole when appMeta is null.
            boolean enable = (appMeta != null);

            if (holder instanceof TeamHolder) {
                SlackCtrl.TeamData team = (SlackCtrl.TeamData) rows.get(position);
                TeamHolder teamHolder = (TeamHolder) holder;
                Picasso.get()
                        .load(team == null ? null : team.getIcon())
                        .transform(new BlurHelper(0.16666667F))
                        .into(teamHolder.getTeamIcon());
                // Full alpha when enabled and half (128 of 255) when disabled, matching the grey
                // remove button.
                teamHolder.getTeamIcon().setImageAlpha(enable ? 255 : 128);
                teamHolder.getTeamName().setText(team == null ? "" : team.getName());
                teamHolder.getTeamName().setEnabled(!(team == null || !enable));
                teamHolder.getRemoveButton().setTag(enable ? team : null);
                teamHolder.getRemoveButton().setOnClickListener(enable ? removeClickListener : null);
                teamHolder.getRemoveButton().setClickable(enable);
                teamHolder.getRemoveButton().setColorFilter(enable ? Color.WHITE : Color.GRAY);
            } else if (holder instanceof ItemHolder) {
                Link.DeepLink link = (Link.DeepLink) rows.get(position);
                SettingsItemView settingsItem = ((ItemHolder) holder).getSettingsItem();
                settingsItem.setHasSwitch(true);
                // The tag is set before the listener and the checked state. If setChecked notifies
                // the listener, it then writes this row's own active value back, rather than a
                // recycled row's link.
                settingsItem.getSwitch().setTag(link);
                settingsItem.setOnClickListener(null);
                settingsItem.setOnCheckedChangeListener(switchCheckListener);
                settingsItem.setLabel(link == null ? "" : link.getDisplayLabel());
                settingsItem.setDetails("");
                settingsItem.setLabelDecor("");
                settingsItem.setEnabled((link != null) && enable);
                settingsItem.setChecked(!(link == null || !link.active));
                // Within a team the first, third and so on links use the even-row colour, because
                // setGroups marks index 0, 2 and so on as striped.
                settingsItem.setBackgroundResource(rowStriped.get(position)
                        ? R.color.settings_itemBg_evenRow
                        : R.color.settings_itemBg_oddRow);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(viewType, viewGroup, false);
            if (viewType == R.layout.hr) {
                return new DividerHolder(view);
            } else if (viewType == R.layout.settings_li_slack_team) {
                TypefaceUtils.applyTypeface(view, AppResources.boldFont);
                return new TeamHolder(view);
            }

            // Any other view type is a link row, which uses the light font.
            TypefaceUtils.applyTypeface(view, AppResources.lightFont);
            return new ItemHolder(view);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Example: team A with links x and y, then team B with none, gives rows [A, x, y, null, B,
         * null] and stripes [false, true, false, false, false, false].
         */
        public void setGroups(Map<SlackCtrl.TeamData, List<Link.DeepLink>> groups) {
            rows.clear();
            rowStriped.clear();

            Set<SlackCtrl.TeamData> keys = groups.keySet();
            for (SlackCtrl.TeamData team : keys) {
                rows.add(team);
                rowStriped.add(false);

                List<Link.DeepLink> deepLinks = groups.get(team);
                // A team whose list is null gets only its header row and no divider.
                if (deepLinks == null) continue;

                for (int i = 0; i < deepLinks.size(); i++) {
                    Link.DeepLink link = deepLinks.get(i);
                    rows.add(link);
                    rowStriped.add(i % 2 == 0);
                }

                rows.add(null);
                rowStriped.add(false);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Divider rows have nothing to bind; onBindViewHolder matches neither branch for them.
     */
    private class DividerHolder extends RecyclerView.ViewHolder {
        public DividerHolder(View view) {
            super(view);
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private SettingsItemView settingsItem;

        public ItemHolder(View view) {
            super(view);
            // The cast assumes the item layout's root view is itself a SettingsItemView.
            settingsItem = (SettingsItemView) view;
        }

        public SettingsItemView getSettingsItem() {
            return settingsItem;
        }
    }

    private class TeamHolder extends RecyclerView.ViewHolder {
        private ImageView teamIcon;
        private TextView teamName;
        private ImageView removeButton;

        /**
         * The three child views are looked up once here so that binding does not repeat
         * findViewById.
         */
        public TeamHolder(View view) {
            super(view);
            teamIcon = (ImageView) view.findViewById(R.id.settings_config_slackTeamIcon);
            teamName = (TextView) view.findViewById(R.id.settings_config_slackTeamName);
            removeButton = (ImageView) view.findViewById(R.id.settings_config_slackTeamRemove);
        }

        public ImageView getTeamIcon() {
            return teamIcon;
        }

        public TextView getTeamName() {
            return teamName;
        }

        public ImageView getRemoveButton() {
            return removeButton;
        }
    }
}
