/*
 * Chooses setup notification texts for home-screen launchers and inspects the device's current
 * default home activity. The string chosen depends on a fixed set of launcher package names, and
 * the title names the app when App.syncManager has a Link for the package. Home queries go through
 * resolveHomeActivity, which stores its last good answer in a static field, so the icon, label and
 * installed checks all reuse that cached component when a later lookup fails.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import app.core.App;
import app.core.DebugLog;
import app.launcher.BridgeUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

public class LauncherUtils {
  // Packages of known launchers.
  private static final String[] knownLauncherPackages = new String[] {
    "com.actionlauncher.playstore",
    "org.adw.launcher",
    "com.anddoes.launcher",
    "com.buzzpia.aqua.launcher",
    "com.microsoft.launcher",
    "com.teslacoilsw.launcher",
    "ginlemon.flowerfree",
    "home.solo.launcher.free",
    "com.phonemetra.Turbo.Launcher",
  };

  /**
   * Matches only exact package names from the array above; null or empty input gives false without
   * searching.
   */
  public static boolean isKnownLauncher(String packageName) {
    return !TextUtils.isEmpty(packageName) &&
      ArrayUtils.contains(knownLauncherPackages, packageName);
  }

  /**
   * Falls back to the generic title when the name is empty or syncManager has no Link for it.
   */
  public static String getGestureNotiTitle(Context context, String packageName) {
    if (!TextUtils.isEmpty(packageName)) {
      Link appLink = App.syncManager.get(packageName);
      if (appLink != null) {
        return context.getString(R.string.settings_setup_gestureNoti_title, appLink.getDisplayLabel());
      }
    }
    return context.getString(R.string.settings_setup_gestureNoti_titleDefault);
  }

  /**
   * Maps a launcher package to its gesture setup message; any other package, or an empty or null
   * name, keeps the generic info message.
   */
  public static int getGestureNotiResId(String packageName) {
    int resId = R.string.settings_setup_gestureInfoMsg;
    if (!TextUtils.isEmpty(packageName)) {
      // The isEmpty check above matters because a switch on a null String throws
      // NullPointerException.
      switch (packageName) {
        case "com.actionlauncher.playstore":
          resId = R.string.settings_setup_gestureNoti_action;
          break;

        case "org.adw.launcher":
          resId = R.string.settings_setup_gestureNoti_adw;
          break;

        case "com.anddoes.launcher":
          resId = R.string.settings_setup_gestureNoti_apex;
          break;

        case "com.buzzpia.aqua.launcher":
          resId = R.string.settings_setup_gestureNoti_buzz;
          break;

        case "com.microsoft.launcher":
          resId = R.string.settings_setup_gestureNoti_microsoft;
          break;

        case "com.teslacoilsw.launcher":
          resId = R.string.settings_setup_gestureNoti_nova;
          break;

        case "ginlemon.flowerfree":
          resId = R.string.settings_setup_gestureNoti_smart;
          break;

        case "home.solo.launcher.free":
          resId = R.string.settings_setup_gestureNoti_solo;
          break;
      }
    }
    return resId;
  }

  /**
   * Same lookup as the gesture title, but uses the widget title strings.
   */
  public static String getWidgetNotiTitle(Context context, String packageName) {
    if (!TextUtils.isEmpty(packageName)) {
      Link appLink = App.syncManager.get(packageName);
      if (appLink != null) {
        return context.getString(R.string.settings_setup_widgetNoti_title, appLink.getDisplayLabel());
      }
    }
    return context.getString(R.string.settings_setup_widgetNoti_titleDefault);
  }

  /**
   * Same mapping as getGestureNotiResId, but uses the widget messages; for example,
   * "com.teslacoilsw.launcher" gives the nova string and an unknown package gives the generic one.
   */
  public static int getWidgetNotiResId(String packageName) {
    int resId = R.string.settings_setup_widgetInfoMsg;
    if (!TextUtils.isEmpty(packageName)) {
      switch (packageName) {
        case "com.actionlauncher.playstore":
          resId = R.string.settings_setup_widgetNoti_action;
          break;

        case "org.adw.launcher":
          resId = R.string.settings_setup_widgetNoti_adw;
          break;

        case "com.anddoes.launcher":
          resId = R.string.settings_setup_widgetNoti_apex;
          break;

        case "com.buzzpia.aqua.launcher":
          resId = R.string.settings_setup_widgetNoti_buzz;
          break;

        case "com.microsoft.launcher":
          resId = R.string.settings_setup_widgetNoti_microsoft;
          break;

        case "com.teslacoilsw.launcher":
          resId = R.string.settings_setup_widgetNoti_nova;
          break;

        case "ginlemon.flowerfree":
          resId = R.string.settings_setup_widgetNoti_smart;
          break;

        case "home.solo.launcher.free":
          resId = R.string.settings_setup_widgetNoti_solo;
          break;
      }
    }
    return resId;
  }

  /**
   * Last home component that resolved; shared by all callers and only replaced by a later
   * successful resolve, never cleared.
   */
  private static ComponentName cachedHomeComponent = null;
  public static boolean isHomeAppInstalled(Context context) {
    ComponentName homeActivity = resolveHomeActivity(context);
    if (homeActivity != null) {
      // The package is checked with BridgeUtils.isKnownLauncherPackage, not with the local
      // knownLauncherPackages array.
      return BridgeUtils.isKnownLauncherPackage(homeActivity.getPackageName());
    }
    return false;
  }

  public static boolean isPackageInstalled(String pkg) {
    return SystemUtils.isPackageInstalled(pkg);
  }

  public static ComponentName resolveHomeActivity(Context context) {
    try {
      Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      // MATCH_DEFAULT_ONLY limits the result to activities that can answer an implicit HOME
      // intent.
      ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      // A match in the system "android" package, such as the chooser shown when no default home is
      // set, is not cached, so the previous value is returned.
      if (resolveInfo != null && resolveInfo.activityInfo != null &&
        !Objects.equals(resolveInfo.activityInfo.packageName, "android")) {
        cachedHomeComponent = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
      }
    }
    catch (Throwable e) {
      DebugLog.logException("LauncherUtils", e);
    }
    // Returns the cached component even when this call threw or matched nothing, so the result can
    // be a previously resolved home app.
    return cachedHomeComponent;
  }

  public static Drawable getHomeAppIcon(Context context) {
    try {
      ComponentName homeActivity = resolveHomeActivity(context);
      if (homeActivity == null) {
        return null;
      }

      // getActivityInfo throws NameNotFoundException if the cached component's package is gone;
      // the catch below turns that into null.
      ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(homeActivity, 0);
      return activityInfo.loadIcon(context.getPackageManager());
    }
    catch (Throwable e) {
      DebugLog.logException("LauncherUtils", e);
      return null;
    }
  }

  public static String getHomeAppLabel(Context context) {
    try {
      ComponentName homeActivity = resolveHomeActivity(context);
      if (homeActivity == null) {
        return null;
      }

      ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(homeActivity, 0);
      // loadLabel returns a CharSequence, so it is converted to a String here.
      return activityInfo.loadLabel(context.getPackageManager()).toString();
    }
    catch (Throwable e) {
      DebugLog.logException("LauncherUtils", e);
      return null;
    }
  }

  /**
   * Returns true for any argument, including null.
   */
  public static boolean acceptsAny(String packageName) {
    return true;
  }
}
