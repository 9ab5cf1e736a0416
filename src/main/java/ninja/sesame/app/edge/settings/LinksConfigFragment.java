/*
 * Shows the links of one app, picked by the "id" argument, as one RecyclerView list and lets the
 * user add, toggle and remove them. onCreateView resolves the app meta and queries the app's
 * create-shortcut activities; reloadLinks gathers, filters and sorts child links and hands them to
 * ConfigAdapter.updateItems, which splits them into user and other links and assigns each
 * section's row positions. Reloads happen on resume, on the link-data broadcast received between
 * onStart and onStop, and after toggle-all. A launcher-shortcut row's index goes out and back as
 * request code index + 200, so launcherShortcuts must keep its order meanwhile.
 */
package ninja.sesame.app.edge.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.links.BitmapUtils;
import app.links.LinkActions;
import app.links.LinkGen;
import app.links.LinkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.core.PackageNames;

import app.pinned.PinnedIds;
import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.shortcuts.ShortcutActions;

import app.util.LauncherUtils;
import app.util.StringUtils;
import app.util.SystemUtils;
import app.util.TypefaceUtils;
import app.util.ViewUtils;

import app.ui.AddLinkHolder;
import app.ui.LauncherShortcutHolder;
import ui.InflatableViewHolder;
import ui.TitleViewHolder;

import bridge.BridgeUtils;

import app.background.DeepLinkController;

public class LinksConfigFragment extends BaseSettingsFragment {
    /**
     * Set in onCreateView from the "id" argument; most methods return early while it is null, and
     * a failed lookup pops the fragment instead of building a view.
     */
    protected Link.AppMeta appMeta;

    /**
     * Set in onCreateOptionsMenu; its tag holds the current toggle state as a Boolean, which its
     * click handler flips.
     */
    protected Button toggleAllButton;
    protected RecyclerView recyclerView;
    /**
     * Create-shortcut activities of the app, filled in onCreateView. The index of an entry plus
     * 200 is the request code used to start it, and onActivityResult subtracts 200 to find the
     * same entry again.
     */
    protected List<Link.AppComponent> launcherShortcuts = new ArrayList<>();

    /**
     * Read from the bridge config bundle in onStart. It stays -1 when there is no bundle or key, which
     * onActivityResult treats as below 10200. updateItems passes it to LinkUtils.isPinnedOrUser.
     */
    protected int savedVersionCode = -1;

    /**
     * Layout for the add row and also its view type, since view types here are layout ids;
     * setAddLayoutRes can swap it, and it must differ from the other layouts used in
     * getItemViewType or onCreateViewHolder builds the wrong holder.
     */
    private int addLayoutRes = R.layout.settings_item_linksconfig_add_quicksearch;
    /**
     * When true, the add row's field is emptied right after its text is read, in both the editor
     * action and the add button.
     */
    private boolean clearAfterAdd = true;
    /**
     * Optional nested adapter set by setAdapter; when it has items, its rows are placed first in
     * the list, ahead of every other section.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = null;

    /**
     * One adapter instance for the fragment's lifetime; the recycler view is pointed at it in
     * onCreateView, and reloadLinks only feeds it new data.
     */
    private ConfigAdapter configAdapter = new ConfigAdapter();

