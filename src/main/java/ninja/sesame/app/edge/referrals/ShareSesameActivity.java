package ninja.sesame.app.edge.referrals;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import ninja.sesame.app.edge.EdgeLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.bg.DailyImageLoader;

public class ShareSesameActivity
        extends AppCompatActivity
{
    private ContactsFragment contactsFragment = new ContactsFragment();
    private MessageFragment messageFragment = new MessageFragment();

    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        fm.a(null, 1);
    }

    public void showFragment(String tag, Set<String> selected)
    {
        switch (tag) {
            case "contacts_fragment":
                if (selected != null) contactsFragment.setSelected(selected);

                clearBackStack();
                android.support.v4.app.FragmentManager sfm = getSupportFragmentManager();
                sfm.beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_up_in,
                                R.anim.slide_out_right,
                                R.anim.slide_down_in,
                                R.anim.slide_out_left)
                        .b(R.id.fragment_container, contactsFragment, "contacts_fragment")
                        .d();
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
                        .b(R.id.fragment_container, messageFragment, "message_fragment")
                        .addToBackStack((String) null)
                        .d();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        OutOfMemoryError oom = DailyImageLoader.setDailyImage(getWindow());
        if (oom != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            EdgeLog.logMessage("ShareSesameActivity.onCreate: OOM when setting daily image");
            EdgeLog.logException(oom);
        }

        setContentView(R.layout.share_sesame_view);

        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .b(R.id.fragment_container, contactsFragment, "contacts_fragment")
                .c();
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
                List<String> permList = Arrays.asList(permissions);
                int receiveIdx = permList.indexOf(Manifest.permission.SEND_SMS);
                if (receiveIdx != -1 && grantResults[receiveIdx] == PackageManager.PERMISSION_GRANTED) {
                    messageFragment.sendMessage();
                }
                break;
        }
    }
}
