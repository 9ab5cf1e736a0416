/*
 * Models the entries the app can search for and open: apps, app components, several kinds of deep
 * links, contacts, and one shared placeholder. Each subclass sets its own Type, and Type maps back
 * to a class so makeNew can build blank instances that updateData later fills. Each updateData
 * override checks the other link's kind and then delegates up the chain, so copying runs from Link
 * down to the subclass. generateSearchedLinks turns a link into one or more SearchedLink entries,
 * looking up parent apps through App.syncManager to prefix labels. launchLink turns the link's
 * launch URI into an Intent, starts it as an activity or broadcast, and then starts the overlay
 * service; some subclasses change how the intent is delivered.
 */
package ninja.sesame.app.edge.models;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.core.App;
import app.core.DebugLog;
import app.core.RuntimeFlags;
import app.edge.iab.ReminderUtils;
import app.links.LinkActions;
import app.util.StringUtils;
import app.util.SystemUtils;

import java.util.Set;
import java.util.TreeSet;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.IntentRelayActivity;
import ninja.sesame.app.edge.overlay.OverlayService;

public abstract class Link {

    private static final String TAG = "Link";

    private static final boolean DBGLV = false;
    private static final boolean DBGL = false;

    public static final String FILES_META_ID = "sesame://device-files/";

    /**
     * Created on the first getNonceLink call and returned by every later call;
     * makeNew(Type.NONCE_LINK) builds a separate NonceLink instead of returning this one.
     */
    private static NonceLink nonceInstance; // lazy load single instance

    public String id;
    /**
     * Not final, so a subclass constructor can replace the type its superclass constructor set, as
     * DelayedStaticIntentDeepLink does.
     */
    protected Type type;

    /**
     * When non-null, generateSearchedLinks makes one result per entry and skips both the display
     * label and any parent prefix.
     */
    public String[] searchLabels; // if null, label will use displayLabel

    public Uri iconUri;

    /**
     * Set to -1 in the constructor; updateData copies neither this nor the other usage fields
     * below, so a merge keeps this link's own history.
     */
    public long lastUsed;
    public int searchedCount;

    public LongArray openTimes;
    public LongArray searchTimes;

    public boolean active;

    // Data that applies to all Link types
    public String displayLabel = "";

    // for Intent links
    public String intentUri;

    /**
     * Every link starts active, with no uses, empty time lists and no search labels; each subclass
     * passes its own Type here.
     */
    protected Link(final String id, final Type type) {
        this.id = id;
        this.type = type;
        openTimes = new LongArray();
        searchedCount = 0;
        lastUsed = -1;
        searchTimes = new LongArray();
        active = true;
        searchLabels = null;
    }

    /** A new empty link of the given type, as the store makes it before filling it. */
    public static Link makeNew(final Type type) {
        // Every class listed in Type declares a no-argument constructor, most of them private, so
        // setAccessible is needed to reach them. The caller gets a link with mostly empty fields
        // to fill, for example through updateData.
        try {
            java.lang.reflect.Constructor<?> ctor = type.getLinkClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            return (Link) ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            // Both a missing constructor and a failing one surface as IllegalArgumentException,
            // with the reflective error kept as the cause.
            throw new IllegalArgumentException("cannot make a link of type " + type, e);
        }
    }

    public static Link getNonceLink() {
        if (nonceInstance == null)
            nonceInstance = new NonceLink();

        return nonceInstance;
    }

    /**
     * Each constant names the concrete class that makeNew instantiates. A new Link subclass needs
     * a constant here before it can be built from its type.
     */
    public static enum Type {
        APP_META(AppMeta.class),
        APP_COMPONENT(AppComponent.class),
        DEEP_LINK_SHORTCUT_INFO(ShortcutInfoDeepLink.class),
        DEEP_LINK_SHORTCUT_INFO_BACKPORT(ShortcutInfoBackportDeepLink.class),
        DEEP_LINK_STATIC_INTENT(StaticIntentDeepLink.class),
        DEEP_LINK_DELAYED_STATIC_INTENT(DelayedStaticIntentDeepLink.class),
        CONTACT(Contact.class),
        PARA_LINK(ParaLink.class),
        PROTO_LINK(ProtoLink.class),
        NONCE_LINK(NonceLink.class);

        private Class linkClass;

        Type(Class<? extends Link> linkClass) {
            this.linkClass = linkClass;
        }

        public Class getLinkClass() {
            return linkClass;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The other object must be an instance of this object's runtime class before type and id
        // are compared.
        if (!(this.getClass().isInstance(obj)))
            return false;

        Link other = (Link) obj;

        // Links of the same type with equal ids match even when their labels, icons or usage data
        // differ.
        if (this.getType() == other.getType() && this.getId().equals(other.getId()))
            return true;
        else
            return false;
    }

