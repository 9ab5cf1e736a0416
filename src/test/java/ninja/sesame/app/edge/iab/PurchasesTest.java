/*
 * Exercises the in-app purchases screen against PlayStoreStandIn and a WebStandIn server that
 * records reports. setUp clears the store and every purchase flag, starts the web server and
 * routes the app's HTTP host map to it. tearDown puts back the previous property and stops both,
 * so later tests in the same process start clean. One test checks the listed prices and that an
 * abandoned buy records nothing; one that a purchase the store holds is recorded, acknowledged,
 * reported and shown with its date; one that an unknown product or an unavailable billing service
 * ends without a purchase.
 */
package ninja.sesame.app.edge.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.PlayStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.background.HttpUtils;
import app.core.AppConstants;
import app.edge.iab.Iab;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.MainActivity;
import ninja.sesame.app.edge.settings.SettingsActivity;
import standin.web.ReportsApi;
import standin.web.WebStandIn;

/** The purchases screen, the purchase flow and a purchase the billing stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Started for each test in setUp and stopped in tearDown; the tests read its reports module.
     */
    private WebStandIn web;
    /**
     * The host-map property as it was before the test, restored in tearDown.
     */
    private String hostMap;

    @Before
    public void setUp() {
        PlayStoreStandIn.reset();
        // the preferences outlive a test in this process: start unpaid
        for (String sku : AppConstants.settingsKeys) {
            Iab.setSkuPurchased(sku, false);
        }
        web = WebStandIn.start();
        hostMap = System.getProperty(HttpUtils.HOST_MAP_SETTING);
        System.setProperty(HttpUtils.HOST_MAP_SETTING, web.hostMapping());
    }

    @After
    public void tearDown() {
        System.setProperty(HttpUtils.HOST_MAP_SETTING, hostMap);
        web.stop();
        PlayStoreStandIn.reset();
    }

    /** Runs the main looper until the condition holds (background work may post to it). */
    static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds, each advancing the main looper's clock by 500 ms so that delayed posts
        // fire, which is at most about 100 s of looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails here if all 200 rounds end without the condition holding.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static SettingsActivity openPurchases() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The launcher activity starts another activity, and that intent is reused to build
        // SettingsActivity the way the app would open it.
        Intent home = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, home).setup().get();
        // Switches straight to the purchases screen; the idle lets its fragment attach.
        settings.showScreen(SettingsActivity.SCREEN_PURCHASES, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static LinearLayout rows(SettingsActivity settings) {
        // Can be null until the screen's view exists, which is why the waits check for null first.
        return settings.findViewById(R.id.vgContainer);
    }

    @Test
    public void purchasesScreenShowsTheStandInPricesAndABuyEndsUnpaid() {
        SettingsActivity settings = openPurchases();
        // Two rows are expected: activation and contact actions.
        waitFor(() -> rows(settings) != null && rows(settings).getChildCount() == 2);

        // activation and contact actions; super settings only shows once purchased
        View activation = rows(settings).getChildAt(0);
        assertEquals("Activation", ((TextView) activation.findViewById(R.id.txtLabel)).getText().toString());
        Button buy = activation.findViewById(R.id.btnPurchase);
        // Prices come from the store's product details, so the button shows the store's formatted
        // price.
        assertEquals("$3.99", buy.getText().toString());
        assertEquals("$1.99", ((Button) rows(settings).getChildAt(1).findViewById(R.id.btnPurchase)).getText().toString());

        buy.performClick();
        // the flow runs and ends without a purchase: nothing recorded, nothing reported
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> true);
        assertFalse(Iab.isSkuPurchased("sesame_activation_1"));
        assertFalse(Iab.isSuperOrActivationPurchased());
        assertTrue(web.module(ReportsApi.class).reports("purchase").isEmpty());
    }

    @Test
    public void aPurchaseHeldByTheStoreIsRecordedAcknowledgedReportedAndUnlocksContactActions() {
        assertFalse(Iab.isContactActionsPurchased());
        // The store holds this purchase before the screen opens, and the refresh button makes the
        // app query for it.
        PlayStoreStandIn.holdPurchase("sesame_contact_actions");

        SettingsActivity settings = openPurchases();
        waitFor(() -> rows(settings) != null && rows(settings).getChildCount() == 2);
        settings.findViewById(R.id.btnRefreshPurchases).performClick();

        waitFor(Iab::isContactActionsPurchased);
        waitFor(() -> PlayStoreStandIn.isAcknowledged("sesame_contact_actions"));
        waitFor(() -> web.module(ReportsApi.class).reports("purchase").size() == 1);
        // The report body carries the SKU in JSON form.
        assertTrue(web.module(ReportsApi.class).reports("purchase").get(0).body.contains("\"itemSku\": \"sesame_contact_actions\""));
        // the other products stay unpaid
        assertFalse(Iab.isSuperOrActivationPurchased());

        // the row now shows the purchase date instead of a price
        waitFor(() -> rows(settings).getChildCount() == 2
                && rows(settings).getChildAt(1).findViewById(R.id.btnPurchase).getVisibility() == View.GONE);
        // Once the item is purchased, the buy button is hidden and the details text starts with
        // the purchase-date prefix.
        assertTrue(((TextView) rows(settings).getChildAt(1).findViewById(R.id.txtDetails)).getText().toString().startsWith("Purchased on"));
    }

    @Test
    public void anUnknownProductOrAnUnreachableStoreEndsWithoutAPurchase() {
        // the purchase activity runs the flow for the product it is given and finishes
        IabPurchaseActivity buy = Robolectric.buildActivity(IabPurchaseActivity.class,
                Iab.createPurchaseIntent("sesame_no_such_product")).setup().get();
        // Given an unknown SKU, the purchase activity finishes without recording anything.
        waitFor(buy::isFinishing);
        assertFalse(Iab.isSkuPurchased("sesame_no_such_product"));

        // with the billing service unreachable the screen lists nothing to buy
        PlayStoreStandIn.setServiceAvailable(false);
        // The reconnect makes Iab see the unavailable service before the screen queries it.
        Iab.reconnect();
        SettingsActivity settings = openPurchases();
        waitFor(() -> rows(settings).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(settings).getChildCount());
        // With no products the list is shown empty, but refresh stays enabled so the user can try
        // again.
        assertTrue(settings.findViewById(R.id.btnRefreshPurchases).isEnabled());
    }
}
