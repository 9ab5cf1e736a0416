/*
 * Drives ShareSesameActivity under Robolectric through one SMS invitation to a single number. The
 * first tap on send must only ask for SEND_SMS. Once the test grants it, the same tap must text
 * that number a body carrying the app's Play details link, and the activity must then finish.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.core.App;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.referrals.ShareSesameActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareSesameTest {

    @Test
    public void invitationWithTheAppLinkGoesBySms() {
        ShareSesameActivity share = Robolectric.buildActivity(ShareSesameActivity.class).setup().get();
        share.showFragment("message_fragment", Collections.singleton("+15550100"));
        ScreensTestBase.idle();

        // without the permission, sending asks for it first
        ScreensTestBase.click(share.findViewById(R.id.share_btnSend));
        // requestedPermissions[0] is the first permission in the last request the activity made.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(share).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf((Application) App.context).grantPermissions(Manifest.permission.SEND_SMS);
        ScreensTestBase.click(share.findViewById(R.id.share_btnSend));
        SmsManager sms = SmsManager.getDefault();
        // The shadow keeps the parameters of the last text sent, so the destination must be the
        // one number given to showFragment.
        assertEquals("+15550100", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        String text = shadowOf(sms).getLastSentTextMessageParams().getText();
        assertTrue(text.contains("details?id=ninja.sesame.app.edge"));
        assertTrue(share.isFinishing());
    }
}
