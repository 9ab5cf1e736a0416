/*
 * Finds which installed apps handle several intents, and loads fonts and quick-search templates
 * into public static fields that other code reads. init loads six typefaces from assets, then
 * calls loadAppLists, then loads the templates only while their map is empty. loadAppLists runs
 * seven independent sections, and each one catches its own failure so the rest still run. Most
 * sections build a local list and publish it as a new array only on success, so a failed query
 * leaves the previous array in place. App.initialize calls init after setting App.context, which
 * the template loader reads.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.QuickSearchTemplate;

import app.links.LinkGen;
import app.links.LinkUtils;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

/**
 * Caches app-specific application resources.
 */
public class AppResources {

    /**
     * Map containing app-specific quick-search templates.
     */
    public static Map<String, QuickSearchTemplate> quickSearchTemplates = new TreeMap<>();

    /**
     * List of app package names that handle the app's web links.
     */
    public static String appLinkHandlers[] = {};

    /**
     * List of app package names that natively support the {@link MediaStore#ACTION_IMAGE_CAPTURE} Intent action.
     */
    public static String imageCaptureApps[] = {};

    /**
     * App components that handle the {@link Intent#ACTION_DIAL} Intent action, indexed by id.
     */
    public static Map<String, Link.AppComponent> dialerAppComponents = new HashMap<>();

    /**
     * List of packages that handle Reddit links but not other web links.
     */
    public static String redditBrowsers[] = {};

    /**
     * List of installed Telegram app packages.
     */
    public static String telegramPackages[] = {};

    /**
     * List of component handlers for the {@link Intent#ACTION_DIAL} Intent action.
     */
    public static String dialerComponents[] = {};

    /**
     * List of component handlers for the {@link Intent#ACTION_VIEW} Intent action with 'sms' scheme.
     */
    public static String smsComponents[] = {};

    /**
     * List of component handlers for the {@link Intent#ACTION_SENDTO} Intent action with 'mailto' scheme.
     */
    public static String mailComponents[] = {};

    /**
     * Null until init runs, then replaced with a new Typeface on every init call.
     */
    public static Typeface boldFont;
    public static Typeface regularFont;
    public static Typeface lightFont;
    public static Typeface lightItalicFont;
    public static Typeface thinFont;
    public static Typeface condensedThinFont;

    /**
     * Initializes internally-used app resources.
     *
     * @param c The {@link Context} to use for resolution.
     */
    public static void init(final Context c) {
        // createFromAsset throws when an asset is missing, and nothing here catches it. The
        // exception reaches the catch in App.initialize, so the app lists, the templates and every
        // later step there are skipped.
        boldFont = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_bold.ttf");
        regularFont = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");
        lightFont = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");
        lightItalicFont = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light_italic.ttf");
        thinFont = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_thin.ttf");
        condensedThinFont = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_condensed_thin.ttf");

        // Runs on every init, so a repeated App.initialize refreshes the handler lists for the
        // apps installed at that moment.
        loadAppLists(c);

        // Templates load only the first time. Later init calls keep the map, so a changed
        // search-engine setting takes effect only when loadQuickSearchTemplates is called
        // directly.
        if (quickSearchTemplates.isEmpty()) {
            loadQuickSearchTemplates();
        }
    }

    public static void loadAppLists(final Context c) {
        final PackageManager pm = c.getPackageManager();

        // 1. App Link Handlers
        boolean errorLoadingAppLinkHandlers = false;
        // Collected locally and published below only if the whole query finished. On failure
        // appLinkHandlers keeps its previous value, which is the empty array before the first
        // successful load.
        final List<String> appLinkHandlerList = new ArrayList<>();

        try {
            final Intent intentToFindAppLinkHandlers = new Intent(Intent.ACTION_VIEW, Uri.parse("https://launcher.example"));
            // MATCH_ALL asks the platform not to filter the results. A package with two matching
            // activities is added twice, because nothing here removes duplicates.
            final List<ResolveInfo> appLinkResolveList = pm.queryIntentActivities(intentToFindAppLinkHandlers, PackageManager.MATCH_ALL);
            for (final ResolveInfo info : appLinkResolveList) {
                if (info != null && info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.packageName)) {
                    appLinkHandlerList.add(info.activityInfo.packageName);
                }
            }
        } catch (final Throwable e) {
            errorLoadingAppLinkHandlers = true;
            DebugLog.logStackTrace("Res", e);
        }

