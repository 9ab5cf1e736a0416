/*
 * Builds the shortcuts settings list. reloadShortcuts turns active app-metadata links into
 * ShortcutItems, marking each as selected or needing authorization and counting its details. It
 * then starts a silent Google sign-in per account, and those callbacks merge scope grants into
 * grantStates. applyAuthState lays grantStates over the items, refreshes the adapter and updates
 * the activity's permission warning. Every caller runs reloadShortcuts and then applyAuthState,
 * because with no Google accounts no callback ever applies the state. The adapter routes row taps
 * to per-app settings screens and badge taps to permission or sign-in flows.
 */
package ninja.sesame.app.edge.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.background.LinkDataUpdater;
import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.core.PackageNames;
import app.links.youtube.GoogleAuthController;
import app.edge.iab.Iab;
import app.links.LinkGen;
import app.links.LinkUtils;
import app.media.MediaLinkCreator;
import app.media.MediaStoreUtils;
import app.permissions.PermissionUtils;
import reddit.RedditCtrl;
import ninja.sesame.app.edge.apps.spotify.SpotifyController;
import app.tasker.TaskerUtils;
import app.twitch.TwitchController;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.slack.SlackCtrl;
import ninja.sesame.app.edge.apps.telegram.TelegramCtrl;
import ninja.sesame.app.edge.apps.telegram.TelegramUtils;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.views.CompositeButton;

/**
 * Settings screen listing apps that have shortcuts, under an optional purchase row and a title
 * row. It rebuilds on any preference change and on the actions registered in onStart; onStop removes both
 * registrations.
 */
