/*
 * Decides whether a call into an Activity, Service or ContentProvider, or an Intent carrying a
 * PendingIntent, comes from a listed launcher package, and whether that package is allowed.
 * Callers pass whichever of the four sources they have and null for the rest. isCallerLauncher
 * first requires isCallerKnown to match the caller against knownPackages. It then maps each caller
 * package through getProvideToName to a preference key, whose default comes from
 * isProvidedLauncher. The arrays are static and never modified here, and every public check
 * catches any Throwable, logs it and reports false or null.
 */
package app.launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.os.Binder;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;

import app.core.DebugLog;
import org.apache.commons.lang3.ArrayUtils;
import app.util.PrefsUtils;
import app.util.StringUtils;

public class BridgeUtils {

    /**
     * Flat list used in these files only for membership tests in isKnownLauncherPackage and
     * hasKnownLauncher. It holds every entry of the group arrays below and the two single names
     * tested by textEquals, plus the first entry. That first entry is in no group and is allowed
     * directly by isPackageAllowed.
     */
    private static final String[] knownPackages = new String[] {
        "ninja.sesame.app.edge",
        "com.teslacoilsw.launcher",
        "com.teslacoilsw.launcher.preview",
        "ch.deletescape.lawnchair.plah",
        "ch.deletescape.lawnchair",
        "ch.deletescape.lawnchair.ci",
        "ch.deletescape.lawnchair.dev",
        "net.pierrox.lightning_launcher",
        "net.pierrox.lightning_launcher_extreme",
        "projekt.launcher",
        "bitpit.launcher",
        "bitpit.launcher.debug",
        "bitpit.launcher.internal",
        "ninja.sesame.exp.launcher",
        "com.actionlauncher.playstore",
        "com.actionlauncher.dev",
        "com.actionlauncher.devbuck",
        "com.appindustry.everywherelauncher",
        "com.appindustry.everywherelauncher.text"
    };

    /**
     * Each group array collects variants of one launcher, and getProvideToName maps every member
     * of a group to one preference key, so a single setting governs the whole group.
     */
    private static final String[] actionLauncherPackages = new String[]{
            "com.actionlauncher.playstore", "com.actionlauncher.dev", "com.actionlauncher.devbuck",
    };

    private static final String[] everywherePackages = new String[]{
            "com.appindustry.everywherelauncher", "com.appindustry.everywherelauncher.text",
    };

    private static final String[] lawnchairPackages = new String[]{
            "ch.deletescape.lawnchair.plah", "ch.deletescape.lawnchair", "ch.deletescape.lawnchair.ci", "ch.deletescape.lawnchair.dev"
    };

    private static final String[] lightningPackages = new String[]{
            "net.pierrox.lightning_launcher", "net.pierrox.lightning_launcher_extreme"
    };

    private static final String[] bitpitPackages = new String[]{
            "bitpit.launcher", "bitpit.launcher.debug", "bitpit.launcher.internal",
    };

    private static final String[] teslaPackages = new String[]{
            "com.teslacoilsw.launcher", "com.teslacoilsw.launcher.preview"
    };

    /**
     * Returns the first identity found, checking activity, service, provider, then intent; a null
     * or empty source falls through to the next. The service branch returns every package sharing
     * the calling UID formatted by Arrays.toString, e.g. "[a.b, c.d]", rather than one name, and a
     * null array becomes the text "null".
     */
    public static String getCallingPackage(Activity activity, Service service, ContentProvider provider, Intent intent) {
        try {
            if(activity != null && activity.getCallingPackage() != null) { return activity.getCallingPackage(); }
            else if(service != null) { return Arrays.toString(service.getPackageManager().getPackagesForUid(Binder.getCallingUid())); }
            else if(provider != null && provider.getCallingPackage() != null) { return provider.getCallingPackage(); }
            else if(intent != null && intent.hasExtra("packageAuth")) {
                // getCreatorPackage reports the package that created the PendingIntent, not a
                // value the sender writes into the extras.
                final PendingIntent pi = intent.getParcelableExtra("packageAuth");
                if(pi != null && pi.getCreatorPackage() != null) {
                    return pi.getCreatorPackage();
                }
            }
        }
        catch(final Throwable t) {
            // Any failure, including a wrong type stored under packageAuth, is logged and ends in
            // the null return below.
            DebugLog.logStackTrace("BridgeUtils", t);
        }
        return null;
    }

    /**
     * Tests the same groups and single names in the same order as getProvideToName, so it is true
     * exactly when that method returns non-null; isPackageAllowed relies on this for its default.
     */
    public static boolean isProvidedLauncher(final String packageName) {
        if(ArrayUtils.contains(actionLauncherPackages, packageName)) return true;
        if(ArrayUtils.contains(everywherePackages, packageName)) return true;
        if(StringUtils.textEquals("projekt.launcher", packageName)) return true;
        if(ArrayUtils.contains(lawnchairPackages, packageName)) return true;
        if(ArrayUtils.contains(lightningPackages, packageName)) return true;
        if(ArrayUtils.contains(bitpitPackages, packageName)) return true;
        if(ArrayUtils.contains(teslaPackages, packageName)) return true;
        if(StringUtils.textEquals("ninja.sesame.exp.launcher", packageName)) return true;
        return false;
    }