    /**
     * Without search labels, the result is a single entry under the display label. For deep links
     * other than app components, the label is prefixed with the parent app's default component
     * label. With search labels, there is one entry per label.
     */
    public SearchedLink[] generateSearchedLinks() {
        if (searchLabels == null) {
            String displayLabel = getDisplayLabel();

            // AppComponent extends DeepLink, so it is excluded by type. For other deep links, a
            // default component labelled "Mail" and a link labelled "Inbox" give "Mail: Inbox".
            if (this.isDeepLink() && this.getType() != Type.APP_COMPONENT) {
                DeepLink thisDeepLink = (DeepLink) this;
                String prefix;
                try {
                    // if it fails, just use an empty prefix, not the end of the world
                    AppMeta parent = (AppMeta) App.syncManager.get(thisDeepLink.parentId);
                    AppComponent defaultComponent = (AppComponent) App.syncManager.get(parent.defaultComponent);
                    prefix = defaultComponent.getDisplayLabel() + ": ";
                } catch (Throwable e) {
                    DebugLog.logError(TAG, "ERROR generating search links for '%s' (%s)", getDisplayLabel(), getId());

                    DebugLog.logStackTrace(TAG, e);
                    prefix = "";
                }
                displayLabel = prefix + displayLabel;
            }

            return new SearchedLink[] { new SearchedLink(this, displayLabel) };
        } else {
            // An empty searchLabels array yields no results at all, unlike null, which falls back
            // to the display label.
            SearchedLink[] searchedLinks = new SearchedLink[searchLabels.length];
            for (int i=0; i<searchedLinks.length; i++) {
                String searchLabel = searchLabels[i];

                SearchedLink sl = new SearchedLink(this, searchLabel);
                searchedLinks[i] = sl;
            }

            return searchedLinks;

        }
    }

    /**
     * A null label comes back as an empty string, so callers can concatenate it without a null
     * check.
     */
    public String getDisplayLabel() {
        if (displayLabel == null) {
            return "";
        }

        return displayLabel;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public boolean isDeepLink() {
        return (this instanceof DeepLink);
    }

    /**
     * Builds the intent from LinkActions.getLaunchUri, starts it, shows the expiry reminder when
     * eligible, and then starts the overlay service. Any failure ends in a debug dump and an error
     * toast, and nothing is rethrown.
     */
    public void launchLink() {
        // Declared outside the try, so the catch can report the URI even when parsing or starting
        // fails after it was fetched.
        String debugLaunchUri = null;

        try {
            RuntimeFlags.trackingEnabled = true;
            RuntimeFlags.debugMode = false;

            debugLaunchUri = LinkActions.getLaunchUri(this);
            Intent launchIntent = StringUtils.parseIntent(debugLaunchUri);

            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // OK if this flag is already set
            // TASK_ON_HOME places the started task above the home screen, so leaving it returns
            // home rather than to whatever was open before.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            PackageManager pm = App.context.getPackageManager();
            ResolveInfo activity = pm.resolveActivity(launchIntent, 0);

            launchIntent.toUri(Intent.URI_INTENT_SCHEME); // result unused

            if (activity != null) {
                // activity == null means the Intent doesn't target an Activity
                App.context.startActivity(launchIntent);
            } else {
                // An intent that resolves to no activity is sent as a broadcast instead; nothing
                // checks whether any receiver handles it.
                App.context.sendBroadcast(launchIntent);
            }

            if (ReminderUtils.isReminderEligible(getType())) {
                ReminderUtils.showExpiryToast();
            }

            // Reached only when starting the intent did not throw; a failed launch shows the error
            // toast and does not start the overlay service.
            App.context.startService(OverlayService.startIntent());
        } catch (Throwable e) {
            DebugLog.dumpDebugData(TAG, "Link.launchLink", e, getId(), debugLaunchUri);
            Toast.makeText(App.context, R.string.all_openLinkErrorToast, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String toString() {
        return getId();
    }

    // return true if the data was updated
    // return false if this method has no idea how to deal with the input Link (ex: type mismatch)
    public boolean updateData(final Link other) {
        // Only the fields shown here are copied; id and type stay as they were. searchLabels is
        // assigned by reference, so both links then share the same array.
        displayLabel = other.getDisplayLabel();
        iconUri = other.getIconUri();
        intentUri = other.intentUri;
        searchLabels = other.searchLabels;

        return true;
    }

    /**
     * Represents an installed app. Its children are the component and deep-link ids that point
     * back to it through parentId.
     */
    public static class AppMeta extends Link {
        public String defaultComponent; // component id, not Android component name string
        /**
         * A TreeSet keeps the child ids sorted and free of duplicates.
         */
        public Set<String> childIds = new TreeSet<String>();

        public int iconColor = 0;

        /**
         * A fixed length of five; every slot starts as null.
         */
        public String[] pinnedIds = new String[5];
        public boolean showOnlyPinned = true;

        private AppMeta() {
            this(null);
        }

        public AppMeta(final String id) {
            super(id, Type.APP_META);
        }

        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof AppMeta))
                return false;

            // The return value is ignored because an AppMeta always passes the base check.
            super.updateData(other);

            AppMeta otherApp = (AppMeta) other;

            defaultComponent = otherApp.defaultComponent;
            // Merges rather than replaces: ids found only in this set survive the update.
            // iconColor, pinnedIds and showOnlyPinned are not copied.
            childIds.addAll(otherApp.childIds);

            return true;
        }
    }

    public static class AppComponent extends DeepLink {
        private AppComponent() {
            this(null);
        }

        public AppComponent(final String id) {
            super(id, Type.APP_COMPONENT);
        }

        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof AppComponent))
                return false;

