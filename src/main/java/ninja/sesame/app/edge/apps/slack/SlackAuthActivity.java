/*
 * Runs a Slack OAuth sign-in inside a WebView and hands the resulting code to a server request.
 * onCreate wipes cookies, cache, form data and history, then loads the authorize page with a
 * random state value. The Chrome client and the page start and finish callbacks drive a progress
 * bar. Navigation to the redirect address is intercepted: the state must match, and an error or an
 * empty code ends the activity. A valid code is sent in a GET to the server with
 * SlackCtrl.AuthResponseHandler, and then the activity finishes.
 */
package ninja.sesame.app.edge.apps.slack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import java.util.Objects;
import java.util.UUID;

import app.core.DebugLog;

import ninja.sesame.app.edge.R;

import app.background.HttpUtils;

public class SlackAuthActivity extends Activity {

    // generate a random string as the "state" variable
    private final String oauthState = UUID.randomUUID().toString();

    private ContentLoadingProgressBar progressBar;

    /**
     * Walks back through the WebView history first, so the back key leaves the activity only when
     * there is no earlier page.
     */
    @Override
    public void onBackPressed() {
        final WebView wv = (WebView) findViewById(R.id.webAuth);
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_web_auth);

        progressBar = (ContentLoadingProgressBar) findViewById(R.id.webProgress);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);

        final WebView wv = (WebView) findViewById(R.id.webAuth);
        // Clearing cookies and stored data first means an earlier Slack session is not reused, so
        // the user signs in afresh.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        wv.clearCache(true);
        wv.clearFormData();
        wv.clearHistory();
        wv.setWebViewClient(webClient);
        wv.setWebChromeClient(chromeClient);
        wv.getSettings().setJavaScriptEnabled(true);
        // The redirect echoes the state parameter back, and it is compared with oauthState to tie
        // the redirect to this request.
        wv.loadUrl(
            Uri.parse("https://slack.com/oauth/authorize").buildUpon()
                .appendQueryParameter("client_id", "YOUR_SLACK_CLIENT_ID")
                .appendQueryParameter("scope", "channels:read team:read users:read groups:read")
                .appendQueryParameter("redirect_uri", "https://app.example/app/auth/slack")
                .appendQueryParameter("state", oauthState)
                .build().toString()
        );
    }

    /**
     * Maps the WebView's load progress, 0 to 100, directly onto the bar, whose max is set to 100
     * in onCreate.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        /**
         * @see WebChromeClient#onProgressChanged(WebView, int)
         */
        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            progressBar.setProgress(newProgress);
        }
    };

    private WebViewClient webClient = new WebViewClient() {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            progressBar.hide();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            progressBar.show();
        }

        /**
         * @see WebViewClient#shouldOverrideUrlLoading(WebView, String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // default behavior = return false (and the url will load internally in the webview)

            final boolean isDefaultBehavior = super.shouldOverrideUrlLoading(view, url);

            boolean isRedirect = false;
            // This is a prefix match, so the redirect address with any query string, such as
            // "...slack?code=abc&state=...", counts as a redirect.
            if (url != null && url.startsWith("https://app.example/app/auth/slack")) {
                isRedirect = true;
            }

            if (!isRedirect) {
                // Any other URL keeps the base class result, so it loads in the WebView.
                return isDefaultBehavior;
            }

            final Uri uri = Uri.parse(url);

            final String rcvdState = uri.getQueryParameter("state");
            // Objects.equals treats a missing state (null) as a mismatch, since oauthState is
            // never null.
            if (!Objects.equals(rcvdState, oauthState)) {
                DebugLog.logError("SlackAuth", "unable to verify Slack redirect: sentState=%s, rcvdState=%s",
                    oauthState, rcvdState
                );
                Toast.makeText(SlackAuthActivity.this, R.string.slackAuth_verifyErrorToast, Toast.LENGTH_LONG).show();
                finish();
                return true;
            }

            final String oauthError = uri.getQueryParameter("error");
            if (!TextUtils.isEmpty(oauthError)) {
                DebugLog.logError("SlackAuth", "got error from Slack redirect: '%s'", oauthError);

                // "access_denied" means the user declined, so the activity closes without a toast,
                // while other errors are shown.
                final boolean isUserDeclinedAuth = Objects.equals(oauthError, "access_denied");
                if (!isUserDeclinedAuth) {
                    Toast.makeText(SlackAuthActivity.this, getString(R.string.slackAuth_errorMsgToast, oauthError), Toast.LENGTH_LONG).show();
                }
                finish();
                return true;
            }

            final String oauthCode = uri.getQueryParameter("code");

            if (TextUtils.isEmpty(oauthCode)) {
                DebugLog.logError("SlackAuth", "got empty code from Slack redirect");
                Toast.makeText(SlackAuthActivity.this, R.string.slackAuth_incompleteErrorToast, Toast.LENGTH_LONG).show();
                finish();
                return true;
            }

            // Only the code is forwarded, because the state has already been checked.
            final String appServerUrl = Uri.parse("https://app.example/app/auth/slack").buildUpon()
                .appendQueryParameter("code", oauthCode)
                .build().toString();

            new HttpUtils.GetTask(appServerUrl, new SlackCtrl.AuthResponseHandler()).execute();
            // The GET is started with execute() and the activity finishes at once, so the response
            // is left to the handler.
            finish();

            // override default behavior and return true - don't load anything internally
            return true;
        }
    };
}
