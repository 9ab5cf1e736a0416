/*
 * Hosts a share flow that swaps two fragments in one container, starting on the contacts fragment.
 * showFragment switches between them by tag, optionally passing the selected set to the fragment
 * about to be shown. Only the switch to the message fragment is pushed on the back stack, so Back
 * from messages returns to contacts and Back from contacts leaves. The window is set to show over
 * the lock screen with the daily lock-screen image. When the SEND_SMS request under code 120 is
 * granted, the message fragment is told to send.
 */
package ninja.sesame.app.edge.referrals;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.background.DailyImageController;
import app.core.DebugLog;
import ninja.sesame.app.edge.R;

public class ShareSesameActivity
        extends AppCompatActivity
{
    /**
     * The same two instances are reused for every switch, so setSelected always reaches the
     * instance that gets attached.
     */
    private ContactsFragment contactsFragment = new ContactsFragment();
    private MessageFragment messageFragment = new MessageFragment();

    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        // Popping with a null name and the inclusive flag removes every back stack entry, leaving
        // the last committed non-back-stack fragment as root.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void showFragment(String tag, Set<String> selected)
    {
        // Tags other than these two do nothing; a null tag throws NullPointerException in the
        // String switch.
        switch (tag) {
            case "contacts_fragment":
                if (selected != null) contactsFragment.setSelected(selected);

                // Contacts is committed without a back stack entry, so after clearing it becomes
                // the root screen.
                clearBackStack();
                FragmentManager sfm = getSupportFragmentManager();
                sfm.beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_up_in,
                                R.anim.slide_out_right,
                                R.anim.slide_down_in,
                                R.anim.slide_out_left)
                        .replace(R.id.fragment_container, contactsFragment, "contacts_fragment")
                        .commit();
                break;

            case "message_fragment":
                if (selected != null) messageFragment.setSelected(selected);

                clearBackStack();
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction()
                        .setCustomAnimations(
                        R.anim.slide_down_in,
                        R.anim.slide_out_left,
                        R.anim.slide_up_in,
                        R.anim.slide_out_right)
                        .replace(R.id.fragment_container, messageFragment, "message_fragment")
                        .addToBackStack((String) null)
                        .commit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Translucent status must be cleared and system bar backgrounds enabled for the black
        // status bar colour to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // The OutOfMemoryError is returned rather than thrown; in that case the background is made
        // transparent instead of showing the image.
        OutOfMemoryError oom = DailyImageController.applyLockScreenBackground(getWindow());
        if (oom != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            DebugLog.logTagged("ShareSesameActivity", "onCreate: OOM when setting daily image");
            DebugLog.logException("ShareSesameActivity", oom);
        }

        setContentView(R.layout.share_sesame_view);

        // Starts on contacts with no back stack entry, matching the state showFragment restores
        // for "contacts_fragment".
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.fragment_container, contactsFragment, "contacts_fragment")
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 120:
                // permissions and grantResults are parallel arrays: for permissions
                // [READ_CONTACTS, SEND_SMS] and results [granted, granted], the index is 1 and the
                // message is sent. An empty result from a cancelled request gives -1, so nothing
                // is sent.
                List<String> permList = Arrays.asList(permissions);
                int receiveIdx = permList.indexOf(Manifest.permission.SEND_SMS);
                if (receiveIdx != -1 && grantResults[receiveIdx] == PackageManager.PERMISSION_GRANTED) {
                    messageFragment.sendMessage();
                }
                break;
        }
    }
}
