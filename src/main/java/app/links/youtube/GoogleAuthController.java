/*
 * Manages the stored Google sign-in accounts and the OAuth work done for them: a comma-joined
 * account list in preferences, a silent sign-in per account, token fetching on one background
 * thread, and the start of calendar and YouTube sync tasks for the scopes each account has
 * granted. refreshAccountLinks drives the main path. Stored emails go to signInSilently, each
 * signed-in account goes to fetchToken, and its AccountTokenTask runs requestToken off the main
 * thread and returns the token through TokenCallback on the main thread. removeDriveGmailLinks
 * uses the same sign-in step to decide whether Drive and Gmail deep links are removed. Links are
 * tied to an account through accountKey, which isAccountLink looks for among a link's path
 * segments.
 */
package app.links.youtube;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.MainActivity;
import ninja.sesame.app.edge.models.Link;

import app.core.App;
import app.core.DebugLog;
import app.util.CompressionUtil;
import app.links.BitmapUtils;
import app.util.MurmurHash;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

public class GoogleAuthController {
    /**
     * Static counter that starts at 100 and goes up by one on each requestToken call.
     */
    static int requestCount = 100;

    /**
     * The Drive and Gmail scopes are private and reached only through driveScope and gmailScope;
     * removeDriveGmailLinks compares granted scopes against them.
     */
    private static final Scope DRIVE_SCOPE = new Scope("https://www.googleapis.com/auth/drive.metadata.readonly");
    private static final Scope GMAIL_SCOPE = new Scope("https://www.googleapis.com/auth/gmail.metadata");

    /**
     * These are the scopes the refresh path acts on; the static block maps each one to its app
     * package in PACKAGE_SCOPES and in SCOPE_INFO.
     */
    public static final Scope CALENDAR_SCOPE = new Scope("https://www.googleapis.com/auth/calendar.readonly");
    public static final Scope YOUTUBE_SCOPE = new Scope("https://www.googleapis.com/auth/youtube.readonly");
    /**
     * Orders scopes by URI and puts nulls last, so SCOPE_INFO, a TreeMap built on this comparator,
     * keys its entries in URI order, with calendar before YouTube.
     */
    private static final Comparator<Scope> scopeComparator = new Comparator<Scope>() {
        @Override
        public int compare(Scope a, Scope b) {
            if (a != null && b == null) {
                return -1;
            }
            if (a == null && b == null) {
                return 0;
            }
            if (a == null && b != null) {
                return 1;
            }
            // Both scopes are non-null at this point, so the result is the plain lexicographic
            // order of their URI strings.
            return org.apache.commons.lang3.StringUtils.compare(a.getScopeUri(), b.getScopeUri());
        }
    };
    /**
     * Maps an app package name to the scope it needs; its key set is the default package list
     * refreshAccountLinks uses when no package is given.
     */
    public static final Map<String, Scope> PACKAGE_SCOPES = new TreeMap<>();
    /**
     * refreshAccountLinks looks up the calendar and YouTube entries here and calls pkg() on them
     * without a null check, so both entries must stay present.
     */
    public static final Map<Scope, GoogleScopeInfoPack> SCOPE_INFO =
            new TreeMap<>(scopeComparator);

    /**
     * Base options that request the email; signInOptions builds a copy bound to one account.
     */
    public static final GoogleSignInOptions SIGN_IN_OPTIONS =
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

    static {
        // The static block runs when the class loads and calls App.syncManager, so that object
        // must be ready before this class is first used; each pack starts with a null view group.
        PACKAGE_SCOPES.put("com.google.android.calendar", CALENDAR_SCOPE);
        PACKAGE_SCOPES.put("com.google.android.youtube", YOUTUBE_SCOPE);

        SCOPE_INFO.put(
                CALENDAR_SCOPE,
                new GoogleScopeInfoPack(
                        "com.google.android.calendar",
                        (Link.AppMeta) App.syncManager.get("com.google.android.calendar"),
                        CALENDAR_SCOPE,
                        R.id.vgCalendarAuthState,
                        R.id.imgIcon_calendar,
                        R.id.chkScope_calendar,
                        null));

        SCOPE_INFO.put(
                YOUTUBE_SCOPE,
                new GoogleScopeInfoPack(
                        "com.google.android.youtube",
                        (Link.AppMeta) App.syncManager.get("com.google.android.youtube"),
                        YOUTUBE_SCOPE,
                        R.id.vgYouTubeAuthState,
                        R.id.imgIcon_youTube,
                        R.id.chkScope_youTube,
                        null));
    }

