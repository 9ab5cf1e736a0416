/*
 * Lets this app integrate with a home-screen launcher. It finds launcher activities that answer a
 * beacon intent, turns a launcher package into a content URI built from that package plus a fixed
 * command suffix, and sends named commands through ContentResolver.call, reading results from the
 * returned Bundle. Most command methods start from the current home activity, then resolve its
 * beacon component, then build the URI, and return null or false as soon as a step yields nothing.
 * A launcher whose package equals TESLA_PACKAGE is configured and checked through NovaUtils
 * instead of the command provider. Apart from the two intent builders, each method catches
 * Throwable, logs it and falls back to null, false or the list built so far.
 */
package bridge;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ninja.sesame.app.edge.bridge.LinkRelayActivity;
import ninja.sesame.app.edge.bridge.ProviderConfigActivity;

import app.connect.ConnectProvider;
import app.core.DebugLog;
import app.launcher.NovaUtils;
import app.shortcut.AppShortcut;
import app.util.LauncherUtils;
import app.util.PrefsUtils;

public class BridgeUtils {

	private static final String TAG = "LibUtils";
	private static final String TESLA_PACKAGE = "com.teslacoilsw.launcher";
	private static final String SESAME_PACKAGE = "ninja.sesame.app.edge";
	private static final String CONFIG_ACTION = "ninja.sesame.app.action.CONFIG_INTEGRATION";
	private static final String SESAME_LINK_RELAY_ACTION = "ninja.sesame.app.action.LINK_RELAY";


	/**
	 * For TESLA_PACKAGE, the first run uses NovaUtils' integration intent and later runs open that
	 * launcher's application-preferences screen. Any other launcher gets the config action, aimed
	 * at its own package, with this app's package and the first-run flag as extras.
	 */
	@SuppressLint("InlinedApi")
	public static Intent createConfigIntent(String launcherPackage, boolean isFirstRun) {

		if (TextUtils.equals(launcherPackage, TESLA_PACKAGE)) {
			return isFirstRun ? NovaUtils.createIntegrationIntent(true) : new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(TESLA_PACKAGE);
		}
		else {
			return new Intent(CONFIG_ACTION)
				.putExtra("package", SESAME_PACKAGE)
				.putExtra("first_run", isFirstRun)
				.setPackage(launcherPackage);
		}
	}

	/**
	 * The explicit component means only LinkRelayActivity in this app receives the intent,
	 * whatever the action string; the link id, action and search flag ride along as extras.
	 */
	public static Intent createLinkRelayIntent(Context context, String linkId, String action, boolean isSearch) {
		Intent intent = new Intent(SESAME_LINK_RELAY_ACTION);
		intent.setComponent(new ComponentName(context, LinkRelayActivity.class));
		intent.putExtra("linkId", linkId);
		intent.putExtra("action", action);
		intent.putExtra("isSearch", isSearch);
		return intent;
	}

	public static List<ComponentName> getBeaconComponents(Context context) {
		List<ComponentName> components = new ArrayList<>();

		try {
			Intent intent = new Intent("ninja.sesame.lib.bridge.v1.action.BEACON");
			PackageManager manager = context.getPackageManager();
			// MATCH_ALL lifts the default-only filtering, so every activity declaring the beacon
			// action is listed. If a failure happens partway through the loop, the entries added
			// so far are still returned.
			List<ResolveInfo> resolves = manager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
			if (resolves == null) return components;

			for (ResolveInfo resolve : resolves) {
				if (resolve == null || resolve.activityInfo == null) continue;

				components.add(new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name));
			}
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }

