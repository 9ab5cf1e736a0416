/*
 * Shows and changes permission and service-link settings. refreshView reads each system
 * permission, service grant and linked account, sets every switch, row and warning from it, and
 * attaches listeners built once in the constructor. Switching on opens a system settings screen, a
 * runtime permission request or a service sign-in, whose results return through
 * onRequestPermissionsResult and onActivityResult keyed by request code. Switching most switches
 * off opens a confirmation dialog whose positive button removes related shortcuts or sign-in data
 * or opens a system screen, while cancelling calls refreshView so the switch returns to the real
 * state. refreshView also runs on each onResume and on matching broadcasts between onStart and
 * onStop.
 */
package ninja.sesame.app.edge.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.background.HttpUtils;
import imaging.BlurHelper;
import app.contactactions.ContactsSync;
import app.core.App;
import app.core.DebugLog;
import app.links.youtube.GoogleAuthController;
import app.links.LinkUtils;
import app.media.MediaLinkCreator;
import app.media.MediaStoreUtils;
import app.permissions.PermissionUtils;
import reddit.RedditCtrl;
import ninja.sesame.app.edge.apps.spotify.SpotifyController;
import app.tasker.TaskerIntents;
import app.tasker.TaskerUtils;
import app.twitch.TwitchController;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;
import app.util.ViewUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.google.GoogleScopeChooserActivity;
import ninja.sesame.app.edge.apps.slack.SlackCtrl;
import ninja.sesame.app.edge.apps.telegram.TelegramCtrl;
import ninja.sesame.app.edge.apps.telegram.TelegramUtils;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.views.CompositeButton;

public class SettingsModel extends BaseSettingsFragment {
   /**
    * Log tag for every error logged here; the link-removal handlers also send it as the data extra
    * of the STORE_PERSISTENT_DATA broadcast.
    */
   private static final String TAG = "Main.Perms";

   /**
    * Negative-button handler shared by every confirmation dialog here and, through
    * getDialogClickListener, by the Slack team dialog: it dismisses and calls refreshView, so a
    * switch the user just turned off returns to its real state when nothing was removed.
    */
   private final DialogInterface.OnClickListener dialogClickListener;
   /**
    * Cancel handler for back or outside touch, shared the same way; it only calls refreshView,
    * with the same effect as the negative button.
    */
   private final DialogInterface.OnCancelListener dialogCancelListener;
   /**
    * The switch listeners are created once in the constructor and passed again to
    * ViewUtils.setSwitchChecked on every refreshView, so each switch keeps the same listener
    * instance across refreshes.
    */
   private final CompoundButton.OnCheckedChangeListener notificationAccessListener;
   private final CompoundButton.OnCheckedChangeListener screenOverlayListener;
   private final CompoundButton.OnCheckedChangeListener usageStatsListener;
   /**
    * Handed to PermissionUtils.watchAppOpMode when overlay or usage access is switched on; it
    * shows the success toast and restarts the settings activity.
    */
   private final Runnable restartRunnable;
   private final CompoundButton.OnCheckedChangeListener callingListener;
   private final CompoundButton.OnCheckedChangeListener contactsListener;
   private final CompoundButton.OnCheckedChangeListener deviceFilesListener;
   /**
    * The edit handler reads the account name from the clicked view's tag, which refreshView sets
    * on each account row.
    */
   private final View.OnClickListener addGoogleAccountClick;
   private final View.OnClickListener editGoogleAccountClick;
   private final CompoundButton.OnCheckedChangeListener redditListener;
   private final View.OnClickListener addSlackTeamClick;
   /**
    * One instance serves every Slack team row and remembers the last clicked team for its
    * confirmation dialog.
    */
   private final View.OnClickListener slackTeamRemoveListener;
   private final CompoundButton.OnCheckedChangeListener spotifyListener;
   private final View.OnClickListener taskerClick;
   private final CompoundButton.OnCheckedChangeListener telegramListener;
   private final CompoundButton.OnCheckedChangeListener twitchListener;

   /**
    * Registered in onStart and unregistered in onStop, so LINK_DATA_UPDATED and
    * UPDATE_SERVICE_STATE broadcasts refresh the view only while the fragment is started.
    */
   private final BroadcastReceiver updateReceiver;