    static Scope driveScope() {
        return DRIVE_SCOPE;
    }

    static Scope gmailScope() {
        return GMAIL_SCOPE;
    }

    /**
     * Collects the package's deep links that isAccountLink ties to the account, where null means
     * any stored account; if anything throws, the error is logged and the links gathered so far
     * are returned, possibly none.
     */
    public static List<Link.DeepLink> getAccountLinks(String forAccount, String pkg) {
        final List<Link.DeepLink> links = new ArrayList<>();
        try {
            for (Link.DeepLink link : App.syncManager.<Link.DeepLink>gatherDeepLinks(pkg)) {
                if (isAccountLink(link, forAccount)) {
                    links.add(link);
                }
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace("Google.Ctrl", t);
        }
        return links;
    }

    /**
     * Hashes the whole email with MurmurHash3 using seed 0, encodes the hash and adds the
     * "account_" prefix, so one email always gives the same key; a null email throws on length().
     */
    public static String accountKey(String accountEmail) {
        return "account_" + CompressionUtil.encode(
                MurmurHash.murmurHash3(accountEmail, 0, accountEmail.length(), 0));
    }

    public static Set<String> getAccounts(Context context) {
        try {
            final String csv = PrefsUtils.getString2(context, "google_auth_accounts", null);
            if (!TextUtils.isEmpty(csv)) {
                return new TreeSet<>(Arrays.asList(csv.split(",")));
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace("Google.Ctrl", t);
        }
        return new TreeSet<>();
    }

    /**
     * Builds a new options object from a copy, so SIGN_IN_OPTIONS is left unchanged; each call
     * gives options bound to one account name for silent sign-in.
     */
    public static GoogleSignInOptions signInOptions(String accountEmail) {
        return new GoogleSignInOptions.Builder(SIGN_IN_OPTIONS)
                .setAccountName(accountEmail)
                .build();
    }

    /**
     * The check relies on Scope equality within the granted set; a null account or any other error
     * is logged and counts as not granted.
     */
    public static boolean hasScope(GoogleSignInAccount account, Scope scope) {
        try {
            Set<Scope> grantedScopes = account.getGrantedScopes();
            return grantedScopes.contains(scope);
        } catch (Throwable t) {
            DebugLog.logStackTrace("Google.Ctrl", t);
            return false;
        }
    }

    // a link belongs to an account when its path holds "content" and the account's key
    public static boolean isAccountLink(Link link, String forAccount) {
        if (!link.isDeepLink()) {
            return false;
        }
        // Only the path segments of the link id count here; the scheme, host and query play no
        // part.
        final List<String> segments = Uri.parse(link.getId()).getPathSegments();
        if (segments == null || segments.isEmpty()) {
            return false;
        }
        final Set<String> emails;
        // A null forAccount widens the match to every stored account, so a key is computed for
        // each stored email.
        if (forAccount == null) {
            emails = GoogleAuthController.getAccounts(App.context);
        } else {
            emails = new HashSet<>(Collections.singletonList(forAccount));
        }
        final Set<String> accountKeys = new HashSet<>();
        for (String email : emails) {
            accountKeys.add(GoogleAuthController.accountKey(email));
        }
        // Both segments may appear anywhere in the path. For an account whose key is k, the path
        // /k/content/file matches, while /k/file and /content/file do not.
        return segments.contains("content") &&
                !Collections.disjoint(segments, accountKeys);
    }

    /**
     * An empty set is stored as null, which getAccounts reads back as an empty set. Entries are
     * joined with commas here and split on commas when read, so an entry keeps its form only if it
     * has no comma.
     */
    public static void saveAccounts(Context context, Set<String> set) {
        try {
            if (set.isEmpty()) {
                PrefsUtils.putString2(context, "google_auth_accounts", null);
            } else {
                PrefsUtils.putString2(context, "google_auth_accounts", TextUtils.join(",", set));
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace("Google.Ctrl", t);
        }
    }

    /**
     * With no stored accounts nothing happens. Otherwise each account is signed in silently, and
     * the decision to remove links waits until every account has reported.
     */
    public static void removeDriveGmailLinks(Context context) {
        try {
            final Set<String> accountEmails = GoogleAuthController.getAccounts(context);
            if (accountEmails.isEmpty()) {
                return;
            }

            // gather account info
            final Map<String, Boolean> accountStatus = new TreeMap<>();
            // Each account gets its own callback, and the callbacks can arrive in any order, so
            // their results are gathered in the shared accountStatus map.
            for (String accountEmail : accountEmails) {
                GoogleAuthController.signInSilently(
                        context,
                        accountEmail,
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                // Both flags start false, so a failed sign-in still records an
                                // entry and marks the account as holding neither scope.
                                boolean hasDriveScope = false;
                                boolean hasGmailScope = false;
                                try {
                                    final GoogleSignInAccount account = task.getResult(ApiException.class);
                                    final Set<Scope> grantedScopes = account.getGrantedScopes();
                                    hasDriveScope = grantedScopes.contains(driveScope());
                                    hasGmailScope = grantedScopes.contains(gmailScope());
                                } catch (ApiException ae) {
                                    DebugLog.logError(
                                            "Google.Ctrl",
                                            "error %d: %s: unable query account status",
                                            ae.getStatusCode(),
                                            CommonStatusCodes.getStatusCodeString(ae.getStatusCode()));
                                } catch (Throwable t) {
                                    DebugLog.logStackTrace("Google.Ctrl", t);
                                }
                                // The lock makes the put and the size check one step. Because
                                // emails in the set are distinct, only the callback that fills the
                                // last slot sees the sizes match, so removal runs at most once per
                                // call and never runs if a callback fails to arrive.
                                synchronized (accountStatus) {
                                    accountStatus.put(accountEmail, hasDriveScope || hasGmailScope);
                                    if (accountStatus.size() == accountEmails.size()) {
                                        // got status for all accounts; see if any of them need removal
                                        boolean doRemove = false;
                                        // The loop ends true when any value is true: statuses {a:
                                        // false, b: true} give doRemove true, and all false leaves
                                        // the links in place.
                                        for (boolean b : accountStatus.values()) {
                                            if (doRemove || b) {
                                                // at least one account still has the Drive or Gmail scope
                                                doRemove = true;
                                            }
                                        }
                                        if (doRemove) {
                                            removeLinks();
                                            showNotification();
                                        }
                                    }
                                }
                            }

                            // Runs on the callback's thread while the accountStatus lock is held.
                            private void removeLinks() {
                                // collect the Google Drive and Gmail links
                                final List<Link.DeepLink> links =
                                        new ArrayList<>(App.syncManager.gatherDeepLinks("com.google.android.apps.docs"));
                                links.addAll(App.syncManager.gatherDeepLinks("com.google.android.gm"));
                                final List<Link.DeepLink> doomedLinks = new ArrayList<>();
                                for (int i = 0; i < links.size(); i++) {
                                    final Link.DeepLink link = links.get(i);
                                    if (link == null) {
                                        continue;
                                    }
                                    // nullToEmpty keeps a null id away from Uri.parse. A path with
                                    // fewer than three segments, or whose second segment is not
                                    // "content", leaves the link in place.
                                    final String linkId = StringUtils.nullToEmpty(link.getId());
                                    final Uri linkUri = Uri.parse(linkId);
                                    final List<String> segments = linkUri.getPathSegments();
                                    if (segments == null || segments.size() < 3 ||
                                            !TextUtils.equals(segments.get(1), "content")) {
                                        continue;
                                    }

                                    // The owning package and the third segment must match: a Drive
                                    // link needs "file" and a Gmail link needs "label", so other
                                    // link kinds under those packages are kept.
                                    if (TextUtils.equals(link.parentId, "com.google.android.apps.docs") &&
                                            TextUtils.equals(segments.get(2), "file")) {
                                        // remove the Google Drive file
                                        doomedLinks.add(link);
                                    } else if (TextUtils.equals(link.parentId, "com.google.android.gm") &&
                                            TextUtils.equals(segments.get(2), "label")) {
                                        // remove the Gmail label
                                        doomedLinks.add(link);
                                    }
                                }

                                // All matching links are removed in one batch. Two broadcasts
                                // follow, one announcing changed link data and one asking for
                                // persistent data to be stored, and both carry the same source tag
                                // as their extra.
                                App.syncManager.removeAll(doomedLinks);
                                App.broadcastManager.sendBroadcast(
                                        new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                                                .putExtra("ninja.sesame.app.extra.DATA",
                                                        "Google.Ctrl.RemoveDriveGmailLinks"));
                                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                                        .putExtra("ninja.sesame.app.extra.DATA", "Google.Ctrl.RemoveDriveGmailLinks"));
                            }

                            // The notification opens MainActivity with the settings action through
                            // a one-shot, immutable pending intent. Because the notification id is
                            // fixed, a repeat notice replaces the earlier one instead of stacking.
                            private void showNotification() {
                                final Intent openSettings = new Intent("ninja.sesame.app.action.OPEN_SETTINGS")
                                        .setClass(context, MainActivity.class);
                                final PendingIntent openSettings_pi = PendingIntent.getActivity(
                                        context, 154, openSettings,
                                        PendingIntent.FLAG_ONE_SHOT
                                                | PendingIntent.FLAG_IMMUTABLE);
                                final NotificationManagerCompat notificationManager =
                                        NotificationManagerCompat.from(context);
                                final String notiTitle = context.getString(R.string.settings_perms_googleRemoveDriveGmail_notiTitle);
                                final String notiMsg = context.getString(R.string.settings_perms_googleRemoveDriveGmail_notiMsg);
                                // The large icon is loaded from the launcher mipmap through its
                                // resource URI.
                                final Bitmap largeBitmap = BitmapUtils.loadBitmap(
                                        context, SystemUtils.resourceUri("ninja.sesame.app.edge", R.mipmap.ic_launcher));
                                notificationManager.notify(
                                        1007,
                                        new NotificationCompat.Builder(context, "general-info")
                                                .setSmallIcon(R.drawable.ic_sesame_status_bar)
                                                .setLargeIcon(largeBitmap)
                                                .setContentTitle(notiTitle)
                                                .setContentText(notiMsg)
                                                .setContentIntent(openSettings_pi)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(notiMsg))
                                                .setColor(context.getResources()
                                                        .getColor(R.color.ic_launcher_background))
                                                .setCategory("event")
                                                .setPriority(0)
                                                .setAutoCancel(true)
                                                .build());
                            }
                        });
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace("Google.Ctrl", t);
        }
    }

