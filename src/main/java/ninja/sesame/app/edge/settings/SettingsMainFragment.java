/*
 * Home settings screen. onCreateView inflates the layout and binds each row to a listener field.
 * Most rows ask SettingsActivity.showScreen for a sub-screen; the rest launch share, store or
 * browser intents, show a feedback dialog, or start a link-data refresh. refreshDetails reads
 * purchase state, counts inactive app links and reads the crash-report preference to fill row
 * details and the permission warning. onStart registers the fragment as a preference listener and
 * refreshReceiver with two broadcast sources; onStop removes all three, so the two methods must
 * stay in step.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.Iterator;
import java.util.Locale;

import app.core.App;
import app.core.DebugLog;
import app.edge.iab.Iab;
import app.util.PrefsUtils;
import app.util.SystemUtils;
import app.util.ViewUtils;
import app.background.LinkDataUpdater;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.views.CompositeButton;

/**
 * Settings home screen. Its detail rows are rebuilt by refreshDetails() on resume, on any
 * shared-preference change, and on the app and system broadcasts registered in onStart().
 */
public class SettingsMainFragment extends BaseSettingsFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Method references bound to this fragment, created once per instance and handed to the rows
	 * in onCreateView.
	 */
	private final View.OnClickListener lookAndFeelListener = this::openLookAndFeel;

	private final View.OnClickListener searchListener = this::openSearchSettings;

	private final View.OnClickListener contactActionsListener = this::openContactActions;

	private final View.OnClickListener blacklistListener = this::openBlacklist;

	private final View.OnClickListener backupRestoreListener = this::openBackupRestore;

	private final View.OnClickListener purchasesListener = this::openPurchases;

	/**
	 * Static reference: refreshing needs only the clicked view's context, not the fragment.
	 */
	private final View.OnClickListener refreshAllListener = SettingsMainFragment::refreshAllApps;

	private final View.OnClickListener feedbackListener = this::showFeedbackDialog;

	private final View.OnClickListener helpListener = this::openHelp;

	private final View.OnClickListener aboutListener = this::openAbout;

	private final View.OnClickListener debugDataListener = this::openDebugData;

	private final View.OnClickListener shareListener = this::shareSesame;

	private final View.OnClickListener rateListener = this::rateApp;

	private final View.OnClickListener changeLogListener = this::openReleaseNotes;

	public SettingsMainFragment() {
	}

	private void openLookAndFeel(View v) {
		// getActivity returns null once the fragment is detached, and each open* method then does
		// nothing; the cast throws if the host is not a SettingsActivity.
		SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_LOOK_AND_FEEL, null, false);
	}

	private void openSearchSettings(View v) {
		final SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_SEARCH, null, false);
	}

	private void openAbout(View v) {
		SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_ABOUT, null, false);
	}

	private void openDebugData(View v) {
		SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_DEBUG_DATA, null, false);
	}

	private void shareSesame(View v) {
		// Any failure is only logged; unlike rateApp, the user sees no toast.
		try {
			final String message = getString(R.string.shareSesame_sendMessageText);
			final String subject = getString(R.string.settings_prefs_shareSesameLabel);

			final Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, message);
			i.putExtra(Intent.EXTRA_SUBJECT, subject);

			// The chooser reuses the subject string as its title.
			final Intent chooser = Intent.createChooser(i, subject);
			startActivity(chooser);
		} catch (Throwable tr) {
			DebugLog.logStackTrace("Main.Prefs", tr);
		}
	}

	private void rateApp(View v) {
		try {
			// The market scheme is tried first; the web page is the fallback below.
			final Uri uri = Uri.parse("market://details?id=ninja.sesame.app.edge");
			final Intent i = new Intent(Intent.ACTION_VIEW, uri);
			// NO_HISTORY keeps the store screen off the back stack; NEW_DOCUMENT with
			// MULTIPLE_TASK opens it as a separate task.
			i.addFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK
			);

			try {
				startActivity(i);
			} catch (ActivityNotFoundException ae) {

				// If market isn't available, opt to open a web browser to the Play Store page.
				final Uri uriWeb = Uri.parse("https://play.google.com/store/apps/details?id=ninja.sesame.app.edge");
				// Reuses the same intent and flags and only swaps the data URI; if this launch
				// also fails, the outer catch logs the error and shows the error toast.
				i.setData(uriWeb);
				startActivity(i);
			}
		} catch (Throwable tr) {
			DebugLog.logError("Main.Prefs", "Failed to launch app-rate intent");
			DebugLog.logStackTrace("Main.Prefs", tr);
			Toast.makeText(App.context, R.string.settings_prefs_rateAppErrorToast, Toast.LENGTH_SHORT).show();
		}
	}

	private void openReleaseNotes(View v) {
		try {
			// startActivity on a fragment needs an attached host, so a detached fragment returns
			// early.
			if (getActivity() == null) {
				return;
			}

			final Uri uri = Uri.parse("https://www.launcher.example/release_notes.txt");
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Throwable tr) {
			DebugLog.logStackTrace("Main.Prefs", tr);
		}
	}

	private void openContactActions(View v) {
		SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_CONTACT_ACTIONS, null, false);
	}

	private void openBlacklist(View v) {
		SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_APP_BLACKLIST, null, false);
	}

	private void openBackupRestore(View v) {
		SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_BACKUP_RESTORE, null, false);
	}

	private void openPurchases(View v) {
		SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_PURCHASES, null, false);
	}

	/**
	 * Shows the toast before LinkDataUpdater.runUpdates, which is tagged "Main.Prefs".
	 */
	private static void refreshAllApps(View v) {
		Context context = v.getContext();
		if (context == null) {
			return;
		}

		Toast.makeText(context, R.string.settings_shortcuts_menu_refreshToast, Toast.LENGTH_SHORT).show();
		LinkDataUpdater.runUpdates("Main.Prefs");
	}

	private static void openIssuesPage(Context context, DialogInterface d, int which) {
		final Uri uri = Uri.parse("https://github.com/example-team/issue-tracker/issues");
		final Intent i = new Intent(Intent.ACTION_VIEW, uri);

		// Only ActivityNotFoundException is caught; other launch errors propagate to the dialog's
		// click handling.
		try {
			context.startActivity(i);
		}
		catch (ActivityNotFoundException ae) {
			DebugLog.logStackTrace("Main.Prefs", ae);
		}
	}

	private void showFeedbackDialog(View v) {
		// The lambda below captures this activity, so the issues page opens with its context.
		Context a = getActivity();
		if (a == null) {
			return;
		}

		AlertDialog d = new AlertDialog.Builder(a)
			.setMessage(R.string.settings_prefs_feedbackDialog_message)
			.setCancelable(true)
			.setNegativeButton(R.string.all_cancelButton, ViewUtils.dismissListener)
			.setPositiveButton(R.string.settings_prefs_feedbackDialog_okButton,
				(dialog, which) -> openIssuesPage(a, dialog, which))
			.create();

		d.show();
	}

	private void openHelp(View v) {
		SettingsActivity a = (SettingsActivity) getActivity();
		if (a == null) {
			return;
		}

		a.showScreen(SettingsActivity.SCREEN_HELP, null, false);
	}

	/**
	 * Serves both the app broadcasts and the system time broadcasts registered in onStart; errors
	 * are logged so a failed refresh does not escape onReceive.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				refreshDetails();
			} catch (Throwable tr) {
				DebugLog.logStackTrace("Main.Prefs", tr);
			}
		}
	};

	/**
	 * Needs both an attached activity and a created view; a refresh triggered at any other time
	 * returns silently.
	 */
	private void refreshDetails() {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		final View view = getView();
		if (view == null) {
			return;
		}

		final TextView detailPurchase = view.findViewById(R.id.settings_txtPurchaseDesc);
		final CompositeButton btnPurchase = view.findViewById(R.id.btnPurchase);

		SettingsActivity.updatePurchaseViews(activity, detailPurchase, btnPurchase);

		final boolean purchased = Iab.isContactActionsPurchased();
		final ImageView contactIcon = view.findViewById(R.id.imgPremiumStar);
		// The premium star shows only while contact actions are unpurchased.
		contactIcon.setVisibility(purchased ? View.GONE : View.VISIBLE);

		final int blacklistCount;
		int inactiveCount = 0;
		// Counts APP_META links whose active flag is false; example: 5 links with 3 inactive give
		// blacklistCount 3.
		for (Iterator iterator = App.syncManager.gatherAllLinks(Link.Type.APP_META).iterator(); iterator.hasNext();) {
			Link.AppMeta link = (Link.AppMeta) iterator.next();
			inactiveCount += !link.active ? 1 : 0;
		}
		blacklistCount = inactiveCount;

		SettingsItemView appBlacklistSettings = view.findViewById(R.id.settings_appBlacklist);
		// Only a count of exactly 1 uses the singular string; 0 and 2 or more use the plural,
		// formatted with the count.
		final int blacklistDetailRes = blacklistCount == 1
			? R.string.settings_prefs_blacklistDetail_singular
			: R.string.settings_prefs_blacklistDetail_plural;
		appBlacklistSettings.setDetails(getString(blacklistDetailRes, blacklistCount));

		SettingsItemView debugData = view.findViewById(R.id.settings_debugData);
		// An unset crash-report preference counts as off.
		String detailOnOff = PrefsUtils.getBoolean2(activity, "send_crash_reports", false)
			? getString(R.string.all_onLabel)
			: getString(R.string.all_offLabel);

		// Locale.US keeps the uppercasing independent of the device language, whose case rules can
		// change letters such as "i".
		detailOnOff = detailOnOff.toUpperCase(Locale.US);
		debugData.setDetails(getString(R.string.settings_prefs_debugDataDetails, detailOnOff));

		// Same activity checked non-null above, now cast to reach the permission-warning toggle.
		final SettingsActivity sa = (SettingsActivity) getActivity();
		sa.setPermissionWarningVisible(SettingsModel.hasMissingPermissions());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are removed in onStop, so changes made while stopped are picked up here.
		refreshDetails();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every registration here has a matching removal in onStop(). A receiver left registered on
		// App.context would outlive the fragment.
		PrefsUtils.registerListener(this);

		// App-defined actions are registered on App.broadcastManager; the system time actions
		// below are registered on App.context.
		final IntentFilter filter = SystemUtils.intentFilterForActions(
			"ninja.sesame.app.action.LINK_DATA_UPDATED",
			"ninja.sesame.app.action.UPDATE_SERVICE_STATE",
			"ninja.sesame.app.action.UPDATE_PURCHASE_STATE"
		);

		final IntentFilter timeFilter = SystemUtils.intentFilterForActions(
			Intent.ACTION_TIME_CHANGED,
			Intent.ACTION_TIMEZONE_CHANGED
		);

		App.broadcastManager.registerReceiver(refreshReceiver, filter);
		App.context.registerReceiver(refreshReceiver, timeFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart one for one; a missing removal would leave the receiver registered on
		// App.context after the fragment stops.
		PrefsUtils.unregisterListener(this);

		App.broadcastManager.unregisterReceiver(refreshReceiver);
		App.context.unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every id looked up below must exist in this layout, or findViewById returns null and the
		// call throws.
		final View view = inflater.inflate(R.layout.settings_frag_main_preferences, container, false);
		view.findViewById(R.id.settings_lookAndFeel).setOnClickListener(lookAndFeelListener);
		view.findViewById(R.id.settings_searchSettings).setOnClickListener(searchListener);
		view.findViewById(R.id.settings_contactActions).setOnClickListener(contactActionsListener);
		view.findViewById(R.id.settings_appBlacklist).setOnClickListener(blacklistListener);
		view.findViewById(R.id.settings_appRefreshAll).setOnClickListener(refreshAllListener);
		view.findViewById(R.id.settings_appBackupRestore).setOnClickListener(backupRestoreListener);
		view.findViewById(R.id.settings_purchases).setOnClickListener(purchasesListener);
		view.findViewById(R.id.settings_feedback).setOnClickListener(feedbackListener);
		view.findViewById(R.id.settings_shareSesame).setOnClickListener(shareListener);
		view.findViewById(R.id.settings_rateSesame).setOnClickListener(rateListener);
		view.findViewById(R.id.settings_changeLog).setOnClickListener(changeLogListener);
		view.findViewById(R.id.settings_help).setOnClickListener(helpListener);
		view.findViewById(R.id.settings_about).setOnClickListener(aboutListener);
		view.findViewById(R.id.settings_debugData).setOnClickListener(debugDataListener);

		// The title is the app name, and home-up is turned off for this screen.
		setTitle2(getString(R.string.app_name));
		setHomeUpEnabled(false);
		return view;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		refreshDetails();
	}

}
