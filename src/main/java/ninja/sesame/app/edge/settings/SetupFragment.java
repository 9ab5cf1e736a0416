/*
 * Builds and keeps current the settings setup screen: it finds the default home launcher and shows
 * or hides sections for sharing data with that launcher, adding the widget, setting a gesture,
 * other installed integrations, app-store suggestions, and the screen-edge and lock-screen
 * toggles. refreshViews rebuilds all of these from current state and runs from onResume, from
 * broadcasts, from preference changes and when a message dialog closes. The broadcast receiver and
 * the preference listener are registered in onStart and released in onStop, so the two calls must
 * stay paired. Click handlers get their target package or arguments from view tags that
 * refreshViews sets, so a tag's type there must match the cast in its handler.
 */
package ninja.sesame.app.edge.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.omni.WidgetReceiver;
import ninja.sesame.app.edge.views.CompositeButton;

import bridge.BridgeUtils;
import app.core.App;
import app.core.DebugLog;
import app.launcher.NovaUtils;
import app.links.BitmapUtils;
import app.links.LinkGen;
import app.links.LinkUtils;
import app.permissions.PermissionUtils;
import app.util.LauncherUtils;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;
import app.util.VarArgs;
import app.util.ViewUtils;

/**
 * Implements the preference listener so that any preference change while the fragment is started
 * rebuilds the screen through refreshViews.
 */