    /**
     * The key always uses the group's first entry, so any of the four lawnchairPackages entries
     * yields the key built from the first one. Unlisted and null names return null.
     */
    public static String getProvideToName(final String packageName) {
        if(ArrayUtils.contains(actionLauncherPackages, packageName)) return "provide_to_com.actionlauncher.playstore";
        if(ArrayUtils.contains(everywherePackages, packageName)) return "provide_to_com.appindustry.everywherelauncher";
        if(StringUtils.textEquals("projekt.launcher", packageName)) return "provide_to_projekt.launcher";
        if(ArrayUtils.contains(lawnchairPackages, packageName)) return "provide_to_ch.deletescape.lawnchair.plah";
        if(ArrayUtils.contains(lightningPackages, packageName)) return "provide_to_net.pierrox.lightning_launcher";
        if(ArrayUtils.contains(bitpitPackages, packageName)) return "provide_to_bitpit.launcher";
        if(ArrayUtils.contains(teslaPackages, packageName)) return "provide_to_com.teslacoilsw.launcher";
        if(StringUtils.textEquals("ninja.sesame.exp.launcher", packageName)) return "provide_to_ninja.sesame.exp.launcher";
        return null;
    }

    /**
     * Check if calling package is allowed to call into our API.
     */
    public static boolean isCallerLauncher(Activity activity, Service service, ContentProvider provider, Intent intent) {
        try {
            // Known-ness is checked first, so an unlisted caller is refused before any preference
            // is read.
            if(!isCallerKnown(activity, service, provider, intent))
                return false;

            // All four sources are read instead of stopping at the first, so one identity passing
            // isPackageAllowed is enough.
            final PendingIntent pi = intent == null ? null : (PendingIntent) intent.getParcelableExtra("packageAuth");
            final String activityPkg = activity == null ? null : activity.getCallingPackage();
            // Every package sharing the calling UID is considered, and one allowed package among
            // them suffices.
            final String servicePkg[] = service == null ? null : service.getPackageManager().getPackagesForUid(Binder.getCallingUid());
            final String providerPkg = provider == null ? null : provider.getCallingPackage();
            final String intentPkg = pi == null ? null : pi.getCreatorPackage();

            if(isPackageAllowed(activityPkg)
                    || anyPackageAllowed(servicePkg)
                    || isPackageAllowed(providerPkg)
                    || isPackageAllowed(intentPkg)) {
                return true;
            }
        }
        catch(final Throwable t) {
            DebugLog.logStackTrace("BridgeUtils", t);
        }
        return false;
    }

    /**
     * Quickly determine if caller is a known/supported launcher.
     */
    public static boolean isCallerKnown(Activity activity, Service service, ContentProvider provider, Intent intent) {
        try {
            final String activityPkg = activity == null ? null : activity.getCallingPackage();
            final String servicePkg[] = service == null ? null : service.getPackageManager().getPackagesForUid(Binder.getCallingUid());
            final String providerPkg = provider == null ? null : provider.getCallingPackage();
            final PendingIntent pi = intent == null ? null : (PendingIntent) intent.getParcelableExtra("packageAuth");
            final String intentPkg = pi == null ? null : pi.getCreatorPackage();

            // Null or empty names never match, because both helpers reject them before searching
            // knownPackages.
            if(isKnownLauncherPackage(activityPkg)
                    || hasKnownLauncher(servicePkg)
                    || isKnownLauncherPackage(providerPkg)
                    || isKnownLauncherPackage(intentPkg)) {
                return true;
            }
        }
        catch(final Throwable t) {
            DebugLog.logStackTrace("BridgeUtils", t);
        }
        return false;
    }

    /**
     * The hardcoded package passes regardless of preferences. Otherwise the group preference
     * decides, and since defValue is true whenever field is non-null, an unset preference allows
     * the package. An unlisted package gets a null field and is refused.
     */
    private static boolean isPackageAllowed(String packageName) {
        if(TextUtils.equals(packageName, "ninja.sesame.app.edge")) {
            return true; // hardcoded
        }
        final String field = getProvideToName(packageName);
        final boolean defValue = isProvidedLauncher(packageName);
        return (field != null && PrefsUtils.getBooleanDefault(field, defValue));
    }

    private static boolean anyPackageAllowed(String[] packages) {
        // Covers both a null and a zero-length array from getPackagesForUid.
        if(ArrayUtils.isEmpty(packages))
            return false;
        for(int i=0; i<packages.length; i++) {
            if(isPackageAllowed(packages[i]))
                return true;
        }
        return false;
    }

    public static boolean isKnownLauncherPackage(String packageName) {
        if(TextUtils.isEmpty(packageName))
            return false;
        return ArrayUtils.contains(knownPackages, packageName);
    }

    private static boolean hasKnownLauncher(String[] packages) {
        if(ArrayUtils.isEmpty(packages))
            return false;
        // Collections.disjoint is true only when the lists share nothing, so one known package on
        // the UID makes this true.
        return (!Collections.disjoint(Arrays.asList(knownPackages), Arrays.asList(packages)));
    }

    public static boolean isNonTeslaLauncher(String packageName) {
        // Only the first teslaPackages entry is excluded; the second still returns true.
        return (isKnownLauncherPackage(packageName) && !StringUtils.textEquals("com.teslacoilsw.launcher", packageName));
    }
}
