/*
 * Robolectric tests of the contact actions screen, with and without the contact-actions purchase.
 * The @Before step registers an exported WhatsApp call activity whose VIEW filter has the WhatsApp
 * call data type. It then reruns the app link sync, so the device offers four actions: call, sms,
 * email and WhatsApp. The helpers lay out the list so every row is bound, find rows by position or
 * label, and reread components from ContactActionDao. This way each switch change is checked in
 * the saved data, not only on screen.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.background.AppLinkController;
import app.contactactions.ContactActionDao;
import app.core.App;
import app.edge.iab.Iab;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.ContactActionComponent;

/** The contact actions screen lists the actions; past the free defaults it asks for a purchase. */
@RunWith(RobolectricTestRunner.class)
public class ContactActionsTest extends ScreensTestBase {
    /**
     * The data type in the added activity's filter; the sync lists activities that VIEW this type
     * as contact actions.
     */
    private static final String WA_CALL = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";

    @Before
    public void installWhatsApp() throws Exception {
        Iab.setSkuPurchased("sesame_contact_actions", false); // prefs outlive a test
        ComponentName call = new ComponentName("com.whatsapp", "com.whatsapp.VoipCall");
        // addActivityIfNotPresent returns the ActivityInfo; the label and exported flag are set on
        // it and written back with addOrUpdateActivity.
        ActivityInfo act = shadowOf(App.context.getPackageManager()).addActivityIfNotPresent(call);
        act.nonLocalizedLabel = "WhatsApp call";
        act.exported = true;
        shadowOf(App.context.getPackageManager()).addOrUpdateActivity(act);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(WA_CALL);
        shadowOf(App.context.getPackageManager()).addIntentFilterForActivity(call, filter);
        // the app sync rescans the device's contact-action components
        AppLinkController.syncAppLinks(App.context, false, "test");
    }

    @Test
    public void unpaidListHasPurchaseRowAndLocksExtraActions() {
        RecyclerView list = list(open(SettingsActivity.SCREEN_CONTACT_ACTIONS, null));
        assertEquals(1 + 4, list.getAdapter().getItemCount()); // purchase row + call, sms, email, WhatsApp
        assertTrue(text(row(list, 0), R.id.btnPurchase).contains("4"));

        View whatsApp = rowWithLabel(list, "WhatsApp call");
        SwitchCompat waSwitch = whatsApp.findViewById(R.id.chkEnabled);
        // Without the purchase, the extra action carries a premium star, its switch springs back
        // and the saved component stays disabled.
        assertEquals(View.VISIBLE, whatsApp.findViewById(R.id.imgPremiumStar).getVisibility());
        click(waSwitch); // asks for the purchase instead
        assertFalse(waSwitch.isChecked());
        assertFalse(component("com.whatsapp").isEnabled());

        // a free default can be switched off, and is saved so
        SwitchCompat sms = rowWithLabel(list, "Message").findViewById(R.id.chkEnabled);
        assertTrue(sms.isChecked());
        click(sms);
        // Reloaded from ContactActionDao, so the test sees that the sms switch-off was saved, not
        // only shown.
        for (ContactActionComponent cmp : ContactActionDao.loadComponents()) {
            if (cmp.getActionCategory().equals("sms")) assertFalse(cmp.isEnabled());
        }
    }

    @Test
    public void purchaseUnlocksExtraActions() {
        Iab.setSkuPurchased("sesame_contact_actions", true); // the test's own purchase
        RecyclerView list = list(open(SettingsActivity.SCREEN_CONTACT_ACTIONS, null));
        // With the purchase there is no purchase row, just the four action rows.
        assertEquals(4, list.getAdapter().getItemCount());
        SwitchCompat waSwitch = rowWithLabel(list, "WhatsApp call").findViewById(R.id.chkEnabled);
        click(waSwitch);
        assertTrue(waSwitch.isChecked());
        assertTrue(component("com.whatsapp").isEnabled());
    }

    private static RecyclerView list(Fragment frag) {
        RecyclerView list = frag.getView().findViewById(R.id.settings_cmpRecycler);
        // Laid out 10000 px tall so every row gets a bound view holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Idles and lays out again on each call, because clicks can rebind rows;
        // findViewHolderForAdapterPosition returns null for a position that is not bound.
        idle();
        list.layout(0, 0, 1080, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View rowWithLabel(RecyclerView list, String label) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView txt = row(list, i).findViewById(R.id.txtLabel);
            // A row matches when the label equals either its txtLabel text or its txtDetails text.
            if (txt != null && (label.equals(txt.getText().toString())
                    || label.equals(text(row(list, i), R.id.txtDetails)))) return row(list, i);
        }
        StringBuilder seen = new StringBuilder();
        // On failure the message lists the labels from position 1 on, past row 0, which in the
        // unpaid list is the purchase row.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) seen.append(text(row(list, i), R.id.txtLabel)).append('|');
        throw new AssertionError("no row " + label + " in " + seen);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ContactActionComponent component(String pkg) {
        for (ContactActionComponent cmp : ContactActionDao.loadComponents()) {
            // Returns the first saved component of the package, or fails the test if there is
            // none.
            if (cmp.getPkg().equals(pkg)) return cmp;
        }
        throw new AssertionError("no component of " + pkg);
    }
}
