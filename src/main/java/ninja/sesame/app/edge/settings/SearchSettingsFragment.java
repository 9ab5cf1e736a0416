/*
 * Shows the quick search settings screen as one RecyclerView. Nine fixed header rows come first:
 * titles, dividers, and rows for saving recents, their duration, the search engine, the suggestion
 * source and the suggestion target. After them comes one draggable, toggleable row per quick
 * search app. SearchSettingsAdapter binds both parts and opens the picker dialogs. AppListModel
 * holds the app rows in display order and writes them to the quick_search_apps pref as a JSON
 * object after every change. rebuildList merges the known apps with that saved JSON, so the saved
 * order and toggles survive; it runs on resume, on the link-update broadcast and after a dialog
 * saves a choice.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.util.PrefsUtils;
import app.util.SystemUtils;
import app.util.TypefaceUtils;
import app.util.ViewUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.shortcuts.ShortcutActions;

import ui.DividerViewHolder;
import icons.IconUris;
import ui.InflatableViewHolder;
import ui.TitleViewHolder;

public class SearchSettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Also sent as the data extra of the store broadcast in onStop.
     */
    private static final String TAG = "SearchSettingsFrag";

    /** Some simple POJO objects. */
    private static class AppItem {
        /**
         * Package or component id, used both as the JSON key in the saved pref and as the row
         * switch's tag.
         */
        public String id;
        /**
         * Whether the app is switched on for quick search. Apart from the id and its position,
         * this is the only value persisted.
         */
        public boolean enabled;

        public transient Uri iconUri;
        public transient String label;
    }
    /**
     * Holds the app rows in display order; model position i is adapter position i + headerCount.
     */
    private static class AppListModel {
        private final List<AppItem> items = new ArrayList<>();

        /**
         * Writes one property per item, id to enabled, in list order. rebuildList reads the
         * entries back in that order, so the stored order is the dragged order.
         */
        private void persist() {
            JsonObject result = new JsonObject();
            for (AppItem a : items) {
                result.addProperty(a.id, a.enabled);
            }
            PrefsUtils.putStringDefault("quick_search_apps", result.toString());
        }

        /**
         * Linear scan that returns -1 when no item has that id.
         */
        public int indexOfId(String id) {
            for (int pos=0; pos<items.size(); pos++) {
                AppItem a = items.get(pos);
                if (Objects.equals(a.id, id)) return pos;
            }
            return -1;
        }

        public AppItem getItem(int position) {
            return items.get(position);
        }
        /**
         * Unlike indexOfId, an unknown id throws instead of returning a sentinel.
         */
        public AppItem findById(String id) {
            for (AppItem a : items) {
                if (Objects.equals(a.id, id)) return a;
            }
            throw new IllegalArgumentException("unknown QuickSearch id " + id);
        }
        public int size() {
            return items.size();
        }
        /**
         * Swaps the two entries instead of shifting the ones between them, then saves at once.
         */
        public void move(int fromPosition, int toPosition) {
            Collections.swap(items, fromPosition, toPosition);
            persist();
        }

        /**
         * Replaces the whole list and saves it. Ids no longer known drop out of the pref, and new
         * apps are written with their enabled flag.
         */
        public void setItems(List<AppItem> newItems) {
            items.clear();
            items.addAll(newItems);
            persist();
        }
    }
    /**
     * Row for one app: an icon, a label and an on/off switch whose tag carries the app id.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;
        public CompoundButton toggle;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imgIcon);
            label = itemView.findViewById(R.id.txtLabel);
            toggle = itemView.findViewById(R.id.chkSelected);
        }
    }

    /**
     * The model and adapter are created in onCreateView. The touch callback and the adapter share
     * this one model.
     */
    private AppListModel appModel;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    //Header consists of:
    //-a title
    //-an inflatable button to indicate recent searches behavior
    //-a duration selector
    //-HR
    //-a search engine selector
    //-suggestion source selector
    //-suggestion target selector
    //-HR
    //-a title above the list
    private final int headerCount = 9;

    @Override
    public void onStart() {
        super.onStart();
        final Context context = getActivity();
        if (context == null) return;

        // Refreshes the shared app lists before rebuildList reads them in onResume, which follows
        // onStart.
        AppResources.loadAppLists(context);
        // Paired with the unregister in onStop, so updates are handled only between onStart and
        // onStop.
        App.broadcastManager.registerReceiver(linkReceiver, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        // Each start opens the screen at the first header row.
        recyclerView.getLayoutManager().scrollToPosition(0);
    }
    @Override
    public void onStop() {
        super.onStop();
        App.broadcastManager.unregisterReceiver(linkReceiver);
        // Asks for persistent data to be stored, naming this screen as the sender.
        App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA").putExtra("ninja.sesame.app.extra.DATA", TAG));
    }

    /**
     * Lets app rows be reordered by long-press drag, with swiping turned off. Header rows can't be
     * moved, and nothing can be dropped onto them.
     */
    private class AppTouchCallback extends ItemTouchHelper.Callback {
        private final AppListModel model;

        public AppTouchCallback(AppListModel model) {
            this.model = model;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            //when item selected
            boolean isDrag = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
            boolean isItemSelected = viewHolder != null;
            if (isDrag && isItemSelected) {
                // Lifts the dragged row by 6dp over 100 ms as visual feedback.
                ViewCompat.animate(viewHolder.itemView).setDuration(100).translationZ(SystemUtils.dpToPx(6.0f));
            }
        }
        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            // Only app rows can be drop targets. A dragged app therefore never swaps with a
            // header, and the model indices in onMove stay non-negative.
            boolean a = current instanceof AppViewHolder;
            boolean b = target instanceof AppViewHolder;
            return (a && b);
        }
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            //when item dropped
            ViewCompat.animate(viewHolder.itemView).setDuration(100).translationZ(SystemUtils.dpToPx(0.0f));
            // Also sets z to 0 at once, so the row ends flat without waiting for the animation.
            ViewCompat.setTranslationZ(viewHolder.itemView, 0);
        }
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // only app rows can be dragged, vertically
            final boolean canSwipe = viewHolder instanceof AppViewHolder;
            final int dragFlags = canSwipe ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Adapter positions include the nine header rows. For example, a move from position 10
            // to 11 swaps model items 1 and 2.
            model.move(fromPosition - headerCount, toPosition - headerCount);

            // Only the two rows move on screen; dataObserver then repaints the even/odd row
            // colors.
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }

    /**
     * Binds the nine header rows by fixed position and the app rows from the model. Its field
     * initializers call getString, so it must be created while the fragment is attached.
     */
    class SearchSettingsAdapter extends RecyclerView.Adapter {
        private final TypedValue typedValue = new TypedValue();

        // Search engines. The labels are the label equivs of the hardcoded URLs below.
        private final String[] engineLabels = new String[] {
                getString(R.string.settings_searchSettings_searchEngine_bing),
                getString(R.string.settings_searchSettings_searchEngine_duckDuckGo),
                getString(R.string.settings_searchSettings_searchEngine_google),
                getString(R.string.settings_searchSettings_searchEngine_startPage),
                getString(R.string.settings_searchSettings_searchEngine_custom)
        };
        /**
         * Runs parallel to the first four engineLabels. The fifth label, custom, is shown for any
         * saved URL not listed here.
         */
        private final String[] engineUrls = new String[] {
                "https://www.bing.com/search?q=%s",
                "https://duckduckgo.com/?q=%s",
                "https://www.google.com/search?q=%s",
                "https://www.startpage.com/do/search?q=%s"
        };

        // Suggestion sources.
        private final String[] sourceLabels = new String[] {
                getString(R.string.settings_searchSettings_suggestionSource_google),
                getString(R.string.settings_searchSettings_suggestionSource_duckDuckGo),
                getString(R.string.settings_searchSettings_suggestionSource_none),
        };
        /**
         * The empty string means no suggestions and matches the none label.
         */
        private final String[] sourceValues = new String[] {
                "google",
                "duckduckgo",
                "",
        };

        // Suggestion targets.
        private final String[] targetLabels = new String[] {
                getString(R.string.settings_searchSettings_suggestionTarget_google),
                getString(R.string.settings_searchSettings_suggestionTarget_searchEngine)
        };
        private final String[] targetValues = new String[] {
                "google_app",
                "search_engine",
        };

        private final AppListModel model;
        /**
         * Lets the dialog classes reach the fragment for its activity and for refreshList.
         */
        final SearchSettingsFragment fragment = SearchSettingsFragment.this;

        public SearchSettingsAdapter(AppListModel model) {
            this.model = model;
            // Resolves the theme's selectable background once. Its resourceId is reused as the
            // background of each clickable header row.
            getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        }

        String[] getEngineUrls() {
            return engineUrls;
        }
        String[] getSourceLabels() {
            return sourceLabels;
        }
        String[] getSourceValues() {
            return sourceValues;
        }
        String[] getTargetValues() {
            return targetValues;
        }

        /**
         * notifyItemMoved doesn't rebind rows. After a drag, this repaints each visible app row's
         * stripe from its id's current model index.
         */
        private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Just change the item background colors on the entire list whenever an item's position changes.
                int childCount = recyclerView.getChildCount();
                for (int i=0; i<childCount; i++) {
                    if (recyclerView.findContainingViewHolder(recyclerView.getChildAt(i)) instanceof AppViewHolder) {
                        AppViewHolder viewHolder = (AppViewHolder) recyclerView.findContainingViewHolder(recyclerView.getChildAt(i));
                        String storedId = (String) viewHolder.toggle.getTag();
                        if (!TextUtils.isEmpty(storedId)) {
                            // An id missing from the model gives -1, and -1 % 2 is -1, so such a
                            // row would get the odd color.
                            int modelIndex = model.indexOfId(storedId);
                            boolean even = modelIndex % 2 == 0;
                            viewHolder.itemView.setBackgroundResource(even ? R.color.settings_itemBgOpaque_evenRow : R.color.settings_itemBgOpaque_oddRow);
                        }
                    }

                }
            }
        };
        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            registerAdapterDataObserver(dataObserver);
        }
        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            unregisterAdapterDataObserver(dataObserver);
        }

        @Override
        public int getItemCount() {
            // With no apps, the list still shows all nine header rows.
            return headerCount + model.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The returned layout id doubles as the view type, so onCreateViewHolder can inflate
            // it directly. Every position from 9 up is an app row.
            switch (position) {
                case 0: return R.layout.settings_item_config_title;
                case 1: return R.layout.settings_item_view_inflatable;
                case 2: return R.layout.settings_item_view_inflatable;
                case 3: return R.layout.hr;
                case 4: return R.layout.settings_item_view_inflatable;
                case 5: return R.layout.settings_item_view_inflatable;
                case 6: return R.layout.settings_item_view_inflatable;
                case 7: return R.layout.hr;
                case 8: return R.layout.settings_item_config_title;
                default: return R.layout.settings_li_quicksearch;
            }
        }

        /**
         * Toggles the quick_search_save_recents pref for the switch bound at position 1.
         */
        private final PrefToggleListener recentsPref = new PrefToggleListener("quick_search_save_recents", SearchSettingsFragment.this);

        private final View.OnClickListener durationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getActivity();
                if (context == null) return;

                // 1000*60*60*24 = 86,400,000 ms, which fits in an int before it widens to long.
                // The default of 21 days is 1,814,400,000 ms.
                final long oneDay = 1000 * 60 * 60 * 24; // 86400 sec, 1440 min
                long prefValue = PrefsUtils.getLongDefault("quick_search_proto_duration", oneDay * 21);
                // Converts to whole days and drops any remainder.
                prefValue = prefValue / oneDay;

                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_settings_proto_duration, null, false);
                final NumberPicker picker =  dialogView.findViewById(R.id.durationPicker);
                picker.setMinValue(1); // minimum of a single day
                picker.setMaxValue(100); // maximum of 100 days
                picker.setValue((int) prefValue);

                // Cancel only closes the dialog; the pref changes only through the positive
                // button.
                new AlertDialog.Builder(getActivity()).setView(dialogView).setCancelable(true)
                        .setPositiveButton(R.string.settings_quickSearch_durationDialog_okButton, (dialog, which) -> onDurationPicked(picker, dialog, which))
                        .setNegativeButton(R.string.settings_quickSearch_durationDialog_cancelButton, (dialog, which) -> cancelDialog(dialog, which)).show();
            }
            private void onDurationPicked(NumberPicker picker, DialogInterface dialog, int which) {
                final long oneDay = 1000 * 60 * 60 * 24;
                // The int day count times the long oneDay is computed in long, so the maximum of
                // 100 days, 8,640,000,000 ms, doesn't overflow.
                PrefsUtils.putLongDefault("quick_search_proto_duration", picker.getValue() * oneDay);
                // Rebinding redraws the duration row with the new day count.
                SearchSettingsFragment.this.adapter.notifyDataSetChanged(); //brute force refresh
            }
            private void cancelDialog(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        /**
         * Each dialog helper keeps a reference back to this adapter for the engine, source and
         * target arrays and for the fragment.
         */
        private final View.OnClickListener enginePickerListener = new SearchEngineDialog(this);
        private final View.OnClickListener sourcePickerListener = new SuggestionSourceDialog(this);
        private final View.OnClickListener targetPickerListener = new SuggestionTargetDialog(this);

        private final CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag holds the app id set in onBindViewHolder; a switch with no tag is
                // ignored.
                String storedId = (String) buttonView.getTag();
                if (TextUtils.isEmpty(storedId)) return;

                // findById throws if the id is no longer in the model.
                AppItem item = model.findById(storedId);
                item.enabled = isChecked;
                // Each toggle writes the whole list back to the pref.
                model.persist();
            }
        };

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.hr) return new DividerViewHolder(inflatedView);
            if (viewType == R.layout.settings_item_config_title) return new TitleViewHolder(inflatedView);
            // The light typeface is applied only to inflatable rows and app rows; divider and
            // title rows have already returned above.
            TypefaceUtils.applyTypeface(inflatedView, AppResources.lightFont);
            if (viewType == R.layout.settings_item_view_inflatable) return new InflatableViewHolder(inflatedView);
            AppViewHolder appViewHolder = new AppViewHolder(inflatedView);
            // Attached once per created holder; binding later changes only the tag and the checked
            // state.
            appViewHolder.toggle.setOnCheckedChangeListener(toggleListener);
            return appViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Header rows are bound by their fixed position and return early. Only positions 9 and
            // up reach the app-row code at the end.
            if (position == 0) {
                ((TitleViewHolder) holder).title.setText(R.string.settings_quickSearch_saveRecentsTitle);
                return;
            }
            else if (position == 1) {
                InflatableViewHolder viewHolder = ((InflatableViewHolder) holder);
                ShortcutActions.bindShortcut(viewHolder);
                viewHolder.settingsItem.setLabel(getString(R.string.settings_quickSearch_saveToggleLabel));
                viewHolder.settingsItem.setHasSwitch(true);
                ViewUtils.bindSwitchToPref(viewHolder.settingsItem, recentsPref, "quick_search_save_recents", true);
                return;
            }
            else if (position == 2) {
                InflatableViewHolder viewHolder = ((InflatableViewHolder) holder);
                ShortcutActions.bindShortcut(viewHolder);
                viewHolder.settingsItem.setLabel(getString(R.string.settings_quickSearch_durationLabel));

                final long oneDay = 1000 * 60 * 60 * 24; // 86400 sec, 1440 min
                long prefValue = PrefsUtils.getLongDefault("quick_search_proto_duration", oneDay * 21);
                prefValue = prefValue / oneDay;
                // For example, a saved 21 days gives the plural string with 21, and exactly one
                // day gives the singular.
                int strRef = prefValue == 1 ? R.string.settings_quickSearch_durationDetails_singular : R.string.settings_quickSearch_durationDetails_plural;
                viewHolder.settingsItem.setDetails(getString(strRef, prefValue));
                // Tapping opens the day picker, which saves and then rebinds.
                viewHolder.settingsItem.setOnClickListener(durationClickListener);
                viewHolder.settingsItem.setBackgroundResource(typedValue.resourceId);
                return;
            }
            else if (position == 3) {
                // no op for hr
                return;
            }
            else if (position == 4) {
                InflatableViewHolder viewHolder = ((InflatableViewHolder) holder);
                ShortcutActions.bindShortcut(viewHolder);
                viewHolder.settingsItem.setLabel(getString(R.string.settings_searchSettings_searchEngineLabel));

                final String prefValue = PrefsUtils.getStringDefault("quick_search_search_engine", "https://www.google.com/search?q=%s");
                int indexOf = ArrayUtils.indexOf(engineUrls, prefValue);
                // A saved custom URL is not in engineUrls, so its -1 maps to the last label,
                // custom.
                int selectedIndex = indexOf == -1 ? engineLabels.length-1 : indexOf;

                viewHolder.settingsItem.setDetails(engineLabels[selectedIndex]);
                // Tapping opens SearchEngineDialog, whose save listener rebuilds the list.
                viewHolder.settingsItem.setOnClickListener(enginePickerListener);
                viewHolder.settingsItem.setBackgroundResource(typedValue.resourceId);
                return;
            }
            else if (position == 5) {
                InflatableViewHolder viewHolder = ((InflatableViewHolder) holder);
                ShortcutActions.bindShortcut(viewHolder);
                viewHolder.settingsItem.setLabel(getString(R.string.settings_searchSettings_suggestionSourceLabel));

                final String prefValue = PrefsUtils.getStringDefault("suggestion_src", "google");
                int indexOf = ArrayUtils.indexOf(sourceValues, prefValue);
                // A source value it doesn't recognize falls to the last label, none.
                int selectedIndex = indexOf == -1 ? sourceLabels.length -1 : indexOf;

                viewHolder.settingsItem.setDetails(sourceLabels[selectedIndex]);
                viewHolder.settingsItem.setOnClickListener(sourcePickerListener);
                viewHolder.settingsItem.setBackgroundResource(typedValue.resourceId);
                return;
            }
            else if (position == 6) {
                InflatableViewHolder viewHolder = ((InflatableViewHolder) holder);
                ShortcutActions.bindShortcut(viewHolder);
                viewHolder.settingsItem.setLabel(getString(R.string.settings_searchSettings_suggestionTargetLabel));

                final String prefValue = PrefsUtils.getStringDefault("quick_search_suggestion_target", "google_app");
                int indexOf = ArrayUtils.indexOf(targetValues, prefValue);
                // Unlike the rows above, a target value it doesn't recognize falls to the first
                // label.
                int selectedIndex = indexOf == -1 ? 0 : indexOf;

                viewHolder.settingsItem.setDetails(targetLabels[selectedIndex]);
                viewHolder.settingsItem.setOnClickListener(targetPickerListener);
                viewHolder.settingsItem.setBackgroundResource(typedValue.resourceId);
                return;
            }
            else if (position == 7) {
                // no op for hr
                return;
            }
            else if (position == 8) {
                ((TitleViewHolder) holder).title.setText(R.string.settings_quickSearch_appsTitle);
                return;
            }

            // For example, adapter position 9 is model item 0, which gets the even-row color.
            final int modelIndex = position - headerCount;
            final AppViewHolder appViewHolder = (AppViewHolder) holder;
            final AppItem item = model.getItem(modelIndex);
            final Uri iconUri = IconUris.toUri(item.iconUri);

            Picasso.get().load(iconUri).placeholder(R.drawable.ic_green_android).into(appViewHolder.icon);
            appViewHolder.label.setText(item.label);

            ViewUtils.setSwitchChecked(appViewHolder.toggle, toggleListener, item.enabled);
            appViewHolder.toggle.setTag(item.id);

            appViewHolder.itemView.setTag(modelIndex);
            // Stripes go by model index, the same rule dataObserver reapplies after moves.
            boolean even = modelIndex % 2 == 0;
            appViewHolder.itemView.setBackgroundResource(even ? R.color.settings_itemBgOpaque_evenRow : R.color.settings_itemBgOpaque_oddRow);
        }
    }

    // -----------------------------------------------------------------------------
    // [ Basic fragment lifecycle handling ]
    // -----------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        if (context == null) return null;

        View result = inflater.inflate(R.layout.settings_frag_search_settings, container, false);
        appModel = new AppListModel();
        recyclerView = result.findViewById(R.id.settings_appsRecycler);
        // The adapter and the touch callback get the same model, so drags and toggles edit one
        // list.
        adapter = new SearchSettingsAdapter(appModel);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        new ItemTouchHelper(new AppTouchCallback(appModel)).attachToRecyclerView(recyclerView);

        TypefaceUtils.applyTypeface(result, AppResources.lightFont);

        setTitle2(getResources().getString(R.string.app_fragName_searchSettings));
        setHomeUpEnabled(true);

        // The app lists load here too, but the rows themselves are filled by rebuildList in
        // onResume.
        AppResources.loadAppLists(context);
        return result;
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // brute force refresh of all rows
        adapter.notifyDataSetChanged();
    }

    // ----------------------------------------------------------------------------------------------------------
    // [ List handling ]
    // ----------------------------------------------------------------------------------------------------------

    private static int compareByLabel(AppItem a, AppItem b) {
        final boolean a1 = TextUtils.isEmpty(a.label);
        final boolean a2 = TextUtils.isEmpty(b.label);
        if (!a1 && a2) return -1; // non-empty label sorts before empty
        if (a1 && a2) return 0; // equal
        if (a1 && !a2) return 1; // empty label sorts after non-empty
        // When both labels are present this is case-sensitive String order, so "Zoom" sorts before
        // "maps".
        return a.label.compareTo(b.label);
    }

    /**
     * Entry point for the dialog listeners to rebuild this fragment's list after a setting
     * changes.
     */
    static void refreshList(SearchSettingsFragment fragment) {
        fragment.rebuildList();
    }

    /**
     * Builds the app rows from scratch. Known apps start disabled, and the saved JSON sets the
     * order and enabled flags for the apps it names. The remaining apps follow, sorted by label.
     */
    private void rebuildList() {
        // A TreeMap keyed by id, so each app appears once whichever source lists it.
        Map<String, AppItem> allItems = new TreeMap<>();

        // The TreeSet merges template ids and link handler ids without duplicates.
        Set<String> keys = new TreeSet<>();
        keys.addAll(AppResources.quickSearchTemplates.keySet());
        keys.addAll(Arrays.asList(AppResources.appLinkHandlers));
        for (String id : keys) {
            Link link = App.syncManager.get(id);
            // Ids with no Link in the sync manager get no row.
            if (link == null) continue;

            AppItem item = new AppItem();
            item.id = link.getId();
            item.label = link.getDisplayLabel();
            item.iconUri = link.getIconUri();
            item.enabled = false;
            allItems.put(item.id, item);
        }

        List<Link.AppComponent> tmp = new ArrayList<>();
        // Dialer components are added from their own objects. One whose id is already present
        // replaces the earlier item.
        tmp.addAll(AppResources.dialerAppComponents.values());
        for (Link.AppComponent link : tmp) {
            AppItem item = new AppItem();
            item.id = link.getId();
            item.label = link.getDisplayLabel();
            item.iconUri = link.getIconUri();
            item.enabled = false;
            allItems.put(item.id, item);
        }

        // The default JSON switches on a fixed set of apps when nothing has been saved yet.
        String prefValue = PrefsUtils.getStringDefault("quick_search_apps", "{ \"com.android.chrome\": true, \"com.google.android.googlequicksearchbox\": true, \"com.android.vending\": true, \"com.google.android.apps.maps\": true, \"com.spotify.music\": true, \"com.netflix.mediaclient\": true }");
        // A stored value that is not a JSON object makes getAsJsonObject throw.
        JsonObject prefJson = JsonParser.parseString(prefValue).getAsJsonObject();
        List<AppItem> ordered = new ArrayList<>();
        // Entries are read in the order persist wrote them, which restores the dragged order.
        for (Map.Entry<String, JsonElement> entry : prefJson.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // Removing each match from allItems means an app cannot appear twice. Entries with an
            // empty key, an unknown id, or a value failing isJsonPrimitive() are dropped.
            if (!TextUtils.isEmpty(key) && allItems.containsKey(key) && value != null && value.isJsonPrimitive()) {
                AppItem item = allItems.get(key);
                item.enabled = value.getAsBoolean();
                ordered.add(item);
                allItems.remove(key);
            }
        }

        // order all leftover entries by label
        final List<AppItem> list = new ArrayList<>(allItems.values());
        // For example, labels "Maps", "" and "Chrome" sort as Chrome, then Maps, then the empty
        // one.
        Collections.sort(list, (a, b) -> compareByLabel(a, b));
        ordered.addAll(list);

        // setItems also persists, so the pref is rewritten with every current app, with newly
        // added ones stored as false.
        appModel.setItems(ordered);
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so returning from elsewhere shows the current apps
        // and prefs.
        rebuildList();
    }

    // A refresh that comes in from the outside
    private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reloads the app lists before rebuilding, as onStart does; a failure is only
                // logged.
                AppResources.loadAppLists(context);
                rebuildList();
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

}