   /**
    * Builds every listener. Bodies that use dialogClickListener, dialogCancelListener or
    * restartRunnable read those fields only when a callback fires, after construction, so
    * assigning them further down this constructor still gives them a value by then.
    */
   public SettingsModel() {
      // Notification access opens the system settings screen whether switched on or off; the
      // switch's shown state is reset from the real listener state by the next refreshView.
      notificationAccessListener = this::requestNotificationAccess;

      screenOverlayListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         @SuppressLint("InlinedApi")
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            final Context context = getActivity();
            // getActivity is null once the fragment is detached; with no context nothing can be
            // launched, so the toggle is ignored.
            if (context == null) return;

            try {
               final Intent intent = PermissionUtils.overlayPermissionIntent();
               context.startActivity(intent);

               // Only switching on watches the system_alert_window app-op, so restartRunnable
               // fires when the grant changes; switching off just opens the settings screen.
               if (isChecked) PermissionUtils.watchAppOpMode("android:system_alert_window", restartRunnable);

            } catch (Throwable t) {
               // Any failure, such as no activity able to handle the intent, is logged and
               // swallowed; the switch keeps the user's position until the next refreshView.
               DebugLog.logStackTrace(TAG, t);
            }
         }
      };

      usageStatsListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            final Context context = getActivity();
            if (context == null) return;

            try {
               final Intent intent = PermissionUtils.usageAccessSettingsIntent();
               context.startActivity(intent);

               // Same pattern as the overlay switch, watching the get_usage_stats app-op instead.
               if (isChecked) PermissionUtils.watchAppOpMode("android:get_usage_stats", restartRunnable);

            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
            }
         }
      };

      // Assigned after the two listeners above that pass it on; they read the field only when
      // toggled.
      restartRunnable = this::showPermSuccessAndRestart;

      callingListener = new CompoundButton.OnCheckedChangeListener() {
         // Runs only from the positive button of the turn-off dialog below.
         private final DialogInterface.OnClickListener confirmListener = this::openAppSettings;

         private void openAppSettings(DialogInterface dialog, int which) {
            try {
               final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
               // Opens this package's app-details system screen, where the user can turn the
               // calling permission off; nothing is revoked here.
               intent.setData(Uri.parse("package:ninja.sesame.app.edge"));
               startActivity(intent);
            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
               // If the screen cannot open, refreshView puts the switch back to the real
               // permission state.
               refreshView();
            }
         }

         @Override
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            final Context context = v.getContext();
            // Switching on requests CALL_PHONE only when it is not yet granted, with request code
            // 107; onRequestPermissionsResult has no branch for 107, so the switch is corrected
            // only by a later refreshView.
            if (isChecked && !PermissionUtils.isPermissionGranted(context, Manifest.permission.CALL_PHONE)) {
               try {
                  final String[] permissions = new String[] { Manifest.permission.CALL_PHONE };
                  requestPermissions(permissions, 107);
               } catch (Throwable t) {
                  DebugLog.logStackTrace(TAG, t);
               }
            }

            // Switching off asks for confirmation; the negative button and cancel both refresh,
            // restoring the switch while the permission is still held.
            if (!isChecked) {
               new AlertDialog.Builder(context)
                     .setMessage(R.string.settings_perms_callingRemoveMsg)
                     .setNegativeButton(R.string.all_cancelButton, dialogClickListener)
                     .setPositiveButton(R.string.settings_perms_callingRemoveButton, confirmListener)
                     .setOnCancelListener(dialogCancelListener)
                     .setCancelable(true)
                     .show();
            }
         }
      };

      contactsListener = new CompoundButton.OnCheckedChangeListener() {
         private final DialogInterface.OnClickListener confirmListener = this::removeContactShortcuts;

         private void removeContactShortcuts(DialogInterface dialog, int which) {
            try {
               // Every CONTACT-type link is gathered and removed in one call before the
               // app-details screen opens, so the shortcuts are gone even if the user then keeps
               // READ_CONTACTS.
               final List shortcuts = App.syncManager.gatherAllLinks(Link.Type.CONTACT);
               App.syncManager.removeAll(shortcuts);

               Toast.makeText(App.context, R.string.settings_perms_shortcutsRemovedToast, Toast.LENGTH_SHORT).show();

               final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
               intent.setData(Uri.parse("package:ninja.sesame.app.edge"));
               startActivity(intent);
            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
               refreshView();
            }
         }

         @Override
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            // request READ_CONTACTS permission for shortcuts
            final Context context = v.getContext();
            // Request code 106 is handled in onRequestPermissionsResult, which starts a contacts
            // sync once READ_CONTACTS is granted.
            if (isChecked && !PermissionUtils.isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
               try {
                  final String[] permissions = new String[] { Manifest.permission.READ_CONTACTS };
                  requestPermissions(permissions, 106);
               } catch (Throwable t) {
                  DebugLog.logStackTrace(TAG, t);
               }
            }

            if (!isChecked) {
               new AlertDialog.Builder(context)
                     .setTitle(R.string.settings_perms_contactsRemoveTitle)
                     .setMessage(R.string.settings_perms_contactsRemoveMsg)
                     .setNegativeButton(R.string.all_cancelButton, dialogClickListener)
                     .setPositiveButton(R.string.settings_perms_contactsRemoveButton, confirmListener)
                     .setOnCancelListener(dialogCancelListener)
                     .setCancelable(true)
                     .show();
            }
         }
      };

      deviceFilesListener = new CompoundButton.OnCheckedChangeListener() {
         private final DialogInterface.OnClickListener confirmListener = this::removeDeviceFileShortcuts;

         private void removeDeviceFileShortcuts(DialogInterface dialog, int which) {
            try {
               final Iterable<Link.DeepLink> shortcuts = App.syncManager.gatherDeepLinks("sesame://device-files/");
               for (Link shortcut : shortcuts) {
                  if (shortcut == null || TextUtils.isEmpty(shortcut.getId())) continue;

                  final Uri lookupUri = Uri.parse(shortcut.getId());
                  if (Objects.equals(lookupUri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
                     App.syncManager.removeTree(shortcut.getId());
                  }
               }

               // removeTree is called per shortcut and the result is persisted once here, after
               // the loop.
               App.syncManager.saveToFile();

               Toast.makeText(App.context, R.string.settings_perms_shortcutsRemovedToast, Toast.LENGTH_SHORT).show();

               // Which screen opens depends on read storage access: with it, the all-files-access
               // screen for this package; without it, the general app-details screen.
               if (PermissionUtils.hasReadStorageAccess(App.context)) {
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        .setData(Uri.parse("package:ninja.sesame.app.edge"))
                        .addFlags(1342210048);
                  startActivity(intent);
               } else {
                  final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:ninja.sesame.app.edge"));
                  startActivity(intent);
               }
            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
               refreshView();
            }
         }

         // Callback for requestStorageAccess: once access arrives, shortcuts are rebuilt from the
         // media store through refreshShortcuts.
         private void refreshAfterGrant() { refreshShortcuts(); }

         @Override
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            // request storage access for shortcuts
            final Context context = v.getContext();
            // hasReadOrManageStorageAccess accepts either form of access; only when both are
            // missing is access requested, with request code 102, which onRequestPermissionsResult
            // also routes to refreshShortcuts.
            if (isChecked && !PermissionUtils.hasReadOrManageStorageAccess(context)) {
               try {
                  PermissionUtils.requestStorageAccess(SettingsModel.this, false,
                        /* reqCode */ 102, this::refreshAfterGrant);
               } catch (Throwable t) {
                  DebugLog.logStackTrace(TAG, t);
               }
            }

            if (!isChecked) {
               new AlertDialog.Builder(context)
                     .setTitle(R.string.settings_perms_deviceFilesRemoveTitle)
                     .setMessage(R.string.settings_perms_deviceFilesRemoveMsg)
                     .setNegativeButton(R.string.all_cancelButton, dialogClickListener)
                     .setPositiveButton(R.string.settings_perms_deviceFilesRemoveButton, confirmListener)
                     .setOnCancelListener(dialogCancelListener)
                     .setCancelable(true)
                     .show();
            }
         }
      };

      addGoogleAccountClick = this:: onAddGoogleAccount;

      editGoogleAccountClick = this::onEditGoogleAccount;

      redditListener = new CompoundButton.OnCheckedChangeListener() {
         // Reddit removal runs only from the positive button of the turn-off dialog.
         private final DialogInterface.OnClickListener confirmListener = (dialog, which) -> removeRedditLinks(dialog, which);

         private static void removeRedditLinks(DialogInterface dialog, int which) {
            try {
               final AlertDialog alertDialog = (AlertDialog) dialog;
               final Context context = alertDialog.getContext();

               // The stored grant is cleared first, so the next refreshView shows the switch off
               // even if link removal then throws.
               PrefsUtils.putString2(context, "reddit_auth_granted", null);

               // Each shared Reddit app meta is visited; childIds is copied before the loop so
               // removeTree can change the meta's children without disturbing the iteration.
               for (Link.AppMeta sharedMeta : RedditCtrl.findRedditAppMetas(context)) {
                  // remove only subreddit links
                  final List<String> itemIds = new ArrayList<>(sharedMeta.childIds);
                  for (String itemId : itemIds) {
                     final Uri itemIdUri = Uri.parse(itemId);
                     // Only ids with a path segment equal to subreddit are removed: segments
                     // [subreddit, abc] match, [user, abc] do not, so other Reddit links stay.
                     if (itemIdUri.getPathSegments().contains("subreddit")) {
                        App.syncManager.removeTree(itemId);
                     }
                  }
               }

               Toast.makeText(App.context, R.string.settings_perms_shortcutsRemovedToast, Toast.LENGTH_SHORT).show();

               // LINK_DATA_UPDATED also reaches this fragment's updateReceiver while it is
               // started, which refreshes the view; STORE_PERSISTENT_DATA is then sent with TAG as
               // its data.
               App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                     .putExtra("ninja.sesame.app.extra.DATA", "Reddit links removed"));
               App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                     .putExtra("ninja.sesame.app.extra.DATA", TAG));
            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
            }
         }

         @Override
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            final FragmentActivity context = getActivity();
            if (context == null) return;

            if (isChecked) {
               // Auth opens only when no grant is stored; with a stored grant, switching on does
               // nothing more.
               final String authTokenData = PrefsUtils.getString2(context, "reddit_auth_granted", null);
               if (authTokenData == null) {
                  try {
                     RedditCtrl.openRedditAuth(context);
                  } catch (Throwable t) {
                     DebugLog.logStackTrace(TAG, t);
                  }
               }
            }

            if (!isChecked) {
               new AlertDialog.Builder(context)
                     .setMessage(R.string.settings_perms_redditRemoveMsg)
                     .setNegativeButton(R.string.all_cancelButton, dialogClickListener)
                     .setPositiveButton(R.string.all_removeButton, confirmListener)
                     .setOnCancelListener(dialogCancelListener)
                     .setCancelable(true)
                     .show();
            }
         }
      };

      addSlackTeamClick = SettingsModel::onAddSlackTeam;

      slackTeamRemoveListener = new SlackTeamRemoveListener(this);

      spotifyListener = new CompoundButton.OnCheckedChangeListener() {
         private final DialogInterface.OnClickListener confirmListener = (dialog, which) -> removeSpotifyLinks(dialog, which);

         private static void removeSpotifyLinks(DialogInterface dialog, int which) {
            try {
               final AlertDialog alertDialog = (AlertDialog) dialog;
               final Context context = alertDialog.getContext();

               PrefsUtils.putString2(context, "spotify_auth_granted", null);

               final Link.AppMeta sharedMeta = (Link.AppMeta) App.syncManager.get("com.spotify.music");
               // Without a Spotify app meta there are no links to remove, so the method returns
               // before the toast and broadcasts; the grant was already cleared above.
               if (sharedMeta == null) return;

               // remove content shortcuts
               final List<String> itemIds = new ArrayList<>(sharedMeta.childIds);
               for (String itemId : itemIds) {
                  final Uri itemIdUri = Uri.parse(itemId);
                  final List<String> segments = itemIdUri.getPathSegments();
                  // Only ids whose first path segment is content are removed: [content, track, 1]
                  // matches, [playlist, content] does not because content is not first, and an
                  // empty path is skipped.
                  if (!segments.isEmpty() && Objects.equals(segments.get(0), "content")) {
                     App.syncManager.removeTree(itemId);
                  }
               }

               Toast.makeText(App.context, R.string.settings_perms_shortcutsRemovedToast, Toast.LENGTH_SHORT).show();

               App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                     .putExtra("ninja.sesame.app.extra.DATA", "Spotify links removed"));
               App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                     .putExtra("ninja.sesame.app.extra.DATA", TAG));
            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
            }
         }

         @Override
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            final FragmentActivity context = getActivity();
            if (context == null) return;

            if (isChecked) {
               final String authTokenData = PrefsUtils.getString2(context, "spotify_auth_granted", null);
               if (authTokenData == null) {
                  try {
                     // Request code 150 comes back in onActivityResult, which exchanges the
                     // returned authorization code.
                     SpotifyController.authorize(context, 150);
                  } catch (Throwable t) {
                     DebugLog.logStackTrace(TAG, t);
                  }
               }
            }

            if (!isChecked) {
               new AlertDialog.Builder(context)
                     .setMessage(R.string.settings_perms_spotifyRemoveMsg)
                     .setNegativeButton(R.string.all_cancelButton, dialogClickListener)
                     .setPositiveButton(R.string.all_removeButton, confirmListener)
                     .setOnCancelListener(dialogCancelListener)
                     .setCancelable(true)
                     .show();
            }
         }
      };

      taskerClick = SettingsModel::onOpenTasker;

      telegramListener = new CompoundButton.OnCheckedChangeListener() {
         private final DialogInterface.OnClickListener confirmListener = (dialog, which) -> removeTelegramLinks(dialog, which);

         private static void removeTelegramLinks(DialogInterface dialog, int which) {
            try {
               final AlertDialog alertDialog = (AlertDialog) dialog;
               final Context context = alertDialog.getContext();

               // Telegram data is cleared by deleting the private telegram_authKey.json file
               // rather than a preference key.
               context.deleteFile("telegram_authKey.json");

               final Link.AppMeta sharedMeta = (Link.AppMeta) App.syncManager.get("org.telegram.messenger");
               if (sharedMeta == null) return;

               final List<String> itemIds = new ArrayList<>(sharedMeta.childIds);
               for (String itemId : itemIds) {
                  final Uri itemIdUri = Uri.parse(itemId);
                  final List<String> segments = itemIdUri.getPathSegments();
                  if (segments.isEmpty()) continue;

                  // An id is removed only when its segments include contact and also dialog or
                  // groupChat: [contact, dialog, 7] matches, while [dialog, 7] lacks contact and
                  // stays.
                  final boolean isContactLink = segments.contains("contact");
                  final boolean isDialogLink = segments.contains("dialog") || segments.contains("groupChat");
                  if (isContactLink && isDialogLink) App.syncManager.removeTree(itemId);
               }

               Toast.makeText(App.context, R.string.settings_perms_shortcutsRemovedToast, Toast.LENGTH_SHORT).show();

               App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                     .putExtra("ninja.sesame.app.extra.DATA", "Telegram links removed"));
               App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                     .putExtra("ninja.sesame.app.extra.DATA", TAG));
            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
            }
         }

         @Override
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            final Context context = v.getContext();

            if (isChecked) {
               // Sign-in starts only when TelegramUtils reports no current sign-in; its result
               // comes back with request code 151, which onActivityResult does not handle.
               if (!TelegramUtils.isSignedIn(context)) {
                  try {
                     TelegramCtrl.startSignInFromFragment(SettingsModel.this, 151);
                  } catch (Throwable t) {
                     DebugLog.logStackTrace(TAG, t);
                  }
               }
            }

            if (!isChecked) {
               new AlertDialog.Builder(context)
                     .setMessage(R.string.settings_perms_telegramRemoveMsg)
                     .setNegativeButton(R.string.all_cancelButton, dialogClickListener)
                     .setPositiveButton(R.string.all_removeButton, confirmListener)
                     .setOnCancelListener(dialogCancelListener)
                     .setCancelable(true)
                     .show();
            }
         }
      };

      twitchListener = new CompoundButton.OnCheckedChangeListener() {
         private final DialogInterface.OnClickListener confirmListener = (dialog, which) -> removeTwitchLinks(dialog, which);

         private static void removeTwitchLinks(DialogInterface dialog, int which) {
            try {
               final AlertDialog alertDialog = (AlertDialog) dialog;
               final Context context = alertDialog.getContext();

               // Both the grant and the cached user data are cleared before any link is touched.
               PrefsUtils.putString2(context, "twitch_auth_granted", null);
               PrefsUtils.putString2(context, "twitch_user_data", null);

               final Link.AppMeta sharedMeta = (Link.AppMeta) App.syncManager.get("tv.twitch.android.app");
               if (sharedMeta == null) return;

               final List<String> itemIds = new ArrayList<>(sharedMeta.childIds);
               for (String itemId : itemIds) {
                  final Uri itemIdUri = Uri.parse(itemId);
                  final List<String> segments = itemIdUri.getPathSegments();
                  // Unlike the Spotify rule, content may be any path segment: [user, content, 3]
                  // and [content] both match.
                  if (!segments.isEmpty() && segments.contains("content")) {
                     App.syncManager.removeTree(itemId);
                  }
               }

               Toast.makeText(App.context, R.string.settings_perms_shortcutsRemovedToast, Toast.LENGTH_SHORT).show();

               App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                     .putExtra("ninja.sesame.app.extra.DATA", "Twitch links removed"));
               App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                     .putExtra("ninja.sesame.app.extra.DATA", TAG));
            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
            }
         }

         @Override
         public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            final FragmentActivity context = getActivity();
            if (context == null) return;

            // Switching on starts auth only when no twitch_auth_granted value is stored.
            final boolean isAuthCredentialDataGranted = PrefsUtils.getStringDefault(
                  "twitch_auth_granted", null) != null;

            if (isChecked && !isAuthCredentialDataGranted) {
               try {
                  // Request code 152 has no branch in onActivityResult.
                  TwitchController.startAuthActivity(context, 152);
               } catch (Throwable t) {
                  DebugLog.logStackTrace(TAG, t);
               }
            }

            if (!isChecked) {
               new AlertDialog.Builder(context)
                     .setMessage(R.string.settings_perms_twitchRemoveMsg)
                     .setNegativeButton(R.string.all_cancelButton, dialogClickListener)
                     .setPositiveButton(R.string.all_removeButton, confirmListener)
                     .setOnCancelListener(dialogCancelListener)
                     .setCancelable(true)
                     .show();
            }
         }
      };

      // Assigned after the listeners that hand it to their dialogs; they read the field only when
      // building a dialog on a toggle.
      dialogClickListener = this::onDialogClick;

      dialogCancelListener = this::onDialogCancel;

      updateReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            refreshView();
         }
      };
   }

   /**
    * Package-private so SlackTeamRemoveListener can give its dialog the same negative and cancel
    * handling as the dialogs here.
    */
   DialogInterface.OnClickListener getDialogClickListener() {
      return dialogClickListener;
   }

   DialogInterface.OnCancelListener getDialogCancelListener() {
      return dialogCancelListener;
   }

   /**
    * Cancelling a confirmation dialog re-reads every state, putting back the switch the user
    * turned off.
    */
   private void onDialogCancel(DialogInterface dialog) {
      refreshView();
   }

   private void requestNotificationAccess(CompoundButton v, boolean isChecked) {
      final Context context = getActivity();
      if (context == null) return;

      try {
         // The return_settings flag is set only when switching on; switching off opens the same
         // screen without setting it.
         if (isChecked) PrefsUtils.putBooleanDefault("return_settings", true);

         final Intent intent = PermissionUtils.notificationListenerSettingsIntent();
         context.startActivity(intent);
      } catch (Throwable t) {
         DebugLog.logStackTrace(TAG, t);
      }
   }

   /**
    * Relaunches SettingsActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes any activities above
    * an existing instance in the task; launch errors are only logged.
    */
   private static void restartSettings(Activity activity) {
      try {
         final Intent intent = new Intent(activity, SettingsActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         activity.startActivity(intent);
      } catch (Throwable t) {
         DebugLog.logStackTrace(TAG, t);
      }
   }

   private void showPermSuccessAndRestart() {
      final Activity activity = getActivity();
      // With no activity there is nothing to toast in or restart.
      if (activity == null) return;

      Toast.makeText(activity, R.string.all_permSuccessToast, Toast.LENGTH_SHORT).show();

      // The restart is posted to the main handler 500 ms after the toast, holding the captured
      // activity.
      App.mainHandler.postDelayed(() -> restartSettings(activity), 500);
   }

   private void onAddGoogleAccount(View v) {
      try {
         final FragmentActivity activity = getActivity();
         if (activity == null) return;

         final Account preselectedAccount;
         final boolean alwaysPrompt;

         // With no Google accounts added yet, alwaysPrompt is false, so the chooser may return a
         // sole device account without asking; once any is added it always prompts, letting the
         // user pick a different account. Both cases preselect none.
         final Set<String> accountNames = GoogleAuthController.getAccounts(activity);
         if (accountNames.isEmpty()) {
            preselectedAccount = null;
            alwaysPrompt = false;
         } else {
            preselectedAccount = null;
            alwaysPrompt = true;
         }

         final Intent intent = AccountManager.newChooseAccountIntent(preselectedAccount, /* allowedAccounts */ null,
               new String[] { "com.google" }, alwaysPrompt, null, null, null, null);
         // The choice returns to onActivityResult with request code 153.
         startActivityForResult(intent, 153);
      } catch (Throwable t) {
         DebugLog.logStackTrace(TAG, t);
      }
   }

   private void onEditGoogleAccount(View v) {
      try {
         // The tag holds the account name set on each row's edit button in refreshView; a view
         // with no or an empty tag does nothing.
         final String accountName = (String) v.getTag();
         if (TextUtils.isEmpty(accountName)) return;

         // Assumes the host is SettingsActivity, which shows the account fragment with the name
         // under authAccount.
         final SettingsActivity settingsActivity = (SettingsActivity) getActivity();
         if (settingsActivity == null) return;

         final Bundle fragArgs = new Bundle();
         fragArgs.putString("authAccount", accountName);
         settingsActivity.showFragment(SettingsActivity.GOOGLE_ACCOUNT_FRAGMENT, fragArgs, false);
      } catch (Throwable t) {
         DebugLog.logStackTrace(TAG, t);
      }
   }

   private static void onAddSlackTeam(View v) {
      // Starts Slack auth from the clicked view's context.
      SlackCtrl.startAuth(v.getContext());
   }

   private static void onOpenTasker(View v) {
      final Context context = v.getContext();
      if (context == null) return;

      // Errors starting the Tasker intent are only logged.
      try {
         context.startActivity(TaskerIntents.openTaskerIntent());
      } catch (Throwable t) {
         DebugLog.logStackTrace(TAG, t);
      }
   }

   private void onDialogClick(DialogInterface dialog, int which) {
      // Dismisses the dialog, then refreshView resets the switch the user turned off to its real
      // state.
      dialog.dismiss();
      refreshView();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Results arriving after the fragment detached are dropped.
      if (getActivity() == null) return;

      // Code 106 starts a ContactsUpdateTask only if READ_CONTACTS is now granted, checked live
      // rather than from grantResults; code 102 rebuilds device-file shortcuts, and
      // refreshShortcuts itself returns early without storage access. Code 107 has no branch.
      final FragmentActivity activity = getActivity();

      // received read contacts permission response
      if (requestCode == 106 && PermissionUtils.isPermissionGranted(activity, Manifest.permission.READ_CONTACTS)) {
         //noinspection deprecation
         new ContactsSync.ContactsUpdateTask().execute();
      }

      if (requestCode == 102) {
         if (activity == null) return;
         refreshShortcuts();
      }
   }

   /**
    * Called from each account row's silent sign-in callback. getResult with ApiException.class
    * rethrows a failed sign-in as ApiException, which is logged with its numeric code and name,
    * and no icon is loaded; any other error is caught by the outer handler.
    */
   private static void loadGoogleAccountIcon(String accountName, BlurHelper blurHelper, ImageView iconImg, Task<GoogleSignInAccount> accountTask) {
      try {
         final GoogleSignInAccount account;
         try {
            account = accountTask.getResult(ApiException.class);
         } catch (ApiException e) {
            DebugLog.logError(TAG, "error %d: %s: unable to get account", e.getStatusCode(), CommonStatusCodes.getStatusCodeString(e.getStatusCode()));
            return;
         }

         if (account == null) return;

         // fall back to a generic icon when the account has no photo
         final Uri iconUri = account.getPhotoUrl() == null ? SystemUtils.resourceUri(
               "ninja.sesame.app.edge", R.drawable.ic_contact_face) : account.getPhotoUrl();

         // Picasso loads the account photo, or the generic contact face resource when there is
         // none, through the shared BlurHelper transform into the row's ImageView.
         Picasso.get()
               .load(iconUri)
               .transform(blurHelper)
               .into(iconImg);
      } catch (Throwable t) {
         DebugLog.logStackTrace(TAG, t);
      }
   }

   /**
    * Requires parentView to contain R.id.scrollAppPerms; ViewUtils computes the vertical offset
    * that brings childView into view, and the scroll is animated.
    */
   private static void scrollToView(View parentView, View childView) {
      final ScrollView scrollView = parentView.findViewById(R.id.scrollAppPerms);
      scrollView.smoothScrollTo(0, ViewUtils.getScrollOffset(scrollView, childView));
   }

   /**
    * Static and reading only App.context and default prefs, so it needs no fragment instance. With
    * notification listener off and edge launch off (pref false or overlay not allowed) it returns
    * true; otherwise it returns true only when usage stats access is missing. Example: listener on
    * and usage access granted gives false.
    */
   public static boolean hasMissingPermissions() {
      final boolean isEdgeLaunchEnabled = PrefsUtils.getBooleanDefault("edge_launch_enabled", false) && PermissionUtils.canDrawOverlays(App.context);
      final boolean hasLimitedFunctionality = !PermissionUtils.isNotificationListenerEnabled(App.context) && !isEdgeLaunchEnabled;
      final boolean showUsageStatsAccess = hasLimitedFunctionality || !PermissionUtils.hasUsageStatsAccess();
      return showUsageStatsAccess;
   }

   @Override
   public void onStart() {
      super.onStart();

      // Only these two actions trigger refreshView; unregistering in onStop stops a stopped
      // fragment from rebuilding its rows.
      final IntentFilter filter = SystemUtils.intentFilterForActions(
            "ninja.sesame.app.action.LINK_DATA_UPDATED",
            "ninja.sesame.app.action.UPDATE_SERVICE_STATE");
      App.broadcastManager.registerReceiver(updateReceiver, filter);
   }

   @Override
   public void onStop() {
      super.onStop();
      App.broadcastManager.unregisterReceiver(updateReceiver);
   }

   private void refreshShortcuts() {
      // Without read or manage storage access this returns silently; otherwise it shows a long
      // toast and starts MediaStoreUtils.queryAsync with a new MediaLinkCreator.
      if (!PermissionUtils.hasReadOrManageStorageAccess(App.context)) return;

      Toast.makeText(App.context, R.string.settings_shortcuts_menu_refreshToast, Toast.LENGTH_LONG).show();
      MediaStoreUtils.queryAsync(new MediaLinkCreator());
   }

   @Override
   public void onActivityResult(int reqCode, int resultCode, Intent data) {
      super.onActivityResult(reqCode, resultCode, data);

      // resultStr is used only in the Google error dumps: RESULT_OK gives RESULT_OK,
      // RESULT_CANCELED gives RESULT_CANCEL, and any other code such as 5 gives UNKNOWN_5.
      String resultStr;
      if (resultCode == Activity.RESULT_OK) resultStr = "RESULT_OK";
      else if (resultCode == Activity.RESULT_CANCELED) resultStr = "RESULT_CANCEL";
      else resultStr = "UNKNOWN_" + resultCode;

      // The data intent as an intent: URI string for the dumps, or null when no data came back.
      final String dataStr = data == null ? null : data.toUri(Intent.URI_INTENT_SCHEME);

      // Spotify auth result, started by the Spotify switch with code 150.
      if (reqCode == 150) {
         final AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, data);
         // Only a CODE response is exchanged: the code and the fixed redirect URI are posted by
         // HttpUtils.PostParamsTask with a SpotifyController.AuthCodeExchange(true), then the
         // success toast is shown.
         if (response.getType() == AuthorizationResponse.Type.CODE) {
            final String code = response.getCode();
            new HttpUtils.PostParamsTask(new SpotifyController.AuthCodeExchange(true))
                  .execute("https://auth-exchange.example/app/auth/spotify_exchange.php",
                        "code", code,
                        "redirect_uri", "sesame://com.spotify.music/callback/oauth2");
            Toast.makeText(App.context, R.string.spotifyAuth_successToast, Toast.LENGTH_SHORT).show();
         } else {
            final String errorStr;
            // ERROR responses report their own error text; every other non-CODE type is recorded
            // as USER_CANCEL.
            if (response.getType() == AuthorizationResponse.Type.ERROR) errorStr = response.getError();
            else errorStr = "USER_CANCEL";

            try {
               // The report collects the result code, data intent, each extra as a string and
               // every response field, and is dumped as spotify_authentication_error; a failure
               // while building it is logged and does not stop the warning below.
               final JsonObject errorReport = new JsonObject();
               errorReport.addProperty("resultCode", resultCode);
               errorReport.addProperty("dataIntent", StringUtils.intentToString(data));
               final String[] extras = StringUtils.bundleToString((data == null) ? null : data.getExtras(), 0);
               final JsonArray extrasList = new JsonArray();
               for (String extra : extras) {
                  extrasList.add(extra);
               }
               errorReport.add("dataExtras", extrasList);
               errorReport.addProperty("errorStr", errorStr);
               errorReport.addProperty("respType", response.getType() == null ? "null" : response.getType().toString());
               errorReport.addProperty("respState", response.getState());
               errorReport.addProperty("respError", response.getError());
               errorReport.addProperty("respCode", response.getCode());
               // never write the access token itself into the report
               errorReport.addProperty("respToken", response.getAccessToken() == null ? null : "<redacted>");
               errorReport.addProperty("respExpiresIn", response.getExpiresIn());
               DebugLog.dumpDebugData(TAG, "spotify_authentication_error", null, errorReport);
            } catch (Throwable t) {
               DebugLog.logStackTrace(TAG, t);
            }

            // Logged whether or not the report dump succeeded.
            DebugLog.logError(TAG, "WARN: could not authenticate with Spotify: %s", errorStr);
         }
      }

      // Google account chooser result, requested with code 153 by onAddGoogleAccount.
      if (reqCode == 153) {
         // A cancelled chooser or missing data is dumped with the result string and data URI, and
         // nothing else happens.
         if (resultCode != Activity.RESULT_OK || data == null) {
            DebugLog.dumpDebugData(TAG, "google_signin_error", null,
                  "reqCode=" + reqCode,
                  "resultStr=" + resultStr,
                  "data: " + dataStr);
            return;
         }

         final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
         final String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
         // The chosen account needs a non-empty name and a type of exactly com.google; anything
         // else is dumped along with the name and type read.
         if (TextUtils.isEmpty(accountName) || !TextUtils.equals(accountType, "com.google")) {
            DebugLog.dumpDebugData(TAG, "google_signin_error: Bad account data", null,
                  "reqCode=" + reqCode,
                  "resultStr=" + resultStr,
                  "data: " + dataStr,
                  "accountName=" + accountName,
                  "accountType=" + accountType);
            return;
         }

         // A name already in GoogleAuthController's set opens that account's settings fragment
         // instead of adding it twice; a new name goes to GoogleScopeChooserActivity under the
         // authAccount extra.
         if (GoogleAuthController.getAccounts(App.context).contains(accountName)) {
            // account already added: show its settings
            Toast.makeText(App.context, R.string.settings_perms_googleAppsAccountAlreadyAdded, Toast.LENGTH_SHORT).show();

            final Bundle fragArgs = new Bundle();
            fragArgs.putString("authAccount", accountName);

            final SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity != null) {
               activity.showFragment(SettingsActivity.GOOGLE_ACCOUNT_FRAGMENT, fragArgs, false);
            }
         } else {
            final Intent intent = new Intent(getActivity(), GoogleScopeChooserActivity.class);
            intent.putExtra("authAccount", accountName);
            startActivity(intent);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Refreshing on every resume picks up changes the user made in system settings screens
      // opened from here.
      refreshView();
   }

   /**
    * Ensure the view reflects the current status of all required permissions, so the user can turn them on easily
    */
   public void refreshView() {
      // Without an activity or a view, before onCreateView or after the view is gone, there is
      // nothing to update, so broadcasts and dialog callbacks arriving then are ignored.
      final FragmentActivity activity = getActivity();
      if (activity == null) return;

      final View v = getView();
      if (v == null) return;

      final LayoutInflater inflater = LayoutInflater.from(activity);

      // The purchase description and button are updated by SettingsActivity from views in this
      // fragment.
      SettingsActivity.updatePurchaseViews(activity, (TextView) v.findViewById(R.id.settings_txtPurchaseDesc),
            (CompositeButton) v.findViewById(R.id.btnPurchase));

      final boolean isNotificationListenerEnabled = PermissionUtils.isNotificationListenerEnabled(activity);
      final boolean isEdgeLaunchEnabled = PrefsUtils.getBooleanDefault("edge_launch_enabled", false) && PermissionUtils.canDrawOverlays(activity);
      // Limited functionality means neither notification access nor edge launch (pref on and
      // overlay allowed) is available; the warning under notification access shows only then.
      final boolean hasLimitedFunctionality = !isNotificationListenerEnabled && !isEdgeLaunchEnabled;
      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmNotificationAccess),
            notificationAccessListener, isNotificationListenerEnabled);
      v.findViewById(R.id.vgNotificationAccessWarning).setVisibility(hasLimitedFunctionality ? View.VISIBLE : View.GONE);

      // Each switch's checked state comes from a live permission or stored grant check and is set,
      // together with its listener, through ViewUtils.setSwitchChecked.
      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmScreenOverlay), screenOverlayListener, PermissionUtils.canDrawOverlays(activity));

      final boolean hasUsage = PermissionUtils.hasUsageStatsAccess();
      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmUsageStats), usageStatsListener, hasUsage);
      // The usage-stats warning is shown exactly when usage access is missing.
      v.findViewById(R.id.vgUsageStatsWarning).setVisibility(hasUsage ? View.GONE : View.VISIBLE);

      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmCalling), callingListener, PermissionUtils.isPermissionGranted(activity, Manifest.permission.CALL_PHONE));

      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmContacts), contactsListener,
            PermissionUtils.isPermissionGranted(activity, Manifest.permission.READ_CONTACTS));

      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmDeviceFiles), deviceFilesListener,
            PermissionUtils.hasReadOrManageStorageAccess(activity));

      // Google accounts
      v.findViewById(R.id.btnAddGoogleAccount).setOnClickListener(addGoogleAccountClick);
      final ViewGroup googleAccountsGroup = v.findViewById(R.id.vgGoogleAccounts);
      // Account rows are rebuilt from scratch on every refresh; clearing first stops rows piling
      // up across refreshes.
      googleAccountsGroup.removeAllViews();
      final Set<String> googleAccounts = GoogleAuthController.getAccounts(activity);
      // One BlurHelper is shared by the icon loads of every account row in this refresh.
      final BlurHelper accountBlurHelper = new BlurHelper(0.5f);
      for (String accountName : googleAccounts) {
         final ViewGroup accountRowView = (ViewGroup) inflater.inflate(R.layout.settings_li_google_account, googleAccountsGroup, false);
         final TextView accountNameTxt = accountRowView.findViewById(R.id.txtAccountName);
         final ImageView accountEditBtn = accountRowView.findViewById(R.id.btnEdit);

         accountNameTxt.setText(accountName);
         // The tag carries the account name to onEditGoogleAccount.
         accountEditBtn.setTag(accountName);
         accountEditBtn.setOnClickListener(editGoogleAccountClick);
         googleAccountsGroup.addView(accountRowView);

         final ImageView accountIconImg = accountRowView.findViewById(R.id.imgAccountIcon);
         // Each account is signed in silently, and its callback loads that row's icon through
         // loadGoogleAccountIcon.
         GoogleAuthController.signInSilently(activity, accountName,
               accountTask -> loadGoogleAccountIcon(accountName, accountBlurHelper, accountIconImg, accountTask));
      }

      // Reddit + subreddits
      final SettingsItemView itmReddit = v.findViewById(R.id.itmReddit);
      // The Reddit switch is on exactly when a reddit_auth_granted value is stored.
      ViewUtils.setSwitchChecked(itmReddit, redditListener, PrefsUtils.getString2(activity, "reddit_auth_granted", null) != null);
      final List<Link.AppMeta> sharedRedditMetas = RedditCtrl.findRedditAppMetas(activity);
      // The details text lists the shared Reddit app metas by label, sorted and joined with
      // commas, so labels B and A give A, B; with none, the all_na string fills the same slot.
      if (sharedRedditMetas.isEmpty()) {
         itmReddit.setDetails(getString(R.string.settings_perms_redditDetails, getString(R.string.all_na)));
      } else {
         Collections.sort(sharedRedditMetas, LinkUtils.labelOrder);

         final String metaLabels = TextUtils.join(", ", LinkUtils.displayLabels(sharedRedditMetas));
         itmReddit.setDetails(getString(R.string.settings_perms_redditDetails, metaLabels));
      }

      // Slack teams
      v.findViewById(R.id.btnAddSlackTeam).setOnClickListener(addSlackTeamClick);
      final ViewGroup slackTeamsGroup = v.findViewById(R.id.vgSlackTeams);
      slackTeamsGroup.removeAllViews();
      // Slack rows are rebuilt the same way; each remove icon is tagged with its TeamData, which
      // slackTeamRemoveListener reads on click.
      final List<SlackCtrl.TeamData> slackTeams = SlackCtrl.loadTeams();
      final BlurHelper slackBlurHelper = new BlurHelper(1f / 6);
      for (SlackCtrl.TeamData team : slackTeams) {
         final ViewGroup teamRowView = (ViewGroup) inflater.inflate(R.layout.settings_li_slack_team, slackTeamsGroup, false);
         final ImageView teamIconView = teamRowView.findViewById(R.id.settings_config_slackTeamIcon);
         final TextView teamNameText = teamRowView.findViewById(R.id.settings_config_slackTeamName);
         final ImageView teamRm = teamRowView.findViewById(R.id.settings_config_slackTeamRemove);

         Picasso.get()
               .load(team.getIcon())
               .transform(slackBlurHelper)
               .into(teamIconView);
         teamNameText.setText(team.getName());
         teamRm.setTag(team);
         teamRm.setOnClickListener(slackTeamRemoveListener);

         slackTeamsGroup.addView(teamRowView);
      }

      // Spotify
      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmSpotify), spotifyListener,
            PrefsUtils.getString2(activity, "spotify_auth_granted", null) != null);

      // Tasker
      v.findViewById(R.id.btnOpenTasker).setOnClickListener(taskerClick);
      // queryTaskerPrefs must return at least two values: index 0 drives the enabled label and
      // index 1 the access label, each shown with the enabled or disabled colour.
      final boolean[] taskerDetails = TaskerUtils.queryTaskerPrefs();
      final boolean isTaskerEnabled = taskerDetails[0];
      final boolean hasTaskerAccess = taskerDetails[1];
      final TextView txtTaskerEnabled = v.findViewById(R.id.txtTaskerEnabled);
      if (isTaskerEnabled) {
         txtTaskerEnabled.setText(R.string.settings_perms_taskerEnabledValue);
         txtTaskerEnabled.setTextColor(getResources().getColor(R.color.settings_textIndicatorEnabled));
      } else {
         txtTaskerEnabled.setText(R.string.settings_perms_taskerDisabledValue);
         txtTaskerEnabled.setTextColor(getResources().getColor(R.color.settings_textIndicatorDisabled));
      }
      final TextView txtTaskerAccess = v.findViewById(R.id.txtTaskerAccess);
      if (hasTaskerAccess) {
         txtTaskerAccess.setText(R.string.settings_perms_taskerAccessGrantedValue);
         txtTaskerAccess.setTextColor(getResources().getColor(R.color.settings_textIndicatorEnabled));
      } else {
         txtTaskerAccess.setText(R.string.settings_perms_taskerAccessDeniedValue);
         txtTaskerAccess.setTextColor(getResources().getColor(R.color.settings_textIndicatorDisabled));
      }

      // Telegram
      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmTelegram), telegramListener,
            TelegramUtils.isSignedIn(activity));

      // Twitch
      ViewUtils.setSwitchChecked(v.findViewById(R.id.itmTwitch), twitchListener,
            PrefsUtils.getString2(activity, "twitch_auth_granted", null) != null);

      ((SettingsActivity) getActivity()).setPermissionWarningVisible(hasMissingPermissions());

      // check if we should try focusing a particular view
      final Bundle fragArgs = getArguments();
      // A view id passed in the fragment arguments under the RESOURCE key asks for a scroll to
      // that view; -1, the default, means none.
      if (fragArgs != null && fragArgs.containsKey("ninja.sesame.app.extra.RESOURCE")) {
         final int resId = fragArgs.getInt("ninja.sesame.app.extra.RESOURCE", -1);
         if (resId != -1) {
            final View focusChild = v.findViewById(resId);
            if (focusChild != null) {
               // The scroll is posted to the main handler so it runs after this refresh has
               // returned.
               App.mainHandler.postDelayed(() -> scrollToView(v, focusChild), 1);

               // remove the argument so we don't re-trigger
               fragArgs.remove("ninja.sesame.app.extra.RESOURCE");
               // The key is removed only once its view was found, so later refreshes from onResume
               // or broadcasts do not scroll again; an id whose view is missing stays in the
               // arguments.
               setArguments(fragArgs);
            }
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The title is the app name and home-up is off; the layout inflated here holds the views
      // refreshView looks up, and refreshView first runs from onResume once this view exists.
      setTitle2(getString(R.string.app_name));
      setHomeUpEnabled(false);

      return inflater.inflate(R.layout.settings_frag_main_permissions, container, false);
   }
}
