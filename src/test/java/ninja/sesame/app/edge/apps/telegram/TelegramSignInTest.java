/*
 * Drives the Telegram sign-in screen end to end against MtprotoStandIn, which serves an account
 * with two contacts, a one-to-one dialog and a group chat at the data-centre address written into
 * preferences. The test enters a phone number and confirms the send-code dialog. It submits a
 * wrong code to get the error toast, then the code the server issued, and expects the activity to
 * finish with RESULT_OK. It then waits for the sync started on sign-in, checks the chat links,
 * their open intent and search, and finally resets the auth from the settings screen. waitFor runs
 * the main looper while background work goes on, so every step that posts to it has to be awaited
 * through it.
 */
package ninja.sesame.app.edge.apps.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.App;
import app.links.LinkUtils;
import app.links.SearchUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;
import ninja.sesame.app.edge.settings.SettingsActivity;
import standin.telegram.MtprotoStandIn;

/** Sign in to Telegram from the app against the data-centre stand-in, then sync the chats. */
@RunWith(RobolectricTestRunner.class)
public class TelegramSignInTest {

    /**
     * Polls the condition and idles the main looper between checks so posted callbacks run; the 20
     * ms sleeps let background threads move on, and the test fails once 30 seconds of wall-clock
     * time have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Joins the links' display labels into one list string, which is used as the assertion message
     * so a failure shows what the sync actually made.
     */
    private static String labels(List<Link.DeepLink> links) {
        List<String> out = new ArrayList<>();
        for (Link link : links) {
            out.add(link.getDisplayLabel());
        }
        return out.toString();
    }