    /**
     * Starts a silent sign-in for one account and passes the finished task to callback; if
     * building the client or starting the sign-in throws, the error is only logged and callback is
     * never called.
     */
    public static void signInSilently(
            Context context,
            String accountEmail,
            OnCompleteListener<GoogleSignInAccount> callback) {
        try {
            GoogleSignIn.getClient(
                    context, GoogleAuthController.signInOptions(accountEmail))
                    .silentSignIn()
                    .addOnCompleteListener(callback);
        } catch (Throwable t) {
            DebugLog.logStackTrace("Google.Ctrl", t);
        }
    }

    /**
     * A null account means every stored account; a null or empty package name means every package
     * in PACKAGE_SCOPES.
     */
    public static void refreshAccountLinks(
            Context context,
            String accountId_or_null_for_all,
            String pkgName_or_null_for_all) {
        try {
            // The application context is captured by the async callbacks and tasks below, so they
            // do not keep the caller's context alive.
            final Context appContext = context.getApplicationContext();
            final Set<String> accountEmails;
            if (accountId_or_null_for_all == null) {
                accountEmails = GoogleAuthController.getAccounts(appContext);
            } else {
                accountEmails = new HashSet<>(Collections.singleton(accountId_or_null_for_all));
            }
            final Set<String> wantedPackages;
            if (TextUtils.isEmpty(pkgName_or_null_for_all)) {
                wantedPackages = new TreeSet<>(PACKAGE_SCOPES.keySet());
            } else {
                wantedPackages = new HashSet<String>(Collections.singleton(pkgName_or_null_for_all));
            }

            // Each account goes through silent sign-in, then a token fetch, then the sync tasks; a
            // failure at any step stops only that account.
            for (String accountEmail : accountEmails) {
                GoogleAuthController.signInSilently(
                        appContext,
                        accountEmail,
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                try {
                                    final GoogleSignInAccount account = task.getResult(ApiException.class);
                                    GoogleAuthController.fetchToken(
                                            appContext,
                                            account,
                                            new TokenCallback() {
                                                @Override
                                                public void onToken(
                                                        GoogleSignInAccount account, String token) {
                                                    // A null or empty token means requestToken failed,
                                                    // so nothing is synced for this account.
                                                    if (TextUtils.isEmpty(token)) {
                                                        DebugLog.logError(
                                                                "Google.Ctrl",
                                                                "failed to get token for Google sign-in account");
                                                        return;
                                                    }

                                                    final Set<Scope> grantedScopes = account.getGrantedScopes();
                                                    // A sync runs only if its package was requested and
                                                    // the account granted its scope. For example,
                                                    // requesting the YouTube package with only the
                                                    // YouTube scope granted gives doCalendar false and
                                                    // doYouTube true.
                                                    final boolean doCalendar =
                                                            wantedPackages.contains(
                                                                    SCOPE_INFO.get(
                                                                                    GoogleAuthController.CALENDAR_SCOPE)
                                                                            .pkg())
                                                                    && grantedScopes.contains(CALENDAR_SCOPE);
                                                    final boolean doYouTube =
                                                            wantedPackages.contains(
                                                                    SCOPE_INFO.get(
                                                                                    GoogleAuthController.YOUTUBE_SCOPE)
                                                                            .pkg())
                                                                    && grantedScopes.contains(YOUTUBE_SCOPE);
                                                    // The serial executor runs the tasks one after
                                                    // another in the order they are submitted, across
                                                    // all accounts; for one account the calendar task
                                                    // goes before the YouTube task.
                                                    final Executor executor = AsyncTask.SERIAL_EXECUTOR;
                                                    if (doCalendar) {
                                                        new GoogleCalendarCtrl.SyncTask(account, token)
                                                                .executeOnExecutor(executor);
                                                    }
                                                    if (doYouTube) {
                                                        new YouTubeLinks.LinkTask(account, token)
                                                                .executeOnExecutor(executor);
                                                    }
                                                }
                                            });
                                } catch (ApiException ae) {
                                    DebugLog.logError(
                                            "Google.Ctrl",
                                            "error %d: %s",
                                            ae.getStatusCode(),
                                            CommonStatusCodes.getStatusCodeString(ae.getStatusCode()));
                                    DebugLog.logStackTrace("Google.Ctrl", ae);
                                } catch (Throwable t) {
                                    DebugLog.logStackTrace("Google.Ctrl", t);
                                }
                            }
                        });
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace("Google.Ctrl", t);
        }
    }

    /**
     * A single daemon thread runs token requests one at a time in submission order, and it does
     * not keep the JVM from exiting.
     */
    private static ExecutorService tokenExecutor = Executors.newFixedThreadPool(
            1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Returns at once; the token arrives later on the main thread through callback.
     */
    public static void fetchToken(
            Context context, GoogleSignInAccount account, TokenCallback callback) {
        new AccountTokenTask(context, account, callback)
                .executeOnExecutor(tokenExecutor);
    }

    /**
     * This call blocks, and GoogleAuthUtil.getToken must not run on the main thread, so callers
     * reach it through AccountTokenTask on tokenExecutor.
     */
    public static String requestToken(Context context, GoogleSignInAccount account) {
        ++GoogleAuthController.requestCount;
        try {
            final Account systemAccount = account.getAccount();
            // Without an Account object getToken cannot be called, so the method returns null.
            if (systemAccount == null) {
                return null;
            }
            final Set<Scope> grantedScopes = account.getGrantedScopes();
            final List<String> scopeUris = new ArrayList<>(grantedScopes.size());
            for (Scope scope : grantedScopes) {
                scopeUris.add(scope.getScopeUri());
            }
            // Requests one token for every granted scope. With calendar and YouTube granted, the
            // result is "oauth2:" followed by both scope URIs separated by a space, in the set's
            // iteration order.
            final String sScope = "oauth2:" + TextUtils.join(" ", scopeUris.toArray(new String[0]));
            final String token = GoogleAuthUtil.getToken(context, systemAccount, sScope);
            return token;
        } catch (Throwable t) {
            DebugLog.logStackTrace("Google.Ctrl", t);
        }
        return null;
    }

    /**
     * Moves the blocking token call off the main thread: doInBackground runs requestToken on the
     * given executor, and onPostExecute hands the result, which may be null, back to the main
     * thread.
     */
    private static class AccountTokenTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds the context for the whole task; refreshAccountLinks passes the application
         * context.
         */
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private GoogleSignInAccount account;
        private TokenCallback callback;

        public AccountTokenTask(Context context, GoogleSignInAccount account, TokenCallback callback) {
            this.context = context;
            this.account = account;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return requestToken(context, account);
        }

        @Override
        protected void onPostExecute(String token) {
            // With a null callback the fetched token is dropped.
            if (callback != null) {
                callback.onToken(account, token);
            }
        }
    }

    /**
     * The token is null when requestToken failed, so implementers check it before using it.
     */
    public interface TokenCallback {
        void onToken(GoogleSignInAccount account, String token);
    }
}