            super.updateData(other);

            return true;
        }
    }

    public static abstract class DeepLink extends Link {
        public static final String SCHEME = "deeplink";
        /**
         * Id of the owning AppMeta, looked up through App.syncManager when search labels are
         * built.
         */
        public String parentId;

        protected DeepLink(final String id, final Type type) {
            super(id, type);
        }

        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof DeepLink))
                return false;

            super.updateData(other);

            DeepLink otherDeepLink = (DeepLink) other;

            parentId = otherDeepLink.parentId;

            return true;
        }
    }


    public static class StaticIntentDeepLink extends DeepLink {

        private StaticIntentDeepLink() {
            this(null);
        }

        public StaticIntentDeepLink(final String id) {
            this(id, Type.DEEP_LINK_STATIC_INTENT);
        }

        protected StaticIntentDeepLink(final String id, final Type type) {
            super(id, type);
        }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            if (searchLabels == null) {
                AppMeta parentApp = (AppMeta) App.syncManager.get(parentId);
                if (parentApp == null)
                    return new SearchedLink[0];

                String searchLabel = parentApp.getDisplayLabel() + ": " + displayLabel;
                return new SearchedLink[] { new SearchedLink(this, searchLabel) };
            } else {
                SearchedLink[] searchedLinks = new SearchedLink[searchLabels.length];
                for (int i=0; i<searchedLinks.length; i++) {
                    String searchLabel = searchLabels[i];

                    SearchedLink sl = new SearchedLink(this, searchLabel);
                    searchedLinks[i] = sl;
                }

                return searchedLinks;
            }
        }


        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof StaticIntentDeepLink)) {
                return false;
            }

            super.updateData(other);

            return true;
        }
    }

    // When not ready, goes to the home screen first and launches again after a delay
    public static class DelayedStaticIntentDeepLink extends StaticIntentDeepLink {
        private static final String TAG = "Link.DelayedSIDL";

        private DelayedStaticIntentDeepLink() {
            this(null);
        }

        public DelayedStaticIntentDeepLink(final String id) {
            super(id);
            // super(id) sets DEEP_LINK_STATIC_INTENT, so the type is overwritten afterwards.
            type = Type.DEEP_LINK_DELAYED_STATIC_INTENT;
        }

        @Override
        public void launchLink() {
            try {
                // The URI is parsed first, so a bad launch URI reaches the catch before the home
                // screen is shown.
                Intent launchIntent = StringUtils.parseIntent(LinkActions.getLaunchUri(this));
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // When the screen is on and unlocked, the plain launch path runs immediately, with
                // reminder and overlay handling.
                if (!SystemUtils.isScreenOnUnlocked()) {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.context.startActivity(homeIntent);

                    final DelayedStaticIntentDeepLink finalLink = this;

                    App.context.startService(OverlayService.startIntent());
                    // The retry calls launchLink on the same link, which checks the screen again.
                    // While the device stays locked or off, it returns home and reschedules every
                    // 1500 ms, and it launches only once unlocked.
                    App.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalLink.launchLink();
                        }
                    }, 1500);

                    RuntimeFlags.trackingEnabled = true;
                    RuntimeFlags.debugMode = false;
                } else {
                    super.launchLink();
                }
            } catch (Throwable e) {
                DebugLog.logStackTrace(TAG, e);
                Toast.makeText(App.context, R.string.all_openLinkErrorToast, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof DelayedStaticIntentDeepLink)) {
                return false;
            }

            super.updateData(other);

            return true;
        }
    }

    public static class ShortcutInfoDeepLink extends DeepLink {
        private static final String TAG = "Link.ShortcutInfo";

        public String activityComponent; // Android component identifier
        public String shortcutId;

        public int rank = -1;

        public int userId = -1;
        public boolean isDynamic;
        public boolean isPinned = false;

        private ShortcutInfoDeepLink() {
            this(null);
        }

        public ShortcutInfoDeepLink(final String id) {
            super(id, Type.DEEP_LINK_SHORTCUT_INFO);
        }

        @Override
        public void launchLink() {
            String debugLaunchUri = null;
            try {
                RuntimeFlags.trackingEnabled = true;
                RuntimeFlags.debugMode = false;

                debugLaunchUri = LinkActions.getLaunchUri(this);

                // Instead of starting the target directly, this starts IntentRelayActivity in a
                // fresh task. The launch URI travels as a string in the "intentUri" extra.
                Intent launchIntent = new Intent(App.context, IntentRelayActivity.class);
                launchIntent.putExtra("intentUri", debugLaunchUri);
                // CLEAR_TASK together with NEW_TASK discards any activities already in the relay
                // activity's task before it starts.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                App.context.startActivity(launchIntent);
                App.context.startService(OverlayService.startIntent());

                if (ReminderUtils.isReminderEligible(getType())) {
                    ReminderUtils.showExpiryToast();
                }
            } catch (Throwable e) {
                DebugLog.dumpDebugData(TAG, null, e, getId(), debugLaunchUri);
                Toast.makeText(App.context, R.string.all_openLinkErrorToast, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof ShortcutInfoDeepLink))
                return false;

            super.updateData(other);

            ShortcutInfoDeepLink otherLink = (ShortcutInfoDeepLink) other;

            activityComponent = otherLink.activityComponent;
            shortcutId = otherLink.shortcutId;

            rank = otherLink.rank;

            userId = otherLink.userId;
            isDynamic = otherLink.isDynamic;
            isPinned = otherLink.isPinned;

            return true;
        }
    }

    public static class ShortcutInfoBackportDeepLink extends DeepLink {
        private static final String TAG = "Link.ShortcutInfoBackport";

        public String activityComponent; // Android component identifier
        public String shortcutId;

        public int rank = -1;

        /**
         * Intent URIs that are started in array order, so that the earlier entries form the back
         * stack beneath the last one.
         */
        public String[] backStackIntents;

        private ShortcutInfoBackportDeepLink() {
            this(null);
        }

        public ShortcutInfoBackportDeepLink(final String id) {
            super(id, Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT);
        }

        @Override
        public void launchLink() {
            // Each entry is parsed, flagged and either started or broadcast, in the same way as
            // the base launchLink.
            for (int i=0; i<backStackIntents.length; i++) {
                try {
                    Intent backStackIntent = StringUtils.parseIntent(backStackIntents[i]);
                    backStackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    backStackIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                    PackageManager pm = App.context.getPackageManager();
                    ResolveInfo activity = pm.resolveActivity(backStackIntent, 0);

                    if (activity != null) {
                        // activity == null means the Intent doesn't target an Activity
                        App.context.startActivity(backStackIntent);
                    } else {
                        App.context.sendBroadcast(backStackIntent);
                    }
                } catch (Throwable e) {
                    DebugLog.dumpDebugData(TAG, null, e, getId(), backStackIntents, "i="+i);
                    Toast.makeText(App.context, R.string.all_openLinkErrorToast, Toast.LENGTH_LONG).show();
                    // The first failing entry is logged with its index and stops the loop, so
                    // later entries are never started.
                    break;
                }
            }

            // Runs after the loop whether or not an entry failed.
            App.context.startService(OverlayService.startIntent());

            if (ReminderUtils.isReminderEligible(getType())) {
                ReminderUtils.showExpiryToast();
            }
        }

        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof ShortcutInfoBackportDeepLink))
                return false;

            super.updateData(other);

            ShortcutInfoBackportDeepLink otherLink = (ShortcutInfoBackportDeepLink) other;

            activityComponent = otherLink.activityComponent;
            shortcutId = otherLink.shortcutId;
            rank = otherLink.rank;
            backStackIntents = otherLink.backStackIntents;

            return true;
        }
    }

    /**
     * A placeholder link with the id "nonce". It produces no search results, has a fixed label,
     * and does nothing when launched.
     */
    private static class NonceLink extends Link {
        private NonceLink() {
            super("nonce", Type.NONCE_LINK);
        }

        @Override
        public SearchedLink[] generateSearchedLinks() { return new SearchedLink[0]; }

        @Override
        public String getDisplayLabel() {
            return "the_nonce_link";
        }

        @Override
        public Uri getIconUri() {
            // Uses this app's own launcher icon resource.
            return SystemUtils.resourceUri("ninja.sesame.app.edge", R.mipmap.ic_launcher);
        }

        @Override
        public boolean isDeepLink() {
            return false;
        }

        @Override
        public void launchLink() {}
    }

    /**
     * A deep link whose data is all encoded in its id string and parsed once, in the constructor.
     */
    public static class ParaLink extends DeepLink {
        public static final String SCHEME = "paralink";

        public String component;

        private ParaLink() {
            this(null);
        }

        // Parsed as <scheme>://<parentId>?displayLabel=<displayLabel>&component=<componentId>&searchLabel=<searchLabel>#<intentUri>
        public ParaLink(final String inputId) {
            super(inputId, Type.PARA_LINK);

            try {
                Uri linkUri = Uri.parse(inputId);
                parentId = linkUri.getAuthority();
                // An absent parameter gives null here, which getDisplayLabel reports as an empty
                // string.
                displayLabel = linkUri.getQueryParameter("displayLabel");
                component = linkUri.getQueryParameter("component");

                String searchLabel = linkUri.getQueryParameter("searchLabel");
                // An empty or absent searchLabel leaves searchLabels null. The base
                // generateSearchedLinks then uses the display label with the parent's
                // default-component prefix.
                if (!TextUtils.isEmpty(searchLabel)) {
                    searchLabels = new String[] { searchLabel };
                }

                intentUri = linkUri.getFragment();
            } catch (Throwable e) {
                // A parse failure is only logged, and the fields set before it keep their values.
                DebugLog.logStackTrace(TAG, e);
            }
        }

        @Override
        public Uri getIconUri() {
            // A ParaLink can have either a parent app or a component app
            // If both exist, the component takes precedence

            if (iconUri != null)
                return iconUri;

            Link iconProxy = null;
            // The lookup result is stored in iconUri, so later calls return it directly. When
            // neither the component nor the parent is found, the result is null and the lookup is
            // tried again on the next call.
            if (!TextUtils.isEmpty(component))
                iconProxy = App.syncManager.get(component);

            if (iconProxy == null && !TextUtils.isEmpty(parentId))
                iconProxy = App.syncManager.get(parentId);

            if (iconProxy != null)
                iconUri = iconProxy.getIconUri();

            return iconUri;
        }
    }

    public static class ProtoLink extends StaticIntentDeepLink {
        private ProtoLink() {
            this(null);
        }

        public ProtoLink(final String id) {
            super(id, Type.PROTO_LINK);
        }

        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof ProtoLink))
                return false;

            // Unlike the other overrides, this one returns its parent's result. That result is
            // true here, since every ProtoLink is a StaticIntentDeepLink.
            return super.updateData(other);
        }
    }

    public static class Contact extends Link {

        public int timesContacted;

        public String lookupUri;

        public boolean hasPhoneNumber;
        public boolean hasEmailAddress;

        public static class PhoneNumber {
            public String number;
            public String normalizedNumber;
            public String type;
            public boolean isPrimary;
            public boolean isSuperPrimary;
        }

        public static class EmailAddress {
            public String address;
            public String type;
            public boolean isPrimary;
            public boolean isSuperPrimary;
        }

        public Contact() {
            // The id starts as null and must be set before equals is used, because equals calls
            // getId().equals.
            super(null, Type.CONTACT);
            hasPhoneNumber = false;
            hasEmailAddress = false;
        }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            // Contacts ignore searchLabels and parent prefixes and always yield exactly one entry,
            // under their display label.
            return new SearchedLink[] { new SearchedLink(this, getDisplayLabel()) };
        }

        @Override
        public String toString() {
            // Returns the raw field, which can be null, whereas the base toString returns the id.
            return displayLabel;
        }


        @Override
        public boolean updateData(final Link other) {
            if (!(other instanceof Contact))
                return false;

            super.updateData(other);

            Contact otherContact = (Contact) other;

            // Copies the contact's lookup and count fields on top of the label, icon and search
            // labels that the base copy handles.
            lookupUri = otherContact.lookupUri;
            timesContacted = otherContact.timesContacted;
            hasPhoneNumber = otherContact.hasPhoneNumber;
            hasEmailAddress = otherContact.hasEmailAddress;

            return true;

        }
    }

}