    @Test
    public void signInWithPhoneAndCodeThenSyncMakesChatLinks() throws Exception {
        // Waits for the syncs started with the application so they don't race with the links this
        // test creates.
        StartSyncs.await();
        Context context = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps the first test's Application as its context (one per process
        // on a device); the receivers' getApplicationContext() must be this test's.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static singleton makes the next getInstance build a manager on this test's
        // application, and App.broadcastManager is then pointed at it so senders and receivers
        // share one manager.
        instance.setAccessible(true);
        instance.set(null, null);
        App.broadcastManager = LocalBroadcastManager.getInstance(context);
        // The constructor argument and address(1) both name data centre 1; try-with-resources
        // closes the server even when an assertion fails.
        try (MtprotoStandIn standIn = new MtprotoStandIn(2)) {
            standIn.addAccount("15550100199", 1, "Ann", "Lee");
            MtprotoStandIn.User bob = standIn.addUser("Bob", "Ray", "bobray", "15550100200");
            bob.hasPhoto = true;
            standIn.addContact("15550100199", bob);
            standIn.addContact("15550100199", standIn.addUser("Cleo", "Moss", null, "15550100201"));
            // The dialog with the second user and the group give the sync two chat entries, and
            // with the two contacts the sync is expected to make at least four links.
            standIn.addDialog("15550100199", bob, 1700000000, "see you");
            standIn.addChat("15550100199", "Book club", 1700000500);
            // Pointing the app's data-centre and server-key preferences at this server makes the
            // sign-in connect here rather than to a real data centre.
            PrefsUtils.putString2(context, TelegramUtils.PREF_DATA_CENTER, standIn.address(1));
            PrefsUtils.putString2(context, TelegramUtils.PREF_SERVER_KEY, standIn.publicKey());

            PackageInfo telegram = new PackageInfo();
            telegram.packageName = "org.telegram.messenger";
            telegram.applicationInfo = new ApplicationInfo();
            telegram.applicationInfo.packageName = telegram.packageName;
            // Installing the client package and putting its AppMeta gives the synced links an app
            // to belong to; the links are later gathered and looked up by this package name.
            shadowOf(context.getPackageManager()).installPackage(telegram);
            Link.AppMeta meta = new Link.AppMeta("org.telegram.messenger");
            meta.displayLabel = "Telegram";
            App.syncManager.put(meta);

            SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
            View phoneSection = activity.findViewById(R.id.settings_tgSignInSection2);
            // The phone section only shows once the activity's setup work has finished, so the
            // fields are filled only after it is visible.
            waitFor(() -> phoneSection.getVisibility() == View.VISIBLE);
            ((EditText) activity.findViewById(R.id.settings_tgCountryCode)).setText("+1");
            ((EditText) activity.findViewById(R.id.settings_tgPhoneNumber)).setText("(555) 010-0199");
            activity.findViewById(R.id.settings_tgSendCode).performClick();
            // Send code asks for confirmation in a dialog, and the code request only goes out once
            // its positive button is clicked.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            View codeSection = activity.findViewById(R.id.settings_tgSignInSection3);
            waitFor(() -> codeSection.getVisibility() == View.VISIBLE);
            EditText code = activity.findViewById(R.id.settings_tgAuthCode);
            code.setText("1");
            activity.findViewById(R.id.settings_tgSignIn).performClick();
            String invalid = activity.getString(R.string.settings_telegram_codeInvalidAuthCodeErrorToast);
            // A one-digit code is rejected with the invalid-code toast, and the activity must stay
            // open so the user can try again.
            waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(!activity.isFinishing());

            code.setText(standIn.issuedCode("15550100199"));
            // The sign-in button stays disabled while a request is running; waiting for it to be
            // enabled again keeps the next click from being ignored.
            waitFor(() -> activity.findViewById(R.id.settings_tgSignIn).isEnabled());
            activity.findViewById(R.id.settings_tgSignIn).performClick();
            waitFor(activity::isFinishing);
            // The activity finishing with RESULT_OK together with the signed-in flag shows that
            // the session was stored.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(TelegramUtils.isSignedIn(context));

            // the sync started on sign-in makes a link per dialog, group and contact
            waitFor(() -> App.syncManager.gatherDeepLinks("org.telegram.messenger").size() >= 4);
            List<Link.DeepLink> links = App.syncManager.gatherDeepLinks("org.telegram.messenger");
            String found = labels(links);
            assertTrue(found, found.contains("Bob Ray") && found.contains("Cleo Moss") && found.contains("Book club"));
            // Dialog links are keyed by the peer's user id, so the key is built from the id the
            // server assigned.
            Link.StaticIntentDeepLink bobLink = App.syncManager.get("deeplink://org.telegram.messenger/contact/dialog/" + bob.id);
            Intent open = Intent.parseUri(bobLink.intentUri, Intent.URI_INTENT_SCHEME);
            assertEquals("tg://openmessage?user_id=" + bob.id, open.getDataString());
            assertEquals("org.telegram.messenger", open.getPackage());
            // The server log records a getFile on data centre 1 for the user marked with a photo,
            // which shows that the sync fetched the avatar.
            assertTrue(standIn.log().contains("dc1 upload.getFile " + bob.id));

            // the search finds the group by its title
            List<SearchedLink> terms = SearchUtils.addSearchedLinks(LinkUtils.collectLinks(null, true, true, true), null);
            List<SearchedLink> hits = SearchUtils.filterLinks("book club", terms, null);
            assertTrue(!hits.isEmpty() && "Book club".equals(hits.get(0).link.getDisplayLabel()));

            // resetting the auth from the Telegram links screen removes the chat links
            ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
            SettingsActivity settings = screen.get();
            Bundle args = new Bundle();
            args.putString("id", "org.telegram.messenger");
            // Opens the Telegram shortcuts fragment with the package id as its argument, the way
            // the links screen would.
            settings.showScreen(SettingsActivity.FRAG_TELEGRAM_SHORTCUTS, args, false);
            shadowOf(Looper.getMainLooper()).idle();
            View root = settings.getWindow().getDecorView();
            // Measuring and laying out the decor view at a fixed size lays out the fragment's
            // views so the reset button can be found and clicked.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Button reset = settings.findViewById(R.id.settings_config_btnAdd);
            assertEquals(settings.getString(R.string.settings_linksConfigTelegram_resetTelegramAuth), reset.getText().toString());
            reset.performClick();
            // Reset also asks for confirmation; after the click and an idle, both the signed-in
            // flag and the dialog link must be gone.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(!TelegramUtils.isSignedIn(context));
            assertTrue(App.syncManager.get("deeplink://org.telegram.messenger/contact/dialog/" + bob.id) == null);
            // Takes the settings activity through the rest of its lifecycle so it does not outlive
            // the test.
            screen.pause().stop().destroy();
        }
    }
}