public class ShortcutsSettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keyed by Google package id; true once any queried account has granted that package's scope.
     * It is kept across reloads and pruned to the current PACKAGE_SCOPES keys.
     */
    private final Map<String, Boolean> grantStates = new TreeMap<>();
    /**
     * Cleared and refilled by reloadShortcuts; the adapter indexes it by adapter position minus
     * itemOffset, and applyAuthState walks it.
     */
    private final List<ShortcutItem> shortcutItems = Collections.synchronizedList(new ArrayList<ShortcutItem>());
    /**
     * Created in onCreateView; applyAuthState calls notifyDataSetChanged on it, so applyAuthState
     * must not run before the view exists.
     */
    private ShortcutsAdapter adapter;

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only these two actions rebuild the list; the others registered in onStart only
                // reapply auth state and refresh the adapter.
                boolean isLinkDataUpdateSignal =
                    Objects.equals(intent.getAction(), "ninja.sesame.app.action.LINK_DATA_UPDATED") ||
                    Objects.equals(intent.getAction(), "ninja.sesame.app.action.UPDATE_SERVICE_STATE");
                // The reload must come before applyAuthState so the grant overlay lands on the
                // rebuilt items rather than on discarded ones.
                if (isLinkDataUpdateSignal) reloadShortcuts();
                applyAuthState();
            }
            catch(Throwable ignored) {
                // Any failure is logged and swallowed, so one bad reload never escapes onReceive.
                DebugLog.logStackTrace("Main.Shorts", ignored);
            }
        }
    };

    /**
     * selected marks an app whose key is among the collected handler or template ids. needsAuth
     * shows the badge. detailCount counts distinct non-component child links, plus every contact
     * link for the contacts package.
     */
    private static class ShortcutItem {
        public boolean selected = false;
        public boolean needsAuth = false;
        public int detailCount = 0;
        public Link.AppMeta meta;

        public ShortcutItem(Link.AppMeta meta) {
            this.meta = meta;
        }
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public TitleViewHolder(View root) {
            super(root);
            title = root.findViewById(R.id.txtTitle);
        }
    }

    private static class PurchaseViewHolder extends RecyclerView.ViewHolder {
        public TextView purchaseDesc;
        public CompositeButton purchaseButton;

        public PurchaseViewHolder(View root) {
            super(root);
            purchaseDesc = root.findViewById(R.id.settings_txtPurchaseDesc);
            purchaseButton = root.findViewById(R.id.btnPurchase);
        }
    }

    /**
     * container receives row taps and badge receives authorization taps; both find their
     * ShortcutItem through the view tag set in onBindViewHolder.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public TextView label;
        public TextView labelDecor;
        public TextView badge;
        public TextView details;

        public ItemViewHolder(View root) {
            super(root);
            container = root.findViewById(R.id.compo_container);
            label = root.findViewById(R.id.compo_label);
            labelDecor = root.findViewById(R.id.compo_labelDecor);
            badge = root.findViewById(R.id.compo_badge);
            details = root.findViewById(R.id.compo_details);
        }
    }

    /**
     * View types are layout resource ids, so onCreateViewHolder inflates the view type directly
     * and picks the holder class from it.
     */
    private class ShortcutsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final View.OnClickListener openListener;
        private final View.OnClickListener actionListener;

        /**
         * All three stay -1 until the first getItemCount call. Example: unpurchased gives 0, 1 and
         * 2; purchased gives -1, 0 and 1, and since no position is -1 the purchase row disappears.
         */
        private int purchasePos = -1;
        private int titlePos = -1;
        private int itemOffset = -1;

        public ShortcutsAdapter(Context context) {
            // Both listeners read the ShortcutItem from the clicked view's tag, so a view without
            // a tag is ignored.
            openListener = v -> openItemSettings(v);
            actionListener = v -> handleMissingPermission(v);

            inflater = LayoutInflater.from(context);
        }

        /**
         * Chooses the target screen by id, checking in order; the first match wins and anything
         * unmatched keeps FRAG_APP_SHORTCUTS. The Google, reddit and Twitch screens also get
         * hasUserAuth, the inverse of needsAuth. Example: "com.Slack" opens FRAG_SLACK_SHORTCUTS
         * with only the id argument.
         */
        private void openItemSettings(View v) {
            if (getActivity() == null) return;
            ShortcutItem item = (ShortcutItem) v.getTag();
            if (item == null) return;

            String id = item.meta.getId();
            if (TextUtils.isEmpty(id)) return;

            Bundle args = new Bundle();
            args.putString("id", id);
            String target = SettingsActivity.FRAG_APP_SHORTCUTS;

            if (Objects.equals(id, "sesame://device-files/")) {
                target = SettingsActivity.FRAG_FILE_SHORTCUTS;
            }
            else if (GoogleAuthController.PACKAGE_SCOPES.containsKey(id)) {
                target = SettingsActivity.FRAG_GOOGLE_SHORTCUTS;
                args.putBoolean("hasUserAuth", !item.needsAuth);
            }
            else if (ArrayUtils.contains(AppResources.redditBrowsers, id)) {
                target = SettingsActivity.FRAG_REDDIT_SHORTCUTS;
                args.putBoolean("hasUserAuth", !item.needsAuth);
            }
            else if (Objects.equals(id, "com.Slack")) {
                target = SettingsActivity.FRAG_SLACK_SHORTCUTS;
            }
            else if (Objects.equals(id, "com.spotify.music")) {
                target = SettingsActivity.FRAG_SPOTIFY_SHORTCUTS;
            }
            else if (Objects.equals(id, "org.telegram.messenger")) {
                target = SettingsActivity.FRAG_TELEGRAM_SHORTCUTS;
            }
            else if (Objects.equals(id, "tv.twitch.android.app")) {
                target = SettingsActivity.FRAG_TWITCH_SHORTCUTS;
                args.putBoolean("hasUserAuth", !item.needsAuth);
            }

            ((SettingsActivity) getActivity()).showFragment(target, args, false);
        }

        /**
         * Passed as the completion callback of the storage-access request.
         */
        private void refreshAfterPermission() {
            showPermissionRefreshPrompt();
        }

        /**
         * Dispatches the badge tap by id. Contacts and storage request runtime access. Google and
         * Tasker open the preferences screen at their item and show a toast. The rest start the
         * service's own sign-in flow, with fixed request codes. An id that matches nothing does
         * nothing.
         */
        private void handleMissingPermission(View v) {
            SettingsActivity settingsActivity = (SettingsActivity) getActivity();
            if (settingsActivity == null) return;
            ShortcutItem item = (ShortcutItem) v.getTag();
            if (item == null) return;
            String id = item.meta.getId();
            if (TextUtils.isEmpty(id)) return;

            if (StringUtils.textEquals(id, PackageNames.contactsPackage)) {
                String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};
                // Requested through the fragment, so the answer comes back to
                // onRequestPermissionsResult, which reloads the list.
                requestPermissions(perms, 106);
            }
            else if (StringUtils.textEquals(id, "sesame://device-files/")) {
                // Both this callback and the code-102 branch of onRequestPermissionsResult reach
                // showPermissionRefreshPrompt.
                PermissionUtils.requestStorageAccess(ShortcutsSettingsFragment.this, false, 102, () -> refreshAfterPermission());
            }
            else if (GoogleAuthController.PACKAGE_SCOPES.containsKey(id)) {
                Bundle args = new Bundle();
                args.putInt("ninja.sesame.app.extra.RESOURCE", R.id.itmGoogle);
                settingsActivity.showFragment(SettingsActivity.FRAG_PREFERENCES, args, false);
                Toast.makeText(settingsActivity, R.string.settings_shortcuts_missingPerm_googleToast, Toast.LENGTH_LONG).show();
            }
            else if (ArrayUtils.contains(AppResources.redditBrowsers, id)) {
                RedditCtrl.openRedditAuth(getActivity());
            }
            else if (StringUtils.textEquals(id, "com.Slack")) {
                SlackCtrl.startAuth(getActivity());
            }
            else if (StringUtils.textEquals(id, "com.spotify.music")) {
                SpotifyController.authorize(getActivity(), 150);
            }
            else if (StringUtils.textEquals(id, PackageNames.taskerPackage)) {
                Bundle args = new Bundle();
                args.putInt("ninja.sesame.app.extra.RESOURCE", R.id.itmTasker);
                settingsActivity.showFragment(SettingsActivity.FRAG_PREFERENCES, args, false);
                Toast.makeText(settingsActivity, R.string.settings_shortcuts_missingPerm_taskerToast, Toast.LENGTH_LONG).show();
            }
            else if (StringUtils.textEquals(id, "org.telegram.messenger")) {
                TelegramCtrl.startSignInFromFragment(ShortcutsSettingsFragment.this, 151);
            }
            else if (StringUtils.textEquals(id, "tv.twitch.android.app")) {
                TwitchController.startAuthActivity(settingsActivity, 152);
            }
        }

        /**
         * Besides counting, this sets purchasePos, titlePos and itemOffset, which getItemViewType
         * and onBindViewHolder rely on. It returns 0, hiding every row, when getActivity() is null.
         */
        @Override
        public int getItemCount() {
            Activity activity = (Activity) getActivity();
            if (activity == null) return 0;

            // the purchase row is only shown while nothing has been purchased
            boolean showPurchase = !Iab.isSuperOrActivationPurchased();
            purchasePos = showPurchase ? 0 : -1;
            titlePos = (showPurchase ? 1 : 0);
            itemOffset = titlePos + 1;

            // Example: unpurchased with 5 items gives 2 + 5 = 7 rows, and adapter positions 2 to 6
            // map to items 0 to 4.
            return itemOffset + shortcutItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Checked before titlePos; when purchased, purchasePos is -1 and position 0 falls
            // through to the title.
            if (position == purchasePos) {
                return R.layout.settings_frag_main_purchase_button;
            }
            else if (position == titlePos) {
                return R.layout.settings_item_config_title;
            }

            // Every position after the title is a shortcut row.
            return R.layout.settings_item_shortcut;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            if (position == purchasePos) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                PurchaseViewHolder holder = (PurchaseViewHolder) rawHolder;
                // SettingsActivity fills the description and button from the current purchase
                // state.
                SettingsActivity.updatePurchaseViews(activity, holder.purchaseDesc, holder.purchaseButton);
                return;
            }
            else if (position == titlePos) {
                TitleViewHolder holder = (TitleViewHolder) rawHolder;
                // The title shows how many items are listed, purchase and title rows not counted.
                holder.title.setText(getString(R.string.settings_shortcuts_appsListTitle, shortcutItems.size()));
                return;
            }

            // Example: with itemOffset 2, adapter position 4 reads shortcutItems index 2.
            final int itemPos = position - itemOffset;
            ItemViewHolder holder = (ItemViewHolder) rawHolder;
            ShortcutItem item = shortcutItems.get(itemPos);
            holder.label.setText(item.meta.getDisplayLabel());
            // Passing null clears decor left over from a recycled row.
            holder.labelDecor.setText(item.selected ? getString(R.string.settings_shortcuts_addNewLabelDecor) : null);

            // Both branches set visibility, tag and listener because holders are recycled; a stale
            // tag would send a tap to the wrong item.
            if (item.needsAuth) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setTag(item);
                holder.badge.setOnClickListener(actionListener);
            }
            else {
                holder.badge.setVisibility(View.GONE);
                holder.badge.setTag(null);
                holder.badge.setOnClickListener(null);
            }

            // Selected items get "make your own" texts: the plain text for 0, singular for 1,
            // plural above 1. Unselected items get count texts: singular for 1, plural for 0 and
            // above 1. detailCount starts at 0 in reloadShortcuts and only grows, so the final
            // else is not reached from there.
            if (item.selected && item.detailCount == 0) {
                holder.details.setText(
                    getString(R.string.settings_shortcuts_makeYourOwnDetail));
            }
            else if (item.selected && item.detailCount == 1) {
                holder.details.setText(
                    getString(R.string.settings_shortcuts_countMakeYourOwnDetail_singular,item.detailCount));
            }
            else if (item.selected && item.detailCount > 1) {
                holder.details.setText(
                    getString(R.string.settings_shortcuts_countMakeYourOwnDetail_plural,item.detailCount));
            }
            else if (!item.selected && item.detailCount == 1) {
                holder.details.setText(
                    getString(R.string.settings_shortcuts_countDetail_singular,item.detailCount));
            }
            else if ((!item.selected && item.detailCount == 0) || item.detailCount > 1) {
                holder.details.setText(
                    getString(R.string.settings_shortcuts_countDetail_plural,item.detailCount));
            }
            else {
                holder.details.setText(null);
            }

            // The tag carries the item so openItemSettings knows which app row was tapped.
            holder.container.setTag(item);
            holder.container.setOnClickListener(openListener);

            // Striping uses the item index rather than the adapter position, so shortcut rows
            // alternate the same way with or without the purchase row.
            holder.itemView.setBackgroundResource(
                (itemPos % 2) == 0 ?
                    R.color.settings_itemBg_evenRow :
                    R.color.settings_itemBg_oddRow
            );
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is already the layout id returned by getItemViewType.
            View root = inflater.inflate(viewType, parent, false);
            if (viewType == R.layout.settings_frag_main_purchase_button) {
                return new PurchaseViewHolder(root);
            }
            else if (viewType == R.layout.settings_item_config_title) {
                return new TitleViewHolder(root);
            }

            return new ItemViewHolder(root);
        }
    }

    /**
     * Returns false when detached, leaving the menu event unconsumed; otherwise it shows a toast,
     * starts the link-data updates and consumes the event.
     */
    private boolean onRefreshSelected(MenuItem item) {
        Activity activity = (Activity) getActivity();
        if (activity == null) return false;

        Toast.makeText(activity, R.string.settings_shortcuts_menu_refreshToast, Toast.LENGTH_SHORT).show();
        LinkDataUpdater.runUpdates("Main.Shorts");
        return true;
    }

    /**
     * Runs once per account as its silent sign-in finishes. Grants are OR-merged across accounts.
     * Example: account A grants key X's scope and B does not, so X stays true. Accounts whose
     * query fails are still counted, so the final apply still happens.
     */
    private void queryGoogleStatus(Set acctScopes, String acct, Set googleAccts, Task<GoogleSignInAccount> client) {
        try {
            GoogleSignInAccount gmail = client.getResult(ApiException.class);
            Set<Scope> grantedScopes = gmail.getGrantedScopes();

            for(String key : GoogleAuthController.PACKAGE_SCOPES.keySet()) {
                Scope scope = GoogleAuthController.PACKAGE_SCOPES.get(key);
                boolean isGranted = grantedScopes.contains(scope);
                // containsKey is checked before unboxing, since get on a missing key would return
                // null.
                boolean isPreviouslyGranted = grantStates.containsKey(key) && grantStates.get(key);
                grantStates.put(key, isGranted || isPreviouslyGranted);
            }
        }
        catch(ApiException error) {
             DebugLog.logError("Main.Shorts", "error %d: %s: unable query account status",
                     error.getStatusCode(),
                     CommonStatusCodes.getStatusCodeString(error.getStatusCode()));
        }
        catch(Throwable ignored) {
            DebugLog.logStackTrace("Main.Shorts", ignored);
        }

        // once every account has answered, the combined grant states are applied
        synchronized(acctScopes) {
            acctScopes.add(acct);
            if (acctScopes.size() == googleAccts.size()) applyAuthState();
        }
    }

    /**
     * Does nothing unless storage access is now held; otherwise it toasts and starts an
     * asynchronous media query with a MediaLinkCreator.
     */
    private void showPermissionRefreshPrompt() {
        if (PermissionUtils.hasReadOrManageStorageAccess(App.context)) {
            Toast.makeText(App.context, R.string.settings_shortcuts_menu_refreshToast, Toast.LENGTH_LONG).show();
            MediaStoreUtils.queryAsync(new MediaLinkCreator());
        }
    }

    /**
     * Recomputes every row from the current link data. Items are cleared only after the metadata
     * has been gathered and sorted.
     */
    private void reloadShortcuts() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Loads the AppResources tables read just below.
        AppResources.loadAppLists(activity);
        // selectedIds is the union of quick-search template keys, app link handlers, dialer
        // components and components answering CREATE_SHORTCUT; empty link keys are skipped.
        Set<String> selectedIds = new TreeSet<>();
        selectedIds.addAll(AppResources.quickSearchTemplates.keySet());
        selectedIds.addAll(Arrays.asList(AppResources.appLinkHandlers));
        for (Link.AppComponent component : AppResources.dialerAppComponents.values()) {
            String linkKey = LinkUtils.linkKey(component);
            if (!TextUtils.isEmpty(linkKey)) selectedIds.add(linkKey);
        }

        Intent shortcutIntent = new Intent("android.intent.action.CREATE_SHORTCUT");
        for (Link.AppComponent component : LinkGen.queryAppComponents(getActivity(), shortcutIntent, false)) {
            String linkKey = LinkUtils.linkKey(component);
            if (!TextUtils.isEmpty(linkKey)) selectedIds.add(linkKey);
        }

        List<Link.AppMeta> appMetas = App.syncManager.gatherAllLinks(Link.Type.APP_META);
        // Sorting by label fixes the row order shown in the list.
        Collections.sort(appMetas, LinkUtils.labelOrder);
        shortcutItems.clear();

        for (Link.AppMeta meta : appMetas) {
            // Null or inactive metadata never becomes a row.
            if (meta == null || !meta.active) continue;
            String key = LinkUtils.linkKey(meta);
            if (TextUtils.isEmpty(key)) continue;

            ShortcutItem item = new ShortcutItem(meta);
            item.selected = selectedIds.contains(key);
            item.detailCount = 0;

            // The TreeSet drops repeated child ids. Missing links and APP_COMPONENT links are not
            // counted. Example: children a, a, b, where a is a non-component link and b a
            // component, give a count of 1.
            for (String childId : new TreeSet<>(meta.childIds)) {
                Link link = App.syncManager.get(childId);
                if (link != null && link.getType() != Link.Type.APP_COMPONENT) {
                    item.detailCount += 1;
                }
            }

            // The contacts package also counts every CONTACT link held by the sync manager.
            if (Objects.equals(meta.getId(), PackageNames.contactsPackage)) {
                List<?> contacts = App.syncManager.gatherAllLinks(Link.Type.CONTACT);
                item.detailCount += contacts.size();
            }

            // Reset to false, then the check matching this key, if any, sets it from that
            // service's current permission, preference or sign-in state.
            item.needsAuth = false;
            if (StringUtils.textEquals(key, PackageNames.contactsPackage)) {
                item.needsAuth = !PermissionUtils.isPermissionGranted(App.context, Manifest.permission.READ_CONTACTS);
            }
            if (StringUtils.textEquals(key, "sesame://device-files/")) {
                item.needsAuth = !PermissionUtils.hasReadOrManageStorageAccess(App.context);
            }
            if (ArrayUtils.contains(AppResources.redditBrowsers, key)) {
                item.needsAuth = PrefsUtils.getStringDefault("reddit_auth_granted", null) == null;
            }
            if (StringUtils.textEquals(key, "com.Slack")) {
                // Slack needs auth while no teams are saved, and it is always selected.
                item.needsAuth = SlackCtrl.loadTeams().isEmpty();
                item.selected = true;
            }
            if (StringUtils.textEquals(key, "com.spotify.music")) {
                item.needsAuth = PrefsUtils.getStringDefault("spotify_auth_granted", null) == null;
            }
            if (StringUtils.textEquals(key, PackageNames.taskerPackage)) {
                boolean[] taskerPrefs = TaskerUtils.queryTaskerPrefs();
                // Both flags returned by queryTaskerPrefs must be true for Tasker to count as
                // authorized.
                item.needsAuth = !(taskerPrefs[0] && taskerPrefs[1]);
            }
            if (StringUtils.textEquals(key, "org.telegram.messenger")) {
                item.needsAuth = !TelegramUtils.isSignedIn(getActivity());
            }
            if (StringUtils.textEquals(key, "tv.twitch.android.app")) {
                item.needsAuth = PrefsUtils.getStringDefault("twitch_auth_granted", null) == null;
            }

            boolean isFileShortcut = Objects.equals(key, "sesame://device-files/");
            // An app with no selection, no auth need and no details is hidden; the device-files
            // entry always stays.
            if (item.selected || item.needsAuth || item.detailCount > 0 || isFileShortcut) {
                shortcutItems.add(item);
            }
        }

        // The first reload seeds every Google key as false; later reloads keep earlier values but
        // drop keys no longer in PACKAGE_SCOPES.
        if (grantStates.isEmpty()) {
            for(String key : GoogleAuthController.PACKAGE_SCOPES.keySet()) {
                grantStates.put(key, false);
            }
        }
        else {
            grantStates.keySet().retainAll(GoogleAuthController.PACKAGE_SCOPES.keySet());
        }

        final Set<String> googleAccts = GoogleAuthController.getAccounts(activity);
        // With no accounts every Google key becomes false and no callback runs, so the caller's
        // own applyAuthState applies these values.
        if (googleAccts.isEmpty()) {
            for (String key : GoogleAuthController.PACKAGE_SCOPES.keySet()) {
                grantStates.put(key, false);
            }
        }

        // A fresh set per reload, captured by that reload's callbacks, so each reload counts only
        // its own accounts.
        final Set<String> acctScopes = new TreeSet<>();
        for(String acct : googleAccts) {
            GoogleAuthController.signInSilently(activity, acct,
                (client) -> queryGoogleStatus(acctScopes, acct, googleAccts, client));
        }
    }

    /**
     * Only items whose id has an entry in grantStates are changed; other items keep the needsAuth
     * set by reloadShortcuts.
     */
    private void applyAuthState() {
        for(ShortcutItem item : shortcutItems) {
            String key = item.meta.getId();
            if (grantStates.containsKey(key)) item.needsAuth = !grantStates.get(key);
        }

        adapter.notifyDataSetChanged();
        SettingsActivity settingsActivity = (SettingsActivity) getActivity();
        if (settingsActivity == null) return;
        // The activity's warning follows SettingsModel.hasMissingPermissions, not the list's
        // badges.
        settingsActivity.setPermissionWarningVisible(SettingsModel.hasMissingPermissions());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage results also start the media refresh; every result, granted or not, rebuilds the
        // list.
        if (requestCode == 102) {
            showPermissionRefreshPrompt();
        }

        reloadShortcuts();
        applyAuthState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume picks up permission or sign-in changes made in other screens.
        reloadShortcuts();
        applyAuthState();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Removed again in onStop; any preference key triggers a full rebuild.
        PrefsUtils.registerListener(this);

        // The purchase-state action only reaches applyAuthState, whose notifyDataSetChanged makes
        // getItemCount recompute the purchase row.
        IntentFilter appFilters = SystemUtils.intentFilterForActions(
            "ninja.sesame.app.action.LINK_DATA_UPDATED",
            "ninja.sesame.app.action.UPDATE_SERVICE_STATE",
            "ninja.sesame.app.action.UPDATE_PURCHASE_STATE"
        );
        // The time actions only refresh the adapter and the warning; they do not rebuild the list.
        IntentFilter systemFilters = SystemUtils.intentFilterForActions(
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED
        );

        // App actions go through App.broadcastManager and the time actions through the context. onStop
        // must unregister both, because Context.unregisterReceiver throws for a receiver that is
        // not registered.
        App.broadcastManager.registerReceiver(dataReceiver, appFilters);
        App.context.registerReceiver(dataReceiver, systemFilters);
    }

    @Override
    public void onStop() {
        super.onStop();

        PrefsUtils.unregisterListener(this);

        App.broadcastManager.unregisterReceiver(dataReceiver);
        App.context.unregisterReceiver(dataReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The single menu entry starts a link-data refresh through onRefreshSelected.
        menu.add(R.string.settings_shortcuts_menu_refreshLabel).
            setOnMenuItemClickListener(item -> onRefreshSelected(item));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.settings_frag_main_shortcuts, container, false);
        // The adapter is made before the list is attached, so applyAuthState has an adapter to
        // notify once the fragment resumes.
        adapter = new ShortcutsAdapter(inflater.getContext());
        RecyclerView listView = fragView.findViewById(R.id.settings_configsRecycler);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        // BaseSettingsFragment.onStart applies this title and the hidden up arrow to the settings
        // toolbar.
        setTitle2(getString(R.string.app_name));
        setHomeUpEnabled(false);
        setHasOptionsMenu(true);

        return fragView;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // The key is ignored; any change rebuilds the list and reapplies the auth state.
        reloadShortcuts();
        applyAuthState();
    }
}