    /**
     * Registered in onStart and removed in onStop, so broadcast-driven reloads happen only in that
     * window; a failing reload is logged rather than thrown out of onReceive.
     */
    private BroadcastReceiver linkDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                reloadLinks();
            } catch (Throwable t) {
                DebugLog.logStackTrace("LinksConfig", t);
            }
        }
    };

    /**
     * Gathers the links listed in meta.childIds; for the contacts package every contact-type link
     * is added as well. reloadLinks edits the returned list in place, removing entries and sorting
     * it.
     */
    private static List<Link> collectChildLinks(Link.AppMeta meta) {
        List<Link> children = App.syncManager.gatherLinks(meta.childIds);

        if (TextUtils.equals(meta.getId(), PackageNames.contactsPackage)) {
            // contacts also list all contact links
            children.addAll(App.syncManager.gatherAllLinks(Link.Type.CONTACT));
        }

        return children;
    }

    private boolean hasAdapter() {
        return (adapter != null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is null when onCreateView popped the fragment for a missing argument or app
        // meta; the same guard appears in onStart, onStop and onCreateOptionsMenu.
        if (getView() == null) {
            return;
        }

        // Reloads on every resume, in addition to the broadcast-driven reloads while started.
        reloadLinks();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() == null) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Bundle config = BridgeUtils.getConfigConnectionBundle(activity);
        // Read again on every onStart call. It is -1 when the bundle or its "versionCode" key is
        // missing.
        savedVersionCode = config != null ? config.getInt("versionCode", -1) : -1;

        // Paired with unregisterReceiver in onStop.
        App.broadcastManager.registerReceiver(
            linkDataReceiver, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        // Each start returns the list to its top row.
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getView() == null) {
            return;
        }

        // Hides the soft keyboard for getView()'s window before the receiver is removed and a store
        // request tagged "LinksConfig" is sent.
        final InputMethodManager keyboard = ((InputMethodManager)
            App.context.getSystemService(Context.INPUT_METHOD_SERVICE));

        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        App.broadcastManager.unregisterReceiver(linkDataReceiver);
        App.broadcastManager.sendBroadcast(
            new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                .putExtra("ninja.sesame.app.extra.DATA", "LinksConfig")
        );
    }

    /**
     * Creates a user link from the typed text under the given parent, stores it, records it as a
     * child of appMeta and broadcasts a data update. Returns false for a missing appMeta or empty
     * text and true otherwise, even when LinkGen.createUserLink returns null and nothing is added.
     */
    protected boolean addLinkFromText(final Link parent, final CharSequence text) {
        if (appMeta == null) {
            return false;
        }

        if (TextUtils.isEmpty(text)) {
            return false;
        }

        final String query = StringUtils.nullToEmpty(text);
        final Link quick = LinkGen.createUserLink(parent, query);

        if (quick != null) {
            quick.lastUsed = System.currentTimeMillis();
            App.syncManager.put(quick);
            // Adding the id to childIds is what makes collectChildLinks return the new link on the
            // next reload.
            appMeta.childIds.add(quick.getId());

            Toast.makeText(
                getActivity(), getString(R.string.settings_linksConfig_addToast, quick.getDisplayLabel()), Toast.LENGTH_SHORT)
                .show();

            // This is the action linkDataReceiver is registered for, so a started fragment reloads
            // its list; the second broadcast requests a store tagged with the add path.
            App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
            App.broadcastManager.sendBroadcast(
                new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                    .putExtra("ninja.sesame.app.extra.DATA", "LinkConfig.onAddNew")
            );
        }

        return true;
    }

    /**
     * Wires the add row's three optional views; each listener reads appMeta and clearAfterAdd when
     * it fires, not when it is attached.
     */
    protected void setupAddRow(final AddLinkHolder addItem) {
        if (addItem.inputView != null) {
            addItem.inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (appMeta == null) {
                        return false;
                    }

                    // The parent is this app's entry in AppResources.dialerAppComponents when one
                    // exists, otherwise appMeta itself; the add button below picks it the same
                    // way.
                    Link parent = LinkUtils.findByParent(AppResources.dialerAppComponents.values(), appMeta.getId());

                    if (parent == null) {
                        parent = appMeta;
                    }

                    // The text is read before the optional clear, then passed on; the returned
                    // boolean tells the editor whether the action was handled.
                    final CharSequence query = addItem.inputView.getText();

                    if (clearAfterAdd) {
                        addItem.inputView.setText("");
                    }

                    return addLinkFromText(parent, query);
                }
            });
        }

        if (addItem.clearButton != null) {
            addItem.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the keyboard, empties the field and drops its focus. Does nothing
                    // without getActivity() or an input view.
                    if (getActivity() == null || addItem.inputView == null) {
                        return;
                    }

                    final TextView editor = addItem.inputView;
                    final InputMethodManager keyboard = ((InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));

                    if (keyboard != null) {
                        keyboard.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                    }

                    editor.setText("");
                    editor.clearFocus();
                }
            });
        }

        // Same flow as the editor action, except that nothing happens without an input view and
        // the result of addLinkFromText is ignored.
        if (addItem.addButton != null) {
            addItem.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appMeta == null) {
                        return;
                    }

                    Link parent = LinkUtils.findByParent(AppResources.dialerAppComponents.values(), appMeta.getId());
                    if (parent == null) {
                        parent = appMeta;
                    }

                    final TextView editor = addItem.inputView;
                    if (editor != null) {
                        final CharSequence query = addItem.inputView.getText();

                        if (clearAfterAdd) {
                            addItem.inputView.setText("");
                        }

                        addLinkFromText(parent, query);
                    }
                }
            });
        }
    }

    /**
     * Styles a newly created add row, called from onCreateViewHolder. The browser hint is set
     * after the dialer hint, so an app found in both lists shows the browser hint.
     */
    protected void styleAddRow(final AddLinkHolder addItem) {
        if (appMeta == null) {
            return;
        }

        if (addItem.hintView != null) {
            if (LinkUtils.findByParent(AppResources.dialerAppComponents.values(), appMeta.getId()) != null) {
                addItem.hintView.setHint(getString(R.string.settings_linksConfig_addNewDialerHint));
            }

            if (ArrayUtils.contains(AppResources.appLinkHandlers, appMeta.getId())) {
                addItem.hintView.setHint(getString(R.string.settings_linksConfig_addNewBrowserHint));
            }
        }

        TypefaceUtils.applyTypeface(addItem.itemView, AppResources.lightFont);

        if (addItem.addButton != null) {
            TypefaceUtils.applyTypeface(addItem.addButton, AppResources.boldFont);
        }

        if (addItem.clearButton != null) {
            TypefaceUtils.applyTypeface(addItem.clearButton, AppResources.boldFont);
        }
    }

    protected void setClearAfterAdd(boolean clearAfterAdd) {
        this.clearAfterAdd = clearAfterAdd;
    }

    /**
     * Must be set before reloadLinks runs for nested rows to appear, because updateItems checks
     * the nested adapter's item count only when it rebuilds positions.
     */
    protected void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
    }

    protected void setAddLayoutRes(int layoutRes) {
        this.addLayoutRes = layoutRes;
    }

    /**
     * Rebuilds the adapter's data from appMeta. Does nothing until appMeta is set and getActivity() is
     * non-null.
     */
    protected void reloadLinks() {
        if (appMeta == null || getActivity() == null) {
            return;
        }

        // Prunes appMeta.pinnedIds through PinnedIds.prunePinned before the pinned row counts them
        // during binding.
        appMeta.pinnedIds = PinnedIds.prunePinned(getActivity(), appMeta.pinnedIds);

        // the add-new row is shown for link handlers, quick-search apps and special links
        final boolean canAdd =
            ArrayUtils.contains(AppResources.appLinkHandlers, appMeta.getId())
                || AppResources.quickSearchTemplates.containsKey(appMeta.getId())
                || LinkUtils.findByParent(AppResources.dialerAppComponents.values(), appMeta.getId()) != null;

        // Rebuilt from scratch on each reload, so links added or removed since the last call are
        // picked up.
        final List<Link> childLinks = collectChildLinks(appMeta);

        // drop null and app-component links from the child-link list
        for (Iterator<Link> i = childLinks.iterator(); i.hasNext();) {
            final Link link = i.next();

            // APP_COMPONENT children are not listed as link rows; the launcher section shows
            // launcherShortcuts instead.
            if (link == null || link.getType() == Link.Type.APP_COMPONENT) {
                i.remove();
            }
        }

        // Sorting by label fixes the row order inside both the user and other sections, since
        // updateItems splits the list without reordering it.
        Collections.sort(childLinks, LinkUtils.labelOrder);

        // canAdd becomes the adapter's hasPinnedSection flag, which decides the add row and, with
        // any shortcuts, the launcher title.
        configAdapter.updateItems(canAdd, launcherShortcuts, childLinks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (appMeta == null) {
            return;
        }

        // A canceled shortcut activity adds nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // handle incoming launcher shortcuts
        try {
            // Undoes the offset set when the row's shortcut activity was started: request code 203
            // selects launcherShortcuts index 3. A code outside the list, or null data, throws and
            // lands in the outer catch.
            final int launcherShortcutPosition = requestCode - 200;
            final Link.AppComponent launcherShortcut = launcherShortcuts.get(launcherShortcutPosition);

            final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            final Intent.ShortcutIconResource iconRes =
                data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

            // shortcut intent
            Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // validate
            if (TextUtils.isEmpty(name) || intent == null) {
                // Without a name or intent in the legacy extras, API levels below 26 stop with the
                // error toast; 26 and above go on to the dialog or the pin-request path depending
                // on savedVersionCode.
                if (Build.VERSION.SDK_INT < 26) {
                    Toast
                        .makeText(getActivity(), R.string.settings_linksConfig_addLauncherShortcutErrorToast,
                            Toast.LENGTH_SHORT)
                        .show();

                    return;
                }
                else {
                    // Shows a dialog naming this app instead of reading the pin request; the main
                    // handler shows it 500 ms later.
                    if (savedVersionCode < 10200) {
                        final String msg = getString(R.string.settings_linksConfig_addLauncherShortcutErrorMsg,
                            appMeta.getDisplayLabel());

                        final AlertDialog dialog =
                            new AlertDialog.Builder(activity)
                                .setTitle(R.string.settings_linksConfig_addLauncherShortcutErrorTitle)
                                .setMessage(msg)
                                .setPositiveButton(R.string.all_okButton, ViewUtils.dismissListener)
                                .create();

                        App.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.show();
                            }
                        }, 500L);

                        return;
                    }
                    else {
                        // API 26+: read the pin request through LauncherApps
                        final LauncherApps launcherApps = ((LauncherApps)
                            App.context.getSystemService(Context.LAUNCHER_APPS_SERVICE));

                        // Reads the pin request carried by the result intent; a null ShortcutInfo
                        // ends with the error toast.
                        final LauncherApps.PinItemRequest pinRequest =
                            launcherApps.getPinItemRequest(data);

                        final ShortcutInfo shortcutInfo = pinRequest.getShortcutInfo();
                        if (shortcutInfo == null) {
                            Toast
                                .makeText(getActivity(),
                                    R.string.settings_linksConfig_addLauncherShortcutErrorToast,
                                    Toast.LENGTH_SHORT)
                                .show();

                            return;
                        }

                        final String shortcutAppId = shortcutInfo.getPackage();
                        // Only when BridgeUtils.requestPinShortcut returns true are the shortcut
                        // app's static links refreshed and the added toast shown, labeled with the
                        // short label or, if that is empty, the long label.
                        if (BridgeUtils.requestPinShortcut(activity, pinRequest)) {
                            final String label = StringUtils.nullToEmpty(
                                (!TextUtils.isEmpty(shortcutInfo.getShortLabel()))
                                    ? shortcutInfo.getShortLabel()
                                    : shortcutInfo.getLongLabel());

                            new DeepLinkController.StaticLinkUpdateAsync(shortcutAppId)
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                            Toast
                                .makeText(getActivity(), getString(R.string.settings_linksConfig_addToast, label),
                                    Toast.LENGTH_SHORT)
                                .show();
                        }
                        else {
                            Toast
                                .makeText(getActivity(),
                                    R.string.settings_linksConfig_addLauncherShortcutErrorToast,
                                    Toast.LENGTH_SHORT)
                                .show();
                        }

                        // This path builds no StaticIntentDeepLink and skips the broadcasts below.
                        return;
                    }
                }
            }

            // Huawei contacts shortcuts use a custom action; replace it with a plain call intent
            if (TextUtils.equals(intent.getAction(), "com.android.contacts.action.CHOOSE_SUB_HUAWEI")) {
                final Intent adjusted = new Intent(Intent.ACTION_CALL, intent.getData());
                // Keeps the original intent's flags and adds FLAG_ACTIVITY_CLEAR_TOP; only the
                // data URI is carried over, not extras or component.
                adjusted.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent = adjusted;
            }

            // find parent
            final String parentId = LinkUtils.linkKey(appMeta);

            // calculate id
            final boolean isContactsParent = Objects.equals(parentId, PackageNames.contactsPackage);

            final Uri.Builder idUriBuilder = new Uri.Builder()
                .scheme("deeplink")
                .authority(parentId)
                .path("user");

            if (isContactsParent) {
                idUriBuilder.appendPath("contact");
            }

            final String linkId = idUriBuilder
                .appendPath("launcherShortcut")
                .appendPath(name)
                .encodedFragment(StringUtils.md5Hex(StringUtils.intentToString(intent)))
                .build()
                .toString();

            // save icon, if available
            Uri iconUri = null;
            if (icon == null) {
                icon = null;
            }

            // if EXTRA_SHORTCUT_ICON is null, check EXTRA_SHORTCUT_ICON_RESOURCE
            if (icon == null && iconRes != null) {
                // Looks up the resource named by EXTRA_SHORTCUT_ICON_RESOURCE in the other app's
                // resources; getIdentifier returns 0 when it is not found, which leaves the icon
                // null, and any failure is logged with the icon still null.
                try {
                    int iconResId = getActivity().getPackageManager()
                        .getResourcesForApplication(iconRes.packageName)
                        .getIdentifier(iconRes.resourceName, null, null);

                    Uri iconResUri = (iconResId == 0)
                        ? null
                        : SystemUtils.resourceUri(iconRes.packageName, iconResId);

                    if (iconResUri != null) {
                        icon = BitmapUtils.loadBitmap(getActivity(), iconResUri);
                    }
                }
                catch (Throwable t1) {
                    DebugLog.logStackTrace("LinksConfig", t1);
                }
            }

            // if still no icon, try the shortcut activity's icon; a temporary bitmap is recycled after saving
            boolean parentIconTemp;
            // Falls back to the create-shortcut activity's own icon, looked up by the component
            // name stored as the shortcut's id; tried only when that shortcut has an icon URI.
            if (icon == null && launcherShortcut.getIconUri() != null) {
                try {
                    Drawable parentIcon = getActivity().getPackageManager()
                        .getActivityIcon(ComponentName.unflattenFromString(launcherShortcut.getId()));

                    icon = BitmapUtils.drawableToBitmap(parentIcon);
                    // parentIconTemp stays false only when the activity icon was a BitmapDrawable;
                    // every other path, including the extras and resource icons, leaves it true.
                    parentIconTemp = !(parentIcon instanceof BitmapDrawable);
                }
                catch (Throwable t2) {
                    DebugLog.logStackTrace("LinksConfig", t2);
                    parentIconTemp = true;
                }
            }
            else {
                parentIconTemp = true;
            }

            if (icon != null) {
                // The icon is saved under the link id and the returned URI goes on the link; with
                // no icon the link keeps a null iconUri.
                iconUri = BitmapUtils.saveIcon(getActivity(), linkId, icon);

                if (parentIconTemp) {
                    icon.recycle();
                }
            }

            final Link.StaticIntentDeepLink staticLink = new Link.StaticIntentDeepLink(linkId);
            staticLink.parentId = parentId;
            staticLink.displayLabel = name;
            // The intent is stored as an intent: URI string through URI_INTENT_SCHEME.
            staticLink.intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
            staticLink.iconUri = iconUri;

            // a known link is updated in place; a new one is added to the app meta
            final Link.StaticIntentDeepLink hasLink =
                (Link.StaticIntentDeepLink) App.syncManager.get(staticLink.getId());

            if (hasLink != null) {
                hasLink.updateData(staticLink);
                // Both branches pass the new staticLink to recordOpen, not the stored hasLink.
                LinkActions.recordOpen(staticLink);
            }
            else if (appMeta != null) {
                LinkActions.recordOpen(staticLink);
                appMeta.childIds.add(staticLink.getId());
                App.syncManager.put(staticLink);
            }

            Toast
                .makeText(getActivity(), getString(R.string.settings_linksConfig_addToast, name), Toast.LENGTH_SHORT)
                .show();

            // Same pair of broadcasts as the add row, tagged for the launcher-shortcut path.
            App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
            App.broadcastManager.sendBroadcast(
                new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                    .putExtra("ninja.sesame.app.extra.DATA", "LinkConfig.newLauncherShortcut")
            );
        }
        catch (Throwable t) {
            // Any throw from the block, including a bad request code or null data, is logged and
            // reported with the generic error toast.
            DebugLog.logStackTrace("LinksConfig", t);

            Toast
                .makeText(
                    getActivity(), R.string.settings_linksConfig_addLauncherShortcutErrorToast, Toast.LENGTH_SHORT)
                .show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getView() == null) {
            return;
        }

        // The inflated menu item's action view holds the toggle button.
        inflater.inflate(R.menu.settings_toggle_all, menu);

        final MenuItem toggleAll = menu.findItem(R.id.settings_actionBarToggleAllItem);
        final View toggleAllRoot = toggleAll.getActionView();
        TypefaceUtils.applyTypeface(toggleAllRoot, AppResources.boldFont);

        // grab a ref to reset its label if toggle all
        toggleAllButton = (Button) toggleAllRoot.findViewById(R.id.settings_actionBarToggleAll);
        if (toggleAllButton == null) {
            return;
        }

        // the toggle shows "off" if any child link other than an APP_COMPONENT is active
        boolean toggledState = false;

        // Example: active flags false, true, false give true at the second child, so the label
        // reads Off.
        if (appMeta != null) {
            for (Link child : collectChildLinks(appMeta)) {
                if (child == null || child.getType() == Link.Type.APP_COMPONENT) {
                    continue;
                }

                toggledState = child.active;
                if (toggledState) {
                    break;
                }
            }
        }

        // The tag stores the state the label describes; the click handler flips it.
        toggleAllButton.setTag(toggledState);
        toggleAllButton.setText(toggledState
            ? R.string.settings_linksConfig_actionBarToggleAllOff
            : R.string.settings_linksConfig_actionBarToggleAllOn);

        toggleAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing tag counts as false, so the first click then sets every link active.
                Boolean nextState = (Boolean) view.getTag();
                if (nextState == null) {
                    nextState = true;
                }
                else {
                    nextState = !nextState;
                }

                toggleAllButton.setText(nextState
                    ? R.string.settings_linksConfig_actionBarToggleAllOff
                    : R.string.settings_linksConfig_actionBarToggleAllOn);

                view.setTag(nextState);

                // Only the in-memory active flags change here; reloadLinks then rebinds the
                // switches to show them.
                if (appMeta != null) {
                    for (Link child : collectChildLinks(appMeta)) {
                        if (child == null || child.getType() == Link.Type.APP_COMPONENT) {
                            continue;
                        }

                        child.active = nextState;
                    }
                }

                reloadLinks();
            }
        });

        // Reloads once after the toggle is set up, in addition to the reload in onResume.
        reloadLinks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        final Bundle args = getArguments();
        // Without arguments the id is null and the fragment closes below.
        final String pkg = (args == null) ? null : args.getString("id");

        // if pkg is missing or has no AppMeta, close
        if (TextUtils.isEmpty(pkg)) {
            DebugLog.logError("LinksConfig", "Failed to retrieve pkg argument from fragment bundle");

            // Popping and returning null leaves getView() null, which the lifecycle methods check
            // before touching views.
            getParentFragmentManager().popBackStack();

            return null;
        }

        appMeta = (Link.AppMeta) App.syncManager.get(pkg);
        if (appMeta == null) {
            DebugLog.logError("LinksConfig", "Failed to get AppMeta for pkg='%s'", pkg);

            getParentFragmentManager().popBackStack();

            return null;
        }

        // query for any launcher shortcuts this app has available
        final Intent filter = new Intent(Intent.ACTION_CREATE_SHORTCUT)
            .setPackage(pkg);

        // Cleared before refilling so a recreated view does not append duplicates. Its order fixes
        // the request codes onActivityResult decodes.
        launcherShortcuts.clear();
        launcherShortcuts.addAll(LinkGen.queryAppComponents(context, filter, false));

        final View v = inflater.inflate(R.layout.settings_frag_linksconfig, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.settings_config_recycler);
        if (recyclerView != null) {
            // Attaching the adapter now lets later reloadLinks calls fill the list.
            recyclerView.setAdapter(configAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        }

        setTitle2(appMeta.getDisplayLabel());
        setHomeUpEnabled(true);

        TypefaceUtils.applyTypeface(v, AppResources.lightFont);
        // Views tagged "TITLE" get the bold font after the whole tree got the light one, so the
        // order of these two calls matters.
        ViewUtils.visitViews(v, new ViewUtils.ViewVisitor() {
            @Override
            public void visit(View view) {
                if (Objects.equals(view.getTag(), "TITLE")) {
                    TypefaceUtils.applyTypeface(view, AppResources.boldFont);
                }
            }
        });

        // Leads to onCreateOptionsMenu, where the toggle-all button is built.
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Flattens several sections into one list: nested adapter rows, launcher title, add row,
     * launcher shortcut rows, the pinned row, the hidden-contacts row, separators, user links and
     * other links. updateItems computes every row position once; getItemCount, getItemViewType and
     * onBindViewHolder then compare against those fields, so all four must change together.
     */
    class ConfigAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Lets HiddenContactsListener reach the fragment's activity.
         */
        final LinksConfigFragment fragment = LinksConfigFragment.this;

        /**
         * Holds reloadLinks' canAdd value; it controls the add row, not the pinned row.
         */
        private boolean hasPinnedSection = false;
        private List<Link.AppComponent> shortcutItems = new ArrayList<>();
        private List<Link> userLinks = new ArrayList<>();
        private List<Link> otherLinks = new ArrayList<>();
        /**
         * The view type last returned for a nested row; onCreateViewHolder hands creation to the
         * nested adapter only for this value.
         */
        private int nestedViewType = -1;

        private boolean hasNestedAdapter = false;
        private boolean hasLauncherSection = false;
        private boolean hasLinkSection = false;
        private boolean hasHiddenContactsRow = false;
        private boolean hasUserSection = false;
        private boolean hasOtherSection = false;

        /**
         * Row positions computed by updateItems; an absent section gets NO_POSITION (-1), which no
         * real position equals.
         */
        private int nestedPosition = RecyclerView.NO_POSITION;
        private int addTitlePosition = RecyclerView.NO_POSITION;
        private int addRowPosition = RecyclerView.NO_POSITION;
        private int shortcutStartPosition = RecyclerView.NO_POSITION;
        private int shortcutEndPosition = RecyclerView.NO_POSITION;
        private int pinnedPosition = RecyclerView.NO_POSITION;
        private int hiddenContactsPosition = RecyclerView.NO_POSITION;
        private int separatorPosition = RecyclerView.NO_POSITION;
        private int userTitlePosition = RecyclerView.NO_POSITION;
        /**
         * The separator after the user links; onBindViewHolder uses position < userEndPosition to
         * tell user rows from other rows.
         */
        private int userEndPosition = RecyclerView.NO_POSITION;
        private int appsTitlePosition = RecyclerView.NO_POSITION;

        /**
         * The remove icon's tag holds the row's link, set in onBindViewHolder; removal runs only
         * from an Activity context.
         */
        private View.OnClickListener removeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Link link = (Link) view.getTag();
                final Context context = view.getContext();

                if (link != null && context instanceof Activity) {
                    ShortcutActions.removeLink((Activity) context, link);
                }
            }
        };

        /**
         * Writes a switch change into the tagged link's active flag; a null tag, as set during
         * binding, makes it a no-op.
         */
        private CompoundButton.OnCheckedChangeListener activeChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Link link = (Link) compoundButton.getTag();
                if (link == null) {
                    return;
                }

                link.active = isChecked;
            }
        };

        /**
         * One shared instance, used for binding the hidden-contacts switch and by
         * HiddenContactsNegativeListener when Cancel rebinds it.
         */
        CompoundButton.OnCheckedChangeListener hiddenContactsListener =
            new HiddenContactsListener(this);

        /**
         * Counts the same rows updateItems positions. Example: no nested adapter, add row shown, 2
         * launcher shortcuts, 1 user link, 3 other links, not contacts: 2 + 1 + 2 + 1 pinned + 1
         * hr + 2 + 1 + 1 + 3 = 14, matching positions 0 to 13.
         */
        @Override
        public int getItemCount() {
            int groupCount = 0;

            // add nested view group, if any
            if (hasNestedAdapter) {
                // Read live, while nestedPosition and later positions were fixed in updateItems,
                // so a change in the nested count needs another updateItems call.
                groupCount += adapter.getItemCount();
            }

            // launcher section = title row + hr, plus the add row if shown
            if (hasLauncherSection) {
                groupCount += 2; // title + hr
                groupCount += (hasPinnedSection ? 1 : 0); // add row, if necessary
            }

            // launcher shortcut rows
            groupCount += shortcutItems.size();

            groupCount += (hasLinkSection ? 1 : 0); // pinned shortcuts row, if any links exist
            groupCount += (hasHiddenContactsRow ? 1 : 0); // if hidden contacts show/hide row exists

            if (hasHiddenContactsRow || hasLinkSection) {
                groupCount += 1; // hr
            }

            if (hasUserSection) {
                groupCount += 2; // user section title + hr
            }

            groupCount += userLinks.size();

            if (hasOtherSection) {
                groupCount += 1; // apps section title
            }

            groupCount += otherLinks.size();

            return groupCount;
        }

        /**
         * View types are layout resource ids, except for nested rows, which keep the nested
         * adapter's own types.
         */
        @Override
        public int getItemViewType(int position) {
            // all title rows share the same xml resource.

            if (hasNestedAdapter && position >= nestedPosition
                    && position < nestedPosition + adapter.getItemCount()) {
                nestedViewType = adapter.getItemViewType(position - nestedPosition);
                return nestedViewType;
            }

            if (position == addTitlePosition ||
                    position == userTitlePosition ||
                    position == appsTitlePosition) {
                return R.layout.settings_item_config_title;
            }

            if (position == addRowPosition) {
                return addLayoutRes;
            }

            // Must stay after the title and add-row checks: with an add row but no shortcuts,
            // shortcutStartPosition is -1 while shortcutEndPosition is 2, so positions 0 and 1
            // would also fall in this range.
            if (position >= shortcutStartPosition && position < shortcutEndPosition) {
                return R.layout.settings_item_linksconfig_add_launcher;
            }

            if ((position == shortcutEndPosition) ||
                    (position == separatorPosition) ||
                    (position == userEndPosition)) {
                return R.layout.hr;
            }

            // Pinned, hidden-contacts and link rows share the inflatable layout and are told apart
            // in onBindViewHolder.
            return R.layout.settings_item_view_inflatable;
        }

        /**
         * Dispatches on the same positions as getItemViewType; the first matching branch wins, so
         * the order of the checks matters.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // assumes all SettingsItemViews will have a min height
            if (holder.itemView instanceof SettingsItemView) {
                holder.itemView.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.settings_item_minHeight));
            }

            if (hasNestedAdapter && position >= nestedPosition
                    && position < nestedPosition + adapter.getItemCount()) {
                adapter.onBindViewHolder(holder, position - nestedPosition);
            }
            // hr separators
            else if ((position == shortcutEndPosition) ||
                    (position == separatorPosition) ||
                    (position == userEndPosition)) {
                // nothing to set here
            }
            // normal title rows
            else if (position == addTitlePosition) {
                TitleViewHolder th = (TitleViewHolder) holder;
                th.title.setText(R.string.settings_linksConfig_addNewTitle);
            }
            // add-new item view
            else if (position == addRowPosition) {
                AddLinkHolder addHolder = (AddLinkHolder) holder;
                LinksConfigFragment.this.setupAddRow(addHolder);
            }
            // pinned shortcuts configuration item
            else if (position == pinnedPosition) {
                final SettingsItemView itemView = (SettingsItemView) holder.itemView;

                // Raises the minimum height set above by 6 dp for this row.
                itemView.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.settings_item_minHeight) +
                        Math.round(SystemUtils.dpToPx(6.0F)));

                itemView.setLabelDecor("");
                itemView.setEnabled(true);
                itemView.setHasSwitch(false);
                itemView.setHasRemove(false);
                itemView.setBackgroundColor(Color.TRANSPARENT);

                itemView.setLabel(getString(R.string.settings_linksConfig_configPinnedTitle));

                final boolean isHomeAppInstalled = LauncherUtils.isHomeAppInstalled(activity);
                final int numImported = (appMeta == null)
                    ? 0
                    : PinnedIds.count(appMeta.pinnedIds);

                // Example: one pinned id selects the singular detail string; zero or two select
                // the plural one.
                final int detailRes = (numImported == 1)
                    ? R.string.settings_linksConfig_configPinnedDetail_countSingular
                    : R.string.settings_linksConfig_configPinnedDetail_countPlural;

                final String disabledText = isHomeAppInstalled
                    ? ""
                    : (" " + getString(R.string.settings_linksConfig_configPinnedDetail_disabled));

                itemView.setDetails(getString(detailRes, numImported) + disabledText);

                // Without a home app the disabled note is appended and the row cannot be clicked;
                // otherwise ShortcutActions.pinnedConfigClickListener handles clicks and gets
                // appMeta through the view tag.
                if (!isHomeAppInstalled) {
                    itemView.setEnabled(false);
                    itemView.setClickable(false);
                }
                else {
                    itemView.setTag(appMeta);
                    itemView.setOnClickListener(ShortcutActions.pinnedConfigClickListener);
                }
            }
            // launcher shortcut items
            else if (holder instanceof LauncherShortcutHolder) {
                LauncherShortcutHolder launcher = (LauncherShortcutHolder) holder;

                // determine shortcut item's index
                final int shortcutIndex = (position - shortcutStartPosition);

                final Link.AppComponent shortcut = shortcutItems.get(shortcutIndex);
                launcher.iconView.setImageURI(shortcut.getIconUri());
                launcher.labelView.setText(shortcut.getDisplayLabel());

                final String id = shortcut.getId();

                // Rebuilds a ComponentName from the flattened id captured above and starts it for
                // a result with code index + 200.
                launcher.launchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ComponentName comp = ComponentName.unflattenFromString(id);
                        final Intent launcherShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

                        launcherShortcutIntent.setComponent(comp);

                        try {
                            LinksConfigFragment.this.startActivityForResult(
                                launcherShortcutIntent, (shortcutIndex + 200));
                        }
                        catch (ActivityNotFoundException anfe) {
                            // When the activity cannot be started, nothing reaches
                            // onActivityResult; the failure is logged and a toast shown.
                            DebugLog.logStackTrace("LinksConfig", anfe);
                            Toast.makeText(getActivity(),
                                R.string.settings_linksConfig_openLauncherShortcutErrorToast,
                                Toast.LENGTH_SHORT)
                                .show();
                        }
                    }
                });
            }
            // hidden contacts row
            else if (position == hiddenContactsPosition) {
                final SettingsItemView item = (SettingsItemView) holder.itemView;

                item.setLabel(getString(R.string.settings_linksConfig_hiddenContactsTitle));
                item.setLabelDecor("");

                item.setDetails(getString(R.string.settings_linksConfig_hiddenContactsDetails));

                item.setEnabled(true);
                item.setHasSwitch(true);
                item.setHasRemove(false);
                item.setBackgroundColor(Color.TRANSPARENT);
                item.setTag(null);

                // Binds the switch to the "contacts_show_hidden" preference with
                // hiddenContactsListener, so enabling goes through the confirm dialog.
                ViewUtils.bindSwitchToPref(item, hiddenContactsListener, "contacts_show_hidden", false);
            }
            // user defined section title
            else if (position == userTitlePosition) {
                TitleViewHolder th = (TitleViewHolder) holder;
                th.title.setText(R.string.settings_linksConfig_userListTitle);
            }
            // apps section title
            else if (position == appsTitlePosition) {
                TitleViewHolder th = (TitleViewHolder) holder;
                String label = "";

                // Falls back to the N/A string when appMeta is null.
                if (appMeta == null) {
                    label = getString(R.string.all_na);
                }
                else {
                    label = appMeta.getDisplayLabel();
                }

                th.title.setText(getString(R.string.settings_linksConfig_appsListTitle, label));
            }
            // link items (user first, then non-user items)
            else {
                final SettingsItemView item = (SettingsItemView) holder.itemView;

                // reset/disable switch listeners while updating model state
                item.getSwitch().setTag(null);
                item.setOnCheckedChangeListener(null);

                // handle a potential click listener from previous binding
                item.setOnClickListener(null);

                final Link link;
                // With no user section, userEndPosition is -1 and every link row reads from
                // otherLinks.
                final boolean isInUserSection = (position < userEndPosition);

                int itemIndex = -1;
                if (isInUserSection) {
                    // Example: userTitlePosition 7 makes position 8 userLinks[0];
                    // appsTitlePosition 10 makes position 11 otherLinks[0].
                    itemIndex = (position - (userTitlePosition + 1));
                    link = userLinks.get(itemIndex);
                }
                else {
                    itemIndex = (position - (appsTitlePosition + 1));
                    link = otherLinks.get(itemIndex);
                }

                item.setLabel((link == null) ? "" : link.getDisplayLabel());
                item.setDetails("");
                item.setLabelDecor("");

                item.setEnabled((link != null && appMeta != null));
                // setChecked runs while no listener is attached, so binding does not write back
                // into link.active.
                item.setChecked((link != null && link.active));
                // Only user links get a remove icon.
                item.setHasRemove(isInUserSection);

                item.getImgRemove().setTag(link);
                item.setRemoveOnClickListener(removeClickListener);

                item.setHasSwitch(true);
                item.getSwitch().setTag(link);
                item.setOnCheckedChangeListener(activeChangeListener);

                item.setOnClickListener(null);

                // Shading alternates by index within the section, so each section starts on the
                // even-row color.
                item.setBackgroundResource(
                    (((itemIndex % 2) == 0) ? R.color.settings_itemBg_evenRow : R.color.settings_itemBg_oddRow));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // Nested types go to the nested adapter before any layout inflation.
            if (hasNestedAdapter && viewType == nestedViewType) {
                holder = adapter.onCreateViewHolder(parent, viewType);
            }

            if (holder != null) {
                return holder;
            }

            // For every other type the view type is itself the layout to inflate.
            View v = LayoutInflater
                .from(getActivity())
                .inflate(viewType, parent, false);

            // each layout gets its own holder type
            if (viewType == R.layout.settings_item_config_title) {
                TypefaceUtils.applyTypeface(v, AppResources.boldFont);
                holder = new TitleViewHolder(v);
            }
            else if (viewType == addLayoutRes) {
                final AddLinkHolder addHolder = new AddLinkHolder(v);
                // The add row is styled once per created holder; its listeners are attached in
                // onBindViewHolder.
                LinksConfigFragment.this.styleAddRow(addHolder);
                holder = addHolder;
            }
            else if (viewType == R.layout.settings_item_linksconfig_add_launcher) {
                TypefaceUtils.applyTypeface(v, AppResources.lightFont);
                holder = new LauncherShortcutHolder(v);
            }
            else if (viewType == R.layout.hr) {
                holder = new RecyclerView.ViewHolder(v) {};
            }
            else {
                TypefaceUtils.applyTypeface(v, AppResources.lightFont);
                holder = new InflatableViewHolder(v);
            }

            return holder;
        }

        /**
         * Copies the shortcuts, splits links into userLinks and otherLinks by
         * LinkUtils.isPinnedOrUser with savedVersionCode, sets the section flags, assigns
         * positions top to bottom and ends with notifyDataSetChanged. Null links and links with an
         * empty id are skipped.
         */
        public void updateItems(boolean hasPinnedSection,
                                List<Link.AppComponent> shortcutItems,
                                Collection<Link> links) {

            this.hasPinnedSection = hasPinnedSection;

            // Copied rather than kept, so later changes to the fragment's list need another
            // updateItems call.
            this.shortcutItems.clear();
            this.shortcutItems.addAll(shortcutItems);

            userLinks.clear();
            otherLinks.clear();

            for (final Link link : links) {
                if (link == null || TextUtils.isEmpty(link.getId())) {
                    continue;
                }

                if (LinkUtils.isPinnedOrUser(savedVersionCode, link)) {
                    userLinks.add(link);
                }
                else {
                    otherLinks.add(link);
                }
            }

            // figure out which subsections have items
            hasNestedAdapter = hasAdapter() &&
                adapter.getItemCount() > 0;

            // The launcher title and its closing rule appear when there is an add row or at least
            // one shortcut.
            hasLauncherSection = hasPinnedSection || !this.shortcutItems.isEmpty();
            hasUserSection = !userLinks.isEmpty();
            hasOtherSection = !otherLinks.isEmpty();
            // Gates the pinned row: it appears only when the app has at least one listed link.
            hasLinkSection = hasUserSection || hasOtherSection;
            // The hidden-contacts row appears only for the contacts package.
            hasHiddenContactsRow = appMeta != null &&
                TextUtils.equals(appMeta.getId(), PackageNames.contactsPackage);

            // distribute relative child positions
            int position = 0;

            // Each present section takes the next index and advances position; absent ones get
            // NO_POSITION.
            if (hasNestedAdapter) {
                nestedPosition = position;
                position += adapter.getItemCount();
            }
            else {
                nestedPosition = RecyclerView.NO_POSITION;
            }

            if (hasLauncherSection) {
                addTitlePosition = position;
                position++;
            }
            else {
                addTitlePosition = RecyclerView.NO_POSITION;
            }

            if (hasPinnedSection) {
                addRowPosition = position;
                position++;
            }
            else {
                addRowPosition = RecyclerView.NO_POSITION;
            }

            if (!this.shortcutItems.isEmpty()) {
                shortcutStartPosition = position;
            }
            else {
                shortcutStartPosition = RecyclerView.NO_POSITION;
            }

            position += this.shortcutItems.size();

            if (hasLauncherSection) {
                shortcutEndPosition = position;
                position++;
            }
            else {
                shortcutEndPosition = RecyclerView.NO_POSITION;
            }

            if (hasLinkSection) {
                pinnedPosition = position;
                position++;
            }
            else {
                pinnedPosition = RecyclerView.NO_POSITION;
            }

            if (hasHiddenContactsRow) {
                hiddenContactsPosition = position;
                position += 1;
            }
            else {
                hiddenContactsPosition = RecyclerView.NO_POSITION;
            }

            // The separator follows the pinned or hidden-contacts row whenever either exists.
            if (hasLinkSection || hasHiddenContactsRow) {
                separatorPosition = position;
                position++;
            }
            else {
                separatorPosition = RecyclerView.NO_POSITION;
            }

            if (hasUserSection) {
                userTitlePosition = position;
                position++;
            }
            else {
                userTitlePosition = RecyclerView.NO_POSITION;
            }

            position += userLinks.size();

            if (hasUserSection) {
                userEndPosition = position;
                position++;
            }
            else {
                userEndPosition = RecyclerView.NO_POSITION;
            }

            // position is not advanced because nothing is placed after the other links; their rows
            // follow appsTitlePosition directly.
            if (hasOtherSection) {
                appsTitlePosition = position;
            }
            else {
                appsTitlePosition = RecyclerView.NO_POSITION;
            }

            // Rebinds every row, since any position may have moved.
            notifyDataSetChanged();
        }
    }
}
