/*
 * Robolectric test of the debug options screen: two switches are written to prefs, and a typed
 * debug message is sent as a report. @Before starts WebStandIn and points
 * HttpUtils.HOST_MAP_SETTING at its host mapping, saving the old value. @After puts that value
 * back and stops the server. The test polls the server's ReportsApi module, because the message is
 * sent off the main thread.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.background.HttpUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import standin.web.ReportsApi;
import standin.web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class DebugOptionsTest extends ScreensTestBase {
    private WebStandIn web;
    /**
     * The system property's value before the test, put back in stopStandIn.
     */
    private String hostMap;

    @Before
    public void startStandIn() {
        web = WebStandIn.start();
        hostMap = System.getProperty(HttpUtils.HOST_MAP_SETTING);
        // The host mapping sends the app's HTTP requests to the server started above.
        System.setProperty(HttpUtils.HOST_MAP_SETTING, web.hostMapping());
    }

    @After
    public void stopStandIn() {
        System.setProperty(HttpUtils.HOST_MAP_SETTING, hostMap);
        web.stop();
    }

    @Test
    public void switchesAndADebugMessageReachTheReportServer() throws Exception {
        // Starts false, so checking the switch is a change the pref must record.
        PrefsUtils.putBooleanDefault("send_crash_reports", false);
        DebugOptionsFragment frag = open(SettingsActivity.SCREEN_DEBUG_DATA, null);
        SettingsItemView crash = frag.getView().findViewById(R.id.itmReportCrash);
        crash.getSwitch().setChecked(true);
        idle();
        assertTrue(PrefsUtils.getBooleanDefault("send_crash_reports", false));
        // The detail text follows the switch at once: "Crash reports: ON".
        assertEquals("Crash reports: ON", crash.getDetails().toString());
        SettingsItemView nativeSearch = frag.getView().findViewById(R.id.itmNativeSearch);
        nativeSearch.getSwitch().setChecked(false);
        // Read with default true, so false can only come from the switch writing it.
        assertFalse(PrefsUtils.getBooleanDefault("use_native_search", true));

        click(frag.getView().findViewById(R.id.btnSendDebugDataNow));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // an empty message is refused and the dialog stays
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.settings_dbgMessage)).setText("  the edge handle vanished  ");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());

        List<ReportsApi.Report> reports = web.module(ReportsApi.class).reports("debug");
        // Polls up to 100 times, 50 ms apart (about 5 s), and idles the main looper each round,
        // until a debug report arrives.
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
            reports = web.module(ReportsApi.class).reports("debug");
        }
        // Exactly one report, so the refused empty message sent nothing.
        assertEquals(1, reports.size());
        // The report body is JSON with the type, the trimmed message and the app id.
        JsonObject report = JsonParser.parseString(reports.get(0).body).getAsJsonObject();
        assertEquals("UserMsg", report.get("type").getAsString());
        assertEquals("the edge handle vanished", report.get("msg").getAsString());
        assertEquals("ninja.sesame.app.edge", report.get("appId").getAsString());
    }
}