        if (!errorLoadingAppLinkHandlers) {
            appLinkHandlers = appLinkHandlerList.toArray(new String[0]);
        }

        // 2. Image Capture Apps
        boolean errorLoadingImageCaptureApps = false;
        final List<String> imageCaptureAppsList = new ArrayList<>();

        try {
            final Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final List<ResolveInfo> imageCaptureAppsQueryResult = pm.queryIntentActivities(imageCaptureIntent, PackageManager.MATCH_ALL);

            for (ResolveInfo info : imageCaptureAppsQueryResult) {
                if (info != null && info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.packageName)) {
                    imageCaptureAppsList.add(info.activityInfo.packageName);
                }
            }
        } catch (final Throwable e) {
            errorLoadingImageCaptureApps = true;
            DebugLog.logStackTrace("Res", e);
        }

        if (!errorLoadingImageCaptureApps) {
            imageCaptureApps = imageCaptureAppsList.toArray(new String[0]);
        }

        // 3. Dialer Packages
        try {
            // The number only forms a tel: URI, so the query finds activities that accept dial
            // requests.
            final Intent anyDialRequestIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1-800-555-1234"));
            final List<Link.AppComponent> dialerAppComponentList = new ArrayList<>();
            dialerAppComponentList.addAll(LinkGen.queryAppComponents(c, anyDialRequestIntent, false));
            // Replaced before the second query below runs. If that query throws,
            // dialerAppComponents is already new while dialerComponents keeps its old value.
            dialerAppComponents = LinkUtils.indexById(dialerAppComponentList);

            final List<String> dialerComponentList = new ArrayList<>();
            for (final ResolveInfo info : c.getPackageManager().queryIntentActivities(anyDialRequestIntent, PackageManager.MATCH_ALL)) {
                if (info != null && info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.packageName)) {
                    // flattenToShortString drops the package prefix from the class name: package
                    // com.a with class com.a.Dial gives "com.a/.Dial".
                    dialerComponentList.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToShortString());
                }
            }

            dialerComponents = dialerComponentList.toArray(new String[0]);
        } catch (final Throwable e) {
            DebugLog.logStackTrace("Res", e);
        }

        // 4. SMS Packages
        try {
            final List<String> smsPackageList = new ArrayList<>();
            // An sms: URI with no address matches activities registered for the sms scheme.
            // Entries are short component names, not bare package names.
            final Intent anySmsRequestMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            for (final ResolveInfo info : c.getPackageManager().queryIntentActivities(anySmsRequestMapIntent, PackageManager.MATCH_ALL)) {
                if (info != null && info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.packageName)) {
                    smsPackageList.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToShortString());
                }
            }

            smsComponents = smsPackageList.toArray(new String[0]);
        } catch (final Throwable e) {
            DebugLog.logStackTrace("Res", e);
        }

        // 5. Email Packages
        try {
            final List<String> emailComponentList = new ArrayList<>();
            // SENDTO with a bare mailto: URI finds activities that compose mail; like the SMS
            // list, entries are short component names.
            final Intent anyEmailRequestIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            for (final ResolveInfo info : c.getPackageManager().queryIntentActivities(anyEmailRequestIntent, PackageManager.MATCH_ALL)) {
                if (info != null && info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.packageName)) {
                    emailComponentList.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToShortString());
                }
            }

            mailComponents = emailComponentList.toArray(new String[0]);
        } catch (final Throwable e) {
            DebugLog.logStackTrace("Res", e);
        }

        // 6. Reddit Browsers
        final Set<String> redditBrowserList = new TreeSet<>();
        // A TreeSet keeps the packages sorted and holds each one once, so a single remove below
        // drops a package entirely.
        boolean errorLoadingRedditSpecialCases = false;

        try {
            final Intent anyRedditSubredditIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/r/example/"));
            // Flags 0 leaves the platform's default filtering on, unlike the MATCH_ALL queries
            // above. Entries are not null-checked, so a null activityInfo throws into the catch
            // and the previous array is kept.
            for (final ResolveInfo info : pm.queryIntentActivities(anyRedditSubredditIntent, 0)) {
                redditBrowserList.add(info.activityInfo.packageName);
            }

            // Drop packages that also handle any other web link, leaving only Reddit-specific handlers.
            final Intent anyNonRedditIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://zombo.com"));
            // Example: a Reddit client matching only the reddit.com URI stays, while a browser
            // matching both URIs is removed. The result holds packages that claim Reddit links but
            // not this other web address.
            for (final ResolveInfo info : pm.queryIntentActivities(anyNonRedditIntent, 0)) {
                redditBrowserList.remove(info.activityInfo.packageName);
            }
        } catch (final Throwable e) {
            DebugLog.logStackTrace("Res", e);
            errorLoadingRedditSpecialCases = true;
        }

        if (!errorLoadingRedditSpecialCases) {
            redditBrowsers = redditBrowserList.toArray(new String[0]);
        }

        // 7. Telegram Packages
        boolean errorLoadingTelegramPackages = false;
        final List<String> telegramAppList = new ArrayList<>();

        // The three fixed packages are checked in turn and added in this order when installed. If
        // a check throws, the previous telegramPackages array is kept.
        try {
            // Telegram
            if (SystemUtils.isPackageInstalled("org.telegram.messenger")) {
                telegramAppList.add("org.telegram.messenger");
            }

            if (SystemUtils.isPackageInstalled("org.telegram.messenger.beta")) {
                telegramAppList.add("org.telegram.messenger.beta");
            }

            if (SystemUtils.isPackageInstalled("org.telegram.plus")) {
                telegramAppList.add("org.telegram.plus");
            }
        } catch (final Throwable e) {
            DebugLog.logStackTrace("Res", e);
            errorLoadingTelegramPackages = true;
        }

        if (!errorLoadingTelegramPackages) {
            telegramPackages = telegramAppList.toArray(new String[0]);
        }
    }

    /**
     * Parses the templates asset into a map, points the Chrome entry at the chosen search engine,
     * then swaps in the whole contents of quickSearchTemplates.
     */
    public static void loadQuickSearchTemplates() {
        final Type type = new com.google.gson.reflect.TypeToken<Map<String, QuickSearchTemplate>>() { }.getType();
        final String templatesJson = StringUtils.readAsset(App.context, "json/quickSearchTemplates.json");
        // Gson returns null for empty input, and in that case the current templates are left as
        // they are.
        final Map<String, QuickSearchTemplate> testTemplates = (Map<String, QuickSearchTemplate>) JsonFormatter.gson.fromJson(templatesJson, type);

        if (testTemplates != null) {
            // The setting holds a URL with a %s placeholder, which is used unchanged as the
            // intent's data.
            final String searchEngine = PrefsUtils.getString2(App.context, "quick_search_search_engine", "https://www.google.com/search?q=%s");
            final String defaultSearchIntentUri = StringUtils.intentToString(new Intent(Intent.ACTION_VIEW, Uri.parse(searchEngine)));
            // The asset must hold a com.android.chrome entry. Otherwise get returns null, the
            // assignment throws, and the exception leaves this method with the old templates
            // untouched.
            testTemplates.get("com.android.chrome").launchIntentUri = defaultSearchIntentUri;
            // The map is emptied and refilled in place rather than replaced, so code holding a
            // reference to it sees the new entries. Keys absent from the asset disappear.
            quickSearchTemplates.clear();
            quickSearchTemplates.putAll(testTemplates);
        }
    }
}