public class SetupFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Holds the dialog most recently opened by showMessageDialog so onStop can dismiss it;
	 * dismissListener sets it back to null.
	 */
	private Dialog dialog = null;
	
	/**
	 * Shows an HTML message dialog with up to three buttons, adding each one only when both its
	 * label id is nonzero and its listener is non-null. For example, the info dialogs pass 0 and
	 * null for the negative slot, so only the neutral and OK buttons can appear. Cancelling with
	 * back or an outside tap goes to dismissListener, which refreshes the screen.
	 */
	private void showMessageDialog(Activity activity, int messageResId, int neutralResId, DialogInterface.OnClickListener neutralListener, int negativeResId, DialogInterface.OnClickListener negativeListener, int positiveResId, DialogInterface.OnClickListener positiveListener) {
		Spannable message = StringUtils.fromHtmlResource(activity, messageResId);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(true).setOnCancelListener(dismissListener);
		
		if (neutralResId != 0 && neutralListener != null) { dialogBuilder.setNeutralButton(neutralResId, neutralListener); }
		if (negativeResId != 0 && negativeListener != null) { dialogBuilder.setNegativeButton(negativeResId, negativeListener); }
		if (positiveResId != 0 && positiveListener != null) { dialogBuilder.setPositiveButton(positiveResId, positiveListener); }
		
		// The dialog is shown before the lookup below because the AlertDialog's message view only
		// exists once the dialog has been created.
		AlertDialog dialog = dialogBuilder.show();
		
		TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
		if (messageView != null) {
			// Without LinkMovementMethod, the link spans in the HTML message would render but not
			// respond to taps.
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			messageView.setLinksClickable(true);
		}
		
		// Stored so onStop can dismiss the dialog if the fragment stops while it is open.
		this.dialog = dialog;
	}
	
	/**
	 * Merges the cancel and click callbacks so that a single object can serve as both the cancel
	 * listener and a button listener.
	 */
	private interface DismissListener extends DialogInterface.OnCancelListener, DialogInterface.OnClickListener { }
	/**
	 * Cancel and button paths do the same three steps: close the dialog, forget it, and rebuild
	 * the views so any change made from the dialog shows.
	 */
	private final DismissListener dismissListener = new DismissListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			SetupFragment.this.dialog = null;
			refreshViews();
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			SetupFragment.this.dialog = null;
			refreshViews();
		}
	};
	
	/**
	 * The view's tag is a package id string set in refreshViews, either the default launcher's
	 * package or an integration's id, and BridgeUtils turns it into a configuration intent.
	 */
	private void openAppSettings(View view) {
	    final Activity activity = getActivity();
	    if (activity == null) { return; }
	    
		try {
			String componentId = (String)view.getTag();
            Intent launchIntent = BridgeUtils.createConfigIntent(componentId, false);
            
            ResolveInfo launchIntentResolved = activity.getPackageManager().resolveActivity(launchIntent, PackageManager.MATCH_ALL);
			// Pins the intent to the resolved activity only when a real app answers it. When the
			// platform's own "android" package resolves it, as the chooser does when several apps
			// match, the intent stays implicit.
			if (launchIntentResolved != null && !TextUtils.equals(launchIntentResolved.activityInfo.packageName, "android")) {
            	launchIntent.setComponent(new ComponentName(launchIntentResolved.activityInfo.packageName, launchIntentResolved.activityInfo.name));
			}
			
            // Started for a result with request code 140; onActivityResult only forwards to super.
            startActivityForResult(launchIntent, 140);
		}
		catch (Throwable e) {
			DebugLog.logStackTrace("Main.Setup", e);
		}
	}
	
	/**
	 * Opens the store page for appId through the intent SystemUtils builds; errors are logged and
	 * swallowed.
	 */
	private void openPlayStore(String appId, DialogInterface dialog, int which) {
		try {
			Activity activity = getActivity();
			if (activity == null) { return; }
			
			activity.startActivity(SystemUtils.marketIntent(activity, appId));
		}
		catch (Throwable e) {
			DebugLog.logStackTrace("Main.Setup", e);
		}
	}
	
	/**
	 * Asks the user to confirm before leaving for the store. The tag is a VarArgs set in
	 * refreshViews, with args[0] the package id and args[1] the display name used in the message.
	 */
	private void showPlayStoreDialog(View view) {
		final Activity activity = getActivity();
		if (activity == null) { return; }
		
		try {
			Object[] args = ((VarArgs)view.getTag()).args;
			
			final String appId = (String)args[0];
			final String appName = (String)args[1];
			String message = activity.getString(R.string.settings_setup_playStoreDialogMessage, appName);
			
			new AlertDialog.Builder(activity)
					.setTitle(R.string.settings_setup_playStoreDialogTitle)
					.setMessage(message)
					.setNegativeButton(R.string.all_cancelButton, ViewUtils.dismissListener)
					.setPositiveButton(R.string.settings_setup_playStoreDialogOpenButton, (dialog, which) -> openPlayStore(appId, dialog, which))
					.show();
		}
		catch (Throwable e) {
			DebugLog.logStackTrace("Main.Setup", e);
		}
	}
	
	/**
	 * These listener fields are created once per fragment, so refreshViews can reattach the same
	 * instances on every rebuild.
	 */
	private final View.OnClickListener appClickListener = view -> openAppSettings(view);
	private final View.OnClickListener playStoreClickListener = view -> showPlayStoreDialog(view);
	
	private final CompoundButton.OnCheckedChangeListener shareDataToggleListener = (buttonView, isChecked) -> onShareDataToggled(buttonView, isChecked);
	/**
	 * The switch's tag holds the package whose integration flag is toggled, and it is set in
	 * refreshViews. A missing or empty tag does nothing, so stray switches cannot change a flag.
	 */
	private void onShareDataToggled(CompoundButton switchView, boolean isChecked) {
		try {
            final Activity activity = getActivity();
            if (activity == null) { return; }
            
			String launcherPackage = (String)switchView.getTag();
			if (TextUtils.isEmpty(launcherPackage)) { return; }
			
			BridgeUtils.setIntegrationEnabled(activity, launcherPackage, isChecked);
		}
		catch (Throwable e) {
			DebugLog.logStackTrace("Main.Setup", e);
		}
	}
	
	/**
	 * Static, so it holds only a context and two string resource ids, not the fragment. On click
	 * it posts a low-priority reminder notification with the HTML title and message, shows a toast
	 * and closes the dialog.
	 */
	public static class SetupInstructionsListener implements DialogInterface.OnClickListener {
		private final Context context;
		private final int titleResId;
		private final int messageResId;
		
		public SetupInstructionsListener(Context context, int titleResId, int messageResId) {
			this.context = context;
			this.titleResId = titleResId;
			this.messageResId = messageResId;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Spannable title = StringUtils.fromHtmlResource(context, titleResId);
			Spannable message = StringUtils.fromHtmlResource(context, messageResId);
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "setup-instructions")
					.setSmallIcon(R.drawable.ic_sesame_status_bar)
					.setLargeIcon(BitmapUtils.loadBitmap(context, SystemUtils.resourceUri("ninja.sesame.app.edge", R.mipmap.ic_launcher)))
					.setContentTitle(title)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setColor(context.getResources().getColor(R.color.ic_launcher_background))
					.setCategory("reminder")
					.setPriority(-1);
			
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			// The title resource id doubles as the notification id, so all eight launcher-specific
			// widget notifications share one id and a new one replaces the old. Gesture
			// notifications use a different title id and so sit beside it.
			notificationManager.cancel(titleResId);
			notificationManager.notify(titleResId, notificationBuilder.build());
			
			Toast.makeText(context, R.string.settings_setup_instructionsToast, Toast.LENGTH_LONG).show();
			// Only dismissed when a dialog was actually passed in.
			if (dialog != null) { dialog.dismiss(); }
		}
	}
	
	/**
	 * Info dialog for adding the Omni widget in the default launcher.
	 */
	private final View.OnClickListener widgetInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            Activity activity = getActivity();
            if (activity == null) { return; }
			
			// Stays 0, meaning no neutral button, unless the launcher below is recognised.
			int widgetInstructionsMessageId = 0;
			String launcherPackage = (String)view.getTag();
			DialogInterface.OnClickListener instructionsClickHandler = null;
			
			// The tag is the default launcher's package, set in refreshViews. Each of eight fixed
			// package names maps to the shared widget title and a launcher-specific message; any
			// other package leaves the handler null, so the dialog shows only OK.
			switch (launcherPackage) {
                case "ginlemon.flowerfree": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_widgetNoti_titleDefault, R.string.settings_setup_widgetNoti_smart);
                    break;
                }
                
                case "com.anddoes.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_widgetNoti_titleDefault, R.string.settings_setup_widgetNoti_apex);
                    break;
                }
                
                case "com.teslacoilsw.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_widgetNoti_titleDefault, R.string.settings_setup_widgetNoti_nova);
                    break;
                }
                
                case "com.buzzpia.aqua.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_widgetNoti_titleDefault, R.string.settings_setup_widgetNoti_buzz);
                    break;
                }
                
                case "com.microsoft.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_widgetNoti_titleDefault, R.string.settings_setup_widgetNoti_microsoft);
                    break;
                }
                
                case "com.actionlauncher.playstore": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_widgetNoti_titleDefault, R.string.settings_setup_widgetNoti_action);
                    break;
                }
                
                case "home.solo.launcher.free": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_widgetNoti_titleDefault, R.string.settings_setup_widgetNoti_solo);
                    break;
                }
                
                case "org.adw.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_widgetNoti_titleDefault, R.string.settings_setup_widgetNoti_adw);
                    break;
                }
			}
			
			// showMessageDialog needs a label and a listener together, so the instructions button
			// gets its label only when a handler exists.
			if (instructionsClickHandler != null) {
                widgetInstructionsMessageId = R.string.settings_setup_btnGetInstructions;
            }
			
			// OK goes to dismissListener, so closing the info dialog also refreshes the screen.
			showMessageDialog(activity, R.string.settings_setup_widgetInfoMsg, widgetInstructionsMessageId, instructionsClickHandler, 0, null, R.string.all_okButton, dismissListener);
		}
	};
	
	/**
	 * Asks the launcher to pin the widget whose provider is WidgetReceiver when the platform
	 * supports pin requests (API 26 or later and a launcher that accepts them); otherwise it falls
	 * back to the instruction dialog.
	 */
	private void addWidget(View view) {
        final Activity activity = getActivity();
        if (activity == null) { return; }
		
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(activity);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && widgetManager.isRequestPinAppWidgetSupported()) {
            // The success callback is a one-shot broadcast limited to this package, carrying the
            // service-state action and a short text extra. It is mutable so the platform can add
            // its own extras when it sends the callback.
            widgetManager.requestPinAppWidget(new ComponentName(activity, WidgetReceiver.class), null, PendingIntent.getBroadcast(activity, 165, new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATE").setPackage(activity.getPackageName()).putExtra("ninja.sesame.app.extra.DATA", "Omni widget added"), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
        else {
            // pinning is not supported, show the instructions instead
            (this.widgetInfoClickListener).onClick(view);
        }
	}
    private final View.OnClickListener addWidgetClickListener = view -> addWidget(view);
	
	/**
	 * Info dialog for setting a gesture to open the launcher.
	 */
	private final View.OnClickListener gestureInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            Activity activity = getActivity();
            if (activity == null) { return; }
			
			// Mirrors the widget dialog but uses gesture resources, so its notifications keep a
			// separate id from the widget ones.
			int gestureInstructionsMessageId = 0;
			String launcherPackage = (String)view.getTag();
			DialogInterface.OnClickListener instructionsClickHandler = null;
			
			// The same eight package names as the widget dialog; unknown launchers get an OK-only
			// dialog.
			switch (launcherPackage) {
				case "ginlemon.flowerfree": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_gestureNoti_titleDefault, R.string.settings_setup_gestureNoti_smart);
                    break;
				}
				
				case "com.anddoes.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_gestureNoti_titleDefault, R.string.settings_setup_gestureNoti_apex);
                    break;
				}
				
				case "com.teslacoilsw.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_gestureNoti_titleDefault, R.string.settings_setup_gestureNoti_nova);
                    break;
				}
				
				case "com.buzzpia.aqua.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_gestureNoti_titleDefault, R.string.settings_setup_gestureNoti_buzz);
                    break;
				}
				
				case "com.microsoft.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_gestureNoti_titleDefault, R.string.settings_setup_gestureNoti_microsoft);
                    break;
				}
				
				case "com.actionlauncher.playstore": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_gestureNoti_titleDefault, R.string.settings_setup_gestureNoti_action);
                    break;
				}
				
				case "home.solo.launcher.free": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_gestureNoti_titleDefault, R.string.settings_setup_gestureNoti_solo);
                    break;
				}
				
				case "org.adw.launcher": {
                    instructionsClickHandler = new SetupInstructionsListener(activity, R.string.settings_setup_gestureNoti_titleDefault, R.string.settings_setup_gestureNoti_adw);
                    break;
				}
			}
			
			if (instructionsClickHandler != null) {
                gestureInstructionsMessageId = R.string.settings_setup_btnGetInstructions;
            }
			
			showMessageDialog(activity, R.string.settings_setup_gestureInfoMsg, gestureInstructionsMessageId, instructionsClickHandler, 0, null, R.string.all_okButton, dismissListener);
		}
	};
	
	/**
	 * Expects the host activity to be a SettingsActivity, and the cast fails with any other host.
	 * It replaces this fragment with the screen-edge page.
	 */
	private void openScreenEdgeSettings(View v) {
		SettingsActivity activity = (SettingsActivity)getActivity();
		if (activity == null) { return; }
		
		activity.showFragment(SettingsActivity.FRAG_SCREEN_EDGE, null, false);
	}
	private final View.OnClickListener screenEdgeClickListener = view -> openScreenEdgeSettings(view);
	
	/**
	 * Like openScreenEdgeSettings, but it opens the lock-screen page.
	 */
	private void openLockScreenSettings(View v) {
		SettingsActivity activity = (SettingsActivity)getActivity();
		if (activity == null) { return; }
		
		activity.showFragment(SettingsActivity.FRAG_LOCK_SCREEN, null, false);
	}
	private final View.OnClickListener lockScreenClickListener = view -> openLockScreenSettings(view);
	
	/**
	 * Rebuilds every section from current system and preference state and can be called
	 * repeatedly. It returns without effect before the fragment is attached or its view exists.
	 */
	private void refreshViews() {
		Activity activity = getActivity();
		if (activity == null) { return; }
		
		View root = getView();
		if (root == null) { return; }
		
		SettingsActivity.updatePurchaseViews(
				activity,
				(TextView)root.findViewById(R.id.settings_txtPurchaseDesc),
				(CompositeButton)root.findViewById(R.id.btnPurchase));
		
		// Null when no default home activity resolves; every launcher-based section below then
		// hides.
		ComponentName launcherComponent = LauncherUtils.resolveHomeActivity(activity);
		
		ImageView vLauncherIcon = (ImageView)root.findViewById(R.id.imgLauncherIcon);
		TextView vLauncherName = (TextView)root.findViewById(R.id.txtLauncherDetected);
		Link launcherLink = null;
		
		if (launcherComponent != null) {
			// Falls back to the sync manager's stored entry for the package when LinkGen cannot
			// build a link from the component.
			launcherLink = LinkGen.getAppComponent(activity.getPackageManager(), launcherComponent);
			if (launcherLink == null) {
				launcherLink = App.syncManager.get(launcherComponent.getPackageName());
			}
		}
		
		if (launcherLink == null) {
			// no default launcher
			vLauncherIcon.setVisibility(View.GONE);
			vLauncherName.setText(R.string.settings_setup_launcherNoDefault);
		}
		else {
			// detected default launcher
			vLauncherIcon.setVisibility(View.VISIBLE);
			vLauncherIcon.setImageURI(launcherLink.getIconUri());
			vLauncherName.setText(getString(R.string.settings_setup_launcherDetected, launcherLink.getDisplayLabel()));
		}
		
		/*
		 * detect just the essentials
		 */
		
		boolean hasLauncher = launcherComponent != null;
		// An empty string stands in when there is no launcher, so the lookups below get a non-null
		// package. All three flags are then false whatever the helpers would return.
		String launcherPackage = hasLauncher ? launcherComponent.getPackageName() : "";
		boolean isLauncherInstalled = hasLauncher && LauncherUtils.isPackageInstalled(launcherPackage);
		boolean isOmniWidgetAccepted = hasLauncher && LauncherUtils.acceptsAny(launcherPackage);
		boolean isGestureSupported = hasLauncher && LauncherUtils.isKnownLauncher(launcherPackage);
		// A non-null name here, together with an installed launcher, is what shows the share-data
		// item.
		String providedDataName = app.launcher.BridgeUtils.getProvideToName(launcherPackage);
		
		/*
		 * launcher data component
		 */
		
		final SettingsItemView nonveryView = (SettingsItemView)root.findViewById(R.id.itmShareData);
		// Shown only for an installed default launcher that has a share target; otherwise the item
		// is hidden.
		if (isLauncherInstalled && providedDataName != null) {
			nonveryView.setVisibility(View.VISIBLE);
			
			// The switch shows whether the launcher integration is currently ready, not merely
			// requested.
			boolean nonveryEnabled = BridgeUtils.isIntegrationReady(activity, launcherPackage);
			ViewUtils.setSwitchChecked(nonveryView, shareDataToggleListener, nonveryEnabled);
			// Tagged twice: the switch tag is read by onShareDataToggled and the row tag by
			// openAppSettings.
			nonveryView.getSwitch().setTag(launcherPackage);
			nonveryView.setTag(launcherPackage);
			nonveryView.setOnClickListener(appClickListener);
			nonveryView.setVertDividerVisible(true);
		}
		else {
			nonveryView.setVisibility(View.GONE);
		}
		
		/*
		 * add Omni widget component
		 */
		
		final TextView vAddWidgetText = (TextView)root.findViewById(R.id.txtAddWidget);
		final Button vAddWidgetButton = (Button)root.findViewById(R.id.btnAddWidget);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(activity);
        // The same capability check as addWidget, used here to pick the button label and action.
        boolean canAddToHomeScreen = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && widgetManager.isRequestPinAppWidgetSupported();
        
        if (isOmniWidgetAccepted) {
			vAddWidgetText.setVisibility(View.VISIBLE);
			vAddWidgetButton.setVisibility(View.VISIBLE);
			// Read by the widget info dialog to choose launcher-specific instructions.
			vAddWidgetButton.setTag(launcherPackage);
			
			// With pinning supported the button pins directly; otherwise it opens the info dialog
			// instead.
			if (canAddToHomeScreen) {
				vAddWidgetButton.setText(R.string.settings_setup_btnAddWidget);
				vAddWidgetButton.setOnClickListener(addWidgetClickListener);
			}
			else {
				vAddWidgetButton.setText(R.string.settings_setup_btnGetInfo);
				vAddWidgetButton.setOnClickListener(widgetInfoClickListener);
			}
		}
		else {
			vAddWidgetText.setVisibility(View.GONE);
			vAddWidgetButton.setVisibility(View.GONE);
		}
		
		/*
		 * set gesture component
		 */
		
		final TextView vSetGestureText = (TextView)root.findViewById(R.id.txtSetGesture);
		final Button vSetGestureButton = (Button)root.findViewById(R.id.btnSetGesture);
		
		// The gesture row appears only for launchers LauncherUtils reports as known; the button's
		// tag picks the instructions text.
		if (isGestureSupported) {
			vSetGestureText.setVisibility(View.VISIBLE);
			vSetGestureButton.setVisibility(View.VISIBLE);
			vSetGestureButton.setOnClickListener(gestureInfoClickListener);
			vSetGestureButton.setTag(launcherPackage);
		}
		else {
			vSetGestureText.setVisibility(View.GONE);
			vSetGestureButton.setVisibility(View.GONE);
		}
		
		/*
		 * other integrations component
		 */
		
		List<String> installedIntegrations = new ArrayList<>();
		
		// Each beacon component adds its package, so a package with several components appears
		// several times.
		List<ComponentName> beaconComponents = BridgeUtils.getBeaconComponents(activity);
		for (ComponentName beaconComponent : beaconComponents) {
			installedIntegrations.add(beaconComponent.getPackageName());
		}
		
		// When NovaUtils' version check passes, two fixed package names are added as integrations.
		if (NovaUtils.isAtLeastVersion53001(activity)) {
			installedIntegrations.add("com.teslacoilsw.launcher");
			installedIntegrations.add("com.teslacoilsw.launcher.preview");
		}
		
		// remove the user's default launcher, listed separately
		if (launcherComponent != null) {
			// The default launcher already has its own rows above. List.remove takes out only the
			// first matching entry.
			installedIntegrations.remove(launcherComponent.getPackageName());
		}
		
		// for rendering our list of integrations
		final ViewGroup vContainer = (ViewGroup)root.findViewById(R.id.vgOtherIntegrationsContainer);
		
		// Turns package ids into app metadata and sorts them by display label for a stable order.
		List<Link.AppMeta> appMetas = App.syncManager.gatherLinks(installedIntegrations);
		Collections.sort(appMetas, LinkUtils.labelOrder);
		final List<View> integrationViews = new ArrayList<>();
		
		for (Link.AppMeta appMeta : appMetas) {
			// Inflated without attaching, so rows are collected first and swapped into the
			// container in one step further down.
			SettingsItemView itemView = (SettingsItemView)LayoutInflater.from(activity).inflate(R.layout.settings_item_view_inflatable, vContainer, false);
			itemView.setLabel(appMeta.getDisplayLabel());
			itemView.setHasSwitch(true);
			
			// Each switch starts from the integration's ready state and is tagged with the app id
			// for both the toggle and the row click.
			boolean isIntegrated = BridgeUtils.isIntegrationReady(activity, appMeta.getId());
			ViewUtils.setSwitchChecked(itemView, shareDataToggleListener, isIntegrated);
			itemView.getSwitch().setTag(appMeta.getId());
			itemView.setTag(appMeta.getId());
			itemView.setOnClickListener(appClickListener);
			itemView.setVertDividerVisible(true);
			
			integrationViews.add(itemView);
		}
		
		/*
		 * install from Play Store component
		 */
		
		Map<String, String> otherAppPackages = new TreeMap<>();
		otherAppPackages.put("projekt.launcher", "Hyperion Launcher");
		otherAppPackages.put("ch.deletescape.lawnchair.plah", "Lawnchair Launcher");
		otherAppPackages.put("com.teslacoilsw.launcher", "Nova Launcher");
		if (launcherComponent != null) {
			otherAppPackages.remove(launcherComponent.getPackageName());
		}
		
		for (String integratedPackage : installedIntegrations) {
			otherAppPackages.remove(integratedPackage);
		}
		
		/*
		 * build individual items for each other app
		 */
		
		for (String thatPackage : otherAppPackages.keySet()) {
			String thatLauncherName = otherAppPackages.get(thatPackage);
			
			SettingsItemView itmPlayStore = (SettingsItemView)LayoutInflater.from(activity).inflate(R.layout.settings_item_view_inflatable, vContainer, false);
			itmPlayStore.setLabel(thatLauncherName);
			itmPlayStore.setHasSwitch(false);
			// Store rows have no switch and dimmed text, which sets them apart from the installed
			// integrations.
			itmPlayStore.setTextEnabled(false);
			// Packs the package id and display name that showPlayStoreDialog reads back from
			// args[0] and args[1].
			itmPlayStore.setTag(VarArgs.of(thatPackage, thatLauncherName));
			itmPlayStore.setOnClickListener(playStoreClickListener);
			
			integrationViews.add(itmPlayStore);
		}
		
		// The class lock serialises clearing and refilling the container across all instances. The
		// final order is installed integrations sorted by label, then store suggestions sorted by
		// package.
		synchronized (SetupFragment.class) {
			vContainer.removeAllViews();
			
			if (integrationViews.size() > 0) {
				for (View integrationView : integrationViews) {
					vContainer.addView(integrationView);
				}
			}
		}
		
		/*
		 * screen edge component
		 */
		
		final SettingsItemView setupItmEdgeToggle = (SettingsItemView)root.findViewById(R.id.itmScreenEdge);
		final TextView setupTxtEdgeDesc = (TextView)root.findViewById(R.id.txtScreenEdgeOptions);
		
		// Without overlay permission the toggle is forced off, whatever "edge_launch_enabled"
		// holds.
		if (PermissionUtils.canDrawOverlays(App.context)) {
			// we have permission to draw over other apps, so sync the toggle with our launch pref
			ViewUtils.bindSwitchToPref(setupItmEdgeToggle, ScreenEdgeFragment.launchToggleListener, "edge_launch_enabled", false);
		}
		else {
			// forcibly disable the toggle
			ViewUtils.setSwitchChecked(setupItmEdgeToggle, ScreenEdgeFragment.launchToggleListener, false);
		}
		
		// The option text slides open or closed over 200 ms to match the switch's final state.
		if (setupItmEdgeToggle.isSwitchChecked()) {
			ViewUtils.expand(setupTxtEdgeDesc, 200L);
		}
		else {
			ViewUtils.collapse(setupTxtEdgeDesc, 200L);
		}
		
		/*
		 * lock screen component
		 */
		
		final SettingsItemView setupItmLockToggle = (SettingsItemView)root.findViewById(R.id.itmLockScreen);
		final TextView setupTxtLockDesc = (TextView)root.findViewById(R.id.txtLockScreenOptions);
		
		// The lock toggle always follows "lock_screen_enabled", default false, with no permission
		// gate.
		ViewUtils.bindSwitchToPref(setupItmLockToggle, LockScreenFragment.screenLockListener, "lock_screen_enabled", false);
		
		if (setupItmLockToggle.isSwitchChecked()) {
			ViewUtils.expand(setupTxtLockDesc, 200L);
		}
		else {
			ViewUtils.collapse(setupTxtLockDesc, 200L);
		}
		
		/*
		 * refresh from child components
		 */
		
		((SettingsActivity)getActivity()).setPermissionWarningVisible(SettingsModel.hasMissingPermissions());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        if (getActivity() == null) { return; }
		refreshViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Listens for preference changes only while started; onStop removes the listener.
		PrefsUtils.registerListener(this);
		
		IntentFilter updateReceiverFilters = SystemUtils.intentFilterForActions(
				"ninja.sesame.app.action.LINK_DATA_UPDATED",
                "ninja.sesame.app.action.UPDATE_SERVICE_STATE",
				"ninja.sesame.app.action.UPDATE_PURCHASE_STATE"
		);
		
		IntentFilter timeFilters = SystemUtils.intentFilterForActions(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED);
		
		// App actions go through the app's broadcast manager, while the two system time actions
		// need a receiver on the application context. Both registrations use the same receiver and
		// are undone in onStop.
		App.broadcastManager.registerReceiver(updateReceiver, updateReceiverFilters);
		App.context.registerReceiver(updateReceiver, timeFilters);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Closes any open message dialog so it does not outlive the visible fragment. Dismissing
		// this way does not run dismissListener.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		
		PrefsUtils.unregisterListener(this);
		App.broadcastManager.unregisterReceiver(updateReceiver);
		// unregisterReceiver throws if the receiver is not registered, so it relies on onStart
		// having run first.
		App.context.unregisterReceiver(updateReceiver);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout and presets the two description heights from the saved toggles, so
		// the first expand or collapse in refreshViews starts from a matching size.
		View fragRootView = inflater.inflate(R.layout.settings_frag_main_setup, container, false);
		
		View setupTxtEdgeDesc = fragRootView.findViewById(R.id.txtScreenEdgeOptions);
		View setupTxtLockDesc = fragRootView.findViewById(R.id.txtLockScreenOptions);
		// An enabled toggle gets its description's measured height; a disabled one starts at
		// height zero.
		if (PrefsUtils.getBooleanDefault("edge_launch_enabled", false)) {
			setupTxtEdgeDesc.measure(-1, -2);
			ViewUtils.setHeight(setupTxtEdgeDesc, setupTxtEdgeDesc.getMeasuredHeight());
		}
		else {
			ViewUtils.setHeight(setupTxtEdgeDesc, 0);
		}
		if (PrefsUtils.getBooleanDefault("lock_screen_enabled", false)) {
			setupTxtLockDesc.measure(-1, -2);
			ViewUtils.setHeight(setupTxtLockDesc, setupTxtLockDesc.getMeasuredHeight());
		}
		else {
			ViewUtils.setHeight(setupTxtLockDesc, 0);
		}
		
		// Tapping either description opens the full settings page for that feature.
		setupTxtEdgeDesc.setOnClickListener(screenEdgeClickListener);
		setupTxtLockDesc.setOnClickListener(lockScreenClickListener);
		
		// This is the top-level settings page, so it uses the app name as its title and hides the
		// up arrow.
		setTitle2(getString(R.string.app_name));
		setHomeUpEnabled(false);
		
		return fragRootView;
	}
	
	/**
	 * Any of the five registered actions triggers a full refresh, and a failure during refresh is
	 * logged instead of crashing.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				refreshViews();
			}
			catch (Throwable e) {
				DebugLog.logStackTrace("Main.Setup", e);
			}
		}
	};
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String k) {
		// The listener is removed during the refresh so that preference writes made while
		// rebuilding cannot re-enter this callback; it is added back afterwards.
		PrefsUtils.unregisterListener(this);
		refreshViews();
		PrefsUtils.registerListener(this);
	}
}