		return components;
	}

	/**
	 * Combines the stored per-launcher preference, which defaults to isProvidedLauncher, with the
	 * launcher's own report. A launcher with no preference name is never ready.
	 */
	public static boolean isIntegrationReady(Context context, String launcherPackage) {
		try {
			String enabledPref = app.launcher.BridgeUtils.getProvideToName(launcherPackage);
			if (enabledPref == null) return false;

			boolean enabled = PrefsUtils.getBooleanDefault(enabledPref, app.launcher.BridgeUtils.isProvidedLauncher(launcherPackage));
			boolean ready;
			if (TextUtils.equals(launcherPackage, TESLA_PACKAGE)) {
				ready = NovaUtils.isIntegrationEnabled(context);
			}
			else {
				Uri uri = buildCommandUri(context, launcherPackage);
				if (uri == null) return false;

				// A missing Bundle or a missing key counts as not ready.
				Bundle bundle = context.getContentResolver().call(uri, "getIntegrationEnabled", null, null);
				ready = (bundle != null && bundle.getBoolean("isIntegrationEnabled", false));
			}

			// Keeps the stored preference in step with the launcher. For example, enabled=true and
			// ready=false writes false to the preference and returns false.
			if (enabled && !ready) PrefsUtils.putBooleanDefault(enabledPref, false);
			return enabled && ready;
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return false;
	}

	/**
	 * Returns the beacon of the current home launcher, or null when no home activity resolves or
	 * that launcher declares no beacon.
	 */
	public static ComponentName getConfigComponent(Context context) {
		try {
			ComponentName home = LauncherUtils.resolveHomeActivity(context);
			if (home == null) return null;

			return resolveBeaconComponent(context, home.getPackageName());
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return null;
	}

	public static Uri getConfigUri(Context context) {
		try {
			ComponentName home = LauncherUtils.resolveHomeActivity(context);
			if (home == null) return null;

			return buildCommandUri(context, home.getPackageName());
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return null;
	}

	/**
	 * queryConnectionBundle resolves the beacon a second time through buildCommandUri, so only the
	 * package name is taken from this lookup.
	 */
	public static Bundle getConfigConnectionBundle(Context context) {
		try {
			ComponentName config = getConfigComponent(context);
			if (config != null) return queryConnectionBundle(context, config.getPackageName());
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return null;
	}

	public static Bundle queryConnectionBundle(Context context, String packageName) {
		try {
			Uri uri = buildCommandUri(context, packageName);
			if (uri == null) return null;

			return context.getContentResolver().call(uri, "isConnected", null, null);
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return null;
	}

	public static ComponentName resolveBeaconComponent(Context context, String launcherPackage) {
		try {
			Intent intent = new Intent("ninja.sesame.lib.bridge.v1.action.BEACON").setPackage(launcherPackage);
			// setPackage limits resolution to the given launcher, so only its own beacon can
			// match.
			ResolveInfo match = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL);
			if (match != null && match.activityInfo != null) {
				return new ComponentName(match.activityInfo.packageName, match.activityInfo.name);
			}
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return null;
	}

	public static Uri buildCommandUri(Context context, String launcherPackage) {
		try {
			ComponentName component = resolveBeaconComponent(context, launcherPackage);
			if (component == null) return null;

			// The authority comes from the resolved beacon's package, which setPackage has already
			// tied to launcherPackage.
			return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(component.getPackageName() + ".sesame-lib.command").build();
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return null;
	}

	public static List<AppShortcut> getShortcutInfos(Context context) {
		// ShortcutInfo needs API 25 (N_MR1), so older devices always get null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return null;

		try {
			Uri uri = getConfigUri(context);
			if (uri == null) return null;

			Bundle response = context.getContentResolver().call(uri, "getShortcutInfos", null, null);
			// The reply is accepted if either success or updateCompleted is true; missing keys
			// read as false.
			if (response == null || !(response.getBoolean("success") || response.getBoolean("updateCompleted"))) return null;

			ShortcutInfo[] shortcutInfos = null;
			Parcelable[] parcelables = response.getParcelableArray("shortcuts");
			// The Bundle hands back a Parcelable[], so it is copied into a ShortcutInfo[]. An
			// element of another type throws ArrayStoreException, which the outer catch turns into
			// null.
			if (parcelables != null) shortcutInfos = Arrays.copyOf(parcelables, parcelables.length, ShortcutInfo[].class);
			String[] iconUris = response.getStringArray("icons");
			String[] intentUris = response.getStringArray("intents");
			// The shortcut, icon and intent arrays are parallel by index, so all three must be
			// present.
			if (shortcutInfos == null || iconUris == null || intentUris == null) return null;


			UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
			List<AppShortcut> appShortcuts = new ArrayList<>();
			for (int i = 0; i < shortcutInfos.length; i += 1) {
				// The per-item catch skips only the failing entry. For example, an icon array
				// shorter than the shortcut array drops just the shortcuts that have no matching
				// index.
				try {
					ShortcutInfo info = shortcutInfos[i];
					AppShortcut shortcut = new AppShortcut();
					shortcut.component = info.getActivity();
					shortcut.shortcutId = info.getId();
					shortcut.rank = info.getRank();
					shortcut.lastUsed = userManager.getSerialNumberForUser(info.getUserHandle());
					shortcut.shortLabel = info.getShortLabel() == null ? null : info.getShortLabel().toString();
					shortcut.longLabel = info.getLongLabel() == null ? null : info.getLongLabel().toString();
					shortcut.enabled = info.isDynamic();
					shortcut.pinned = info.isPinned();
					// A null icon string stays null rather than being parsed.
					shortcut.iconUri = iconUris[i] == null ? null : Uri.parse(iconUris[i]);
					shortcut.description = intentUris[i];
					appShortcuts.add(shortcut);
				}
				catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
			}
			return appShortcuts;
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return null;
	}

	public static boolean isConnected(Context context) {
		try {
			Uri uri = getConfigUri(context);
			if (uri == null) return false;

			Bundle response = context.getContentResolver().call(uri, "isConnected", null, null);
			if (response == null) return false;

			// A reply without the isConnected key reads as false.
			return response.getBoolean("isConnected");
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return false;
	}

	public static void pushLookAndFeel(Context context) {
		try {
			Uri uri = getConfigUri(context);
			if (uri == null) return;

			// The current settings are sent under prefs with the notifyLookFeelUpdated command;
			// the launcher's reply is not read.
			Bundle prefs = ConnectProvider.getSettingsBundle(context);

			Bundle extras = new Bundle();
			extras.putBundle("prefs", prefs);
			context.getContentResolver().call(uri, "notifyLookFeelUpdated", null, extras);
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
	}

	public static boolean requestPinShortcut(Context context, LauncherApps.PinItemRequest pinItemRequest) {
		// LauncherApps.PinItemRequest exists only from API 26 (O). The request parcelable is
		// handed to the launcher, and the result is true only if the launcher reports success.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;

		try {
			Uri uri = getConfigUri(context);
			if (uri == null) return false;

			Bundle extras = new Bundle();
			extras.putParcelable("pinItemRequest", pinItemRequest);

			Bundle response = context.getContentResolver().call(uri, "pinShortcut", null, extras);
			return response != null && response.getBoolean("success", false);
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return false;
	}

	public static void setIntegrationEnabled(Context context, String launcherPackage, boolean enabled) {
		try {
			String enabledPref = app.launcher.BridgeUtils.getProvideToName(launcherPackage);
			if (enabledPref == null) return;

			// The preference is written before any launcher call, so it is stored even if the
			// later steps fail.
			PrefsUtils.putBooleanDefault(enabledPref, enabled);

			if (enabled) {
				// FLAG_ACTIVITY_NEW_TASK is set because the context passed in may not be an
				// activity.
				Intent startPackageAuth = new Intent(context, ProviderConfigActivity.class)
					.setAction("ninja.sesame.lib.bridge.v1.action.CONFIRM_INTEGRATION")
					.putExtra("package", launcherPackage)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent packageAuth = PendingIntent.getActivity(context, 0, startPackageAuth, PendingIntent.FLAG_IMMUTABLE);
				startPackageAuth.putExtra("packageAuth", packageAuth);
				context.startActivity(startPackageAuth);
			}
			else if (app.launcher.BridgeUtils.isNonTeslaLauncher(launcherPackage)) {
				Uri uri = buildCommandUri(context, launcherPackage);
				if (uri == null) return;

				Bundle extras = new Bundle();
				extras.putBoolean("isIntegrationEnabled", false);
				Bundle response = context.getContentResolver().call(uri, "setIntegrationEnabled", null, extras);
				if (response != null) response.getBoolean("isIntegrationEnabled", false);
			}
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
	}

	public static boolean unpinShortcut(Context context, String shortcutPackage, String shortcutId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;

		try {
			Uri uri = getConfigUri(context);
			if (uri == null) return false;

			Bundle extras = new Bundle();
			// The launcher identifies the shortcut to unpin by its owning package and its id.
			extras.putString("package", shortcutPackage);
			extras.putString("shortcutId", shortcutId);

			Bundle response = context.getContentResolver().call(uri, "unpinShortcut", null, extras);
			return response != null && response.getBoolean("success", false);
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
		return false;
	}

	public static void updateConfigPackages(Context context) {
		try {
			Uri uri = getConfigUri(context);
			if (uri == null) return;

			// Asks the current launcher to refresh its list of config packages; the call has no
			// extras.
			Bundle response = context.getContentResolver().call(uri, "updateConfigPackages", null, null);
			if (response != null && !response.getBoolean("success")) response.getBoolean("updateCompleted");

			if (response != null) response.getInt("oldPackageCount");
			if (response != null) response.getInt("newPackageCount");
		}
		catch (Throwable e) { DebugLog.logStackTrace(TAG, e); }
	}
}
