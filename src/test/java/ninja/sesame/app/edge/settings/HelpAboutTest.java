/*
 * Robolectric tests of the help and about screens. The help WebView loads the shipped raw help
 * page, and the about screen shows the app name with its version. The privacy policy link opens an
 * https page through a VIEW intent, which is recorded rather than launched.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.core.App;
import ninja.sesame.app.edge.R;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest extends ScreensTestBase {

    @Test
    public void helpShowsTheShippedPage() throws Exception {
        HelpFragment frag = open(SettingsActivity.SCREEN_HELP, null);
        WebView web = frag.getView().findViewById(R.id.settings_helpWebView);
        // The shadow WebView records the last URL passed to it, here a raw resource path.
        assertEquals("file:///android_res/raw/help", shadowOf(web).getLastLoadedUrl());
        // the page behind the id the code holds is the help page
        try (InputStream in = App.context.getResources().openRawResource(2131689472)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Help</h1>"));
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() {
        AboutSettingsFragment frag = open(SettingsActivity.SCREEN_ABOUT, null);
        TextView name = frag.getView().findViewById(R.id.settings_about_txtAppName);
        // Name and version come in one text: "Edge Search 3.7.0".
        assertEquals("Edge Search 3.7.0", name.getText().toString());

        click(frag.getView().findViewById(R.id.txtPrivacyPolicy));
        // settings is the activity opened by ScreensTestBase; the intent is recorded, not
        // launched.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Only the scheme of the link is checked, not the page.
        assertTrue(opened.getData().toString().startsWith("https://"));
    }
}
