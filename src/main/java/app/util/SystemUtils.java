/*
 * Android system helpers that read package, display, network and power state. Most of them go
 * through the application-wide App.context. Package lookups log failures and return null, "" or
 * false instead of throwing. Display metrics are read once and then cached for the life of the
 * process.
 */
package app.util;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.ArrayUtils;
import app.core.App;
import app.core.DebugLog;

public class SystemUtils {
	private static DisplayMetrics cachedMetrics;

	/**
	 * Null or empty actions are skipped, and a null or empty array gives a filter that matches no
	 * action.
	 */
	public static IntentFilter intentFilterForActions(String... actions) {
		IntentFilter f = new IntentFilter();
		if(!ArrayUtils.isEmpty(actions)) {
			for(String action : actions) {
				if(!TextUtils.isEmpty(action)) f.addAction(action);
			}
		}
		return f;
	}

	/**
	 * Its threads are daemon threads, so idle workers never keep the process from exiting.
	 */
	public static ExecutorService newDaemonPool(int poolSize) {
		return Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
			@Override
			public Thread newThread(@NonNull Runnable runnable) {
				Thread t = new Thread(runnable);
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Builds a market: link for the package. If no activity resolves it, or it resolves only to
	 * the system "android" chooser package, the data is switched to the web store page. If
	 * anything throws, a new-task web intent is returned instead.
	 */
	public static Intent marketIntent(Context c, String pkg) {
		try {
			final Uri pkgUri = Uri.parse("market://details?id=" + pkg);
			final Intent i = new Intent(Intent.ACTION_VIEW, pkgUri).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			final PackageManager pm = c.getPackageManager();
			final ResolveInfo info = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
			final String installerPackage = (info == null) ? null : info.activityInfo.packageName;
			if(info == null || TextUtils.equals(installerPackage, "android")) { // no Play Store installed; send him to the web version
				i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
			}
			return i;
		} catch(Throwable t) {
			DebugLog.logStackTrace("SysUtils", t);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}

	/**
	 * Uses the system's display density. For example, 16dp at density 2.0 gives 32px.
	 */
	public static float dpToPx(float dp) {
		return (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Nullable
	private static ApplicationInfo getAppInfo(String pkg) {
		final PackageManager pm = packageManager();
		try {
			return pm.getApplicationInfo(pkg, 0);
		} catch(PackageManager.NameNotFoundException e) {
			DebugLog.logError("SysUtils", "WARN: no app info for %s: %s", pkg, e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Tries the launcher activity's label first and the application label second. Each failure,
	 * including a missing launch intent, is swallowed. Whitespace runs collapse to one space, and
	 * "" is returned if both attempts fail.
	 */
	public static String getAppLabel(String pkg) {
		final PackageManager pm = packageManager();
		try {
			return StringUtils.nullToEmpty(pm.getActivityInfo(pm.getLaunchIntentForPackage(pkg).getComponent(), 0).loadLabel(pm)).replaceAll("\\s+", " ");
		} catch(Throwable ignore) { }
		try {
			return StringUtils.nullToEmpty(getAppInfo(pkg).loadLabel(pm)).replaceAll("\\s+", " ");
		} catch(Throwable ignore) { }
		return "";
	}

	@SuppressWarnings("deprecation")
	public static Uri getIconUri(PackageManager pm, ComponentName cn) {
		if(cn == null) return null;
		try {
			final ActivityInfo activityInfo = pm.getActivityInfo(cn, PackageManager.MATCH_ALL);
			if(activityInfo != null) {
				if(activityInfo.icon != 0) {
					return resourceUri(activityInfo.packageName, activityInfo.icon);
				} else if(activityInfo.applicationInfo != null) {
					return resourceUri(activityInfo.applicationInfo.packageName, activityInfo.applicationInfo.icon);
				}
			}
		} catch(Throwable t) {
			DebugLog.logStackTrace("SysUtils", t);
		}
		return null;
	}

	public static String getActivityLabel(Context c, ComponentName cn) {
		String label = "";
		try {
			final PackageManager pm = c.getPackageManager();
			label = StringUtils.nullToEmpty(pm.getActivityInfo(cn, PackageManager.MATCH_ALL).loadLabel(pm)).replaceAll("\\s+", " ");
		} catch(Throwable t) {
			DebugLog.logStackTrace("SysUtils", t);
		}
		return label;
	}

	/**
	 * Returns the epoch time in milliseconds of the next local occurrence of hour:min, not a
	 * delta. For example, at 22:00 a request for 7:00 gives tomorrow's 07:00. A time equal to now
	 * is not moved to the next day.
	 */
	public static long millisUntilTime(int hour, int min) {
		final long now = System.currentTimeMillis();
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if(calendar.getTimeInMillis() < now) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar.getTimeInMillis();
	}

	private static PackageManager packageManager() {
		return App.context.getPackageManager();
	}

	/**
	 * Filled only on the first call. If no WindowManager is available, the empty metrics object is
	 * cached anyway and returned from then on.
	 */
	public static DisplayMetrics displayMetrics() {
		if(cachedMetrics == null) {
			cachedMetrics = new DisplayMetrics();
			WindowManager windowmanager = ((WindowManager) App.context.getSystemService(Context.WINDOW_SERVICE));
			if(windowmanager != null) {
				windowmanager.getDefaultDisplay().getRealMetrics(cachedMetrics);
			}
		}
		return cachedMetrics;
	}

	/**
	 * Writes the full physical display size into dest, or into a new Point when dest is null, and
	 * returns it.
	 */
	public static Point getRealSize2(Context c, Point dest) {
		if(dest == null) dest = new Point();
		((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(dest);
		return dest;
	}

	public static int screenOrientation() {
		return App.context.getResources().getConfiguration().orientation;
	}

	/**
	 * Unlike getRealSize2, the size may exclude system decorations such as navigation bars.
	 */
	public static Point getSize2(Context c, Point dest) {
		if(dest == null) dest = new Point();
		((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(dest);
		return dest;
	}

	public static boolean isNetworkConnected() {
		final ConnectivityManager cm = ((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE));
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		return ((ni != null) && ni.isConnected());
	}

	/**
	 * Checks only that the active network's type is Wi-Fi; it does not check whether it is
	 * connected.
	 */
	public static boolean isWifiConnected() {
		final ConnectivityManager cm = ((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE));
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		return ((ni != null) && (ni.getType() == ConnectivityManager.TYPE_WIFI));
	}

	public static boolean isScreenOnUnlocked() {
		final Context c = App.context;
		final KeyguardManager kgMgr = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
		// A missing system service counts as unlocked here, and as screen off for the power check.
		final boolean screenLocked = ((kgMgr != null) && kgMgr.inKeyguardRestrictedInputMode());
		final PowerManager pwrMgr = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
		final boolean screenOn = ((pwrMgr != null) && pwrMgr.isInteractive());
		return (screenOn && !screenLocked);
	}

	/**
	 * True only when the activity has a package and a name, is exported and enabled, and either
	 * needs no permission or needs one already granted to this app.
	 */
	public static boolean isExportedAndAccessible(Context c, ActivityInfo ai) {
		return (!TextUtils.isEmpty(ai.packageName) && !TextUtils.isEmpty(ai.name) &&
		  ai.exported && ai.isEnabled() && (TextUtils.isEmpty(ai.permission) || (androidx.core.content.ContextCompat.checkSelfPermission(c, ai.permission) == PackageManager.PERMISSION_GRANTED)));
	}

	/**
	 * A missing package returns false quietly; any other failure is logged and also returns false.
	 */
	public static boolean isPackageInstalled(String pkg) {
		final PackageManager pm = packageManager();
		try {
			pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		} catch(Throwable t) {
			DebugLog.logError("SysUtils", "SysUtils: Failed to getPackageInfo for %s", pkg);
			DebugLog.logStackTrace("SysUtils", t);
		}
		return false;
	}

	public static boolean isScreenOn() {
		final Context c = App.context;
		final PowerManager pwrMgr = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
		return ((pwrMgr != null) && pwrMgr.isInteractive());
	}

	public static Uri resourceUri(String pkg, int rscId) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + pkg + "/" + rscId);
	}
}
