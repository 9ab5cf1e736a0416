/*
 * Clears cookies, cache, form data and history, then loads Reddit's compact authorize page with a
 * random state, the fixed redirect URI, a permanent duration and the mysubreddits scope. The
 * WebViewClient lets every page load except the redirect, which it checks in order: the state must
 * match, an error ends the flow, and the code must be present. A good code is posted to the
 * exchange endpoint in the background; its callback stores the tokens and then runs a serial
 * subreddit sync. The activity finishes as soon as the redirect is handled. The progress bar
 * follows page loading through both clients.
 */
package ninja.sesame.app.edge.apps.reddit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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

import app.background.HttpUtils;
import app.core.DebugLog;
import ninja.sesame.app.edge.R;
import reddit.RedditCtrl;

/**
 * Runs the Reddit OAuth sign-in in a WebView, catches the redirect, checks its state and hands the
 * code to the app server's token exchange; once the tokens are stored, the subreddits are synced.
 * Started by RedditCtrl.openRedditAuth.
 */
public class RedditAuthActivity extends Activity {

    /**
     * Must match both the redirect_uri in the authorize URL and the one sent to the exchange, and
     * it is the prefix that shouldOverrideUrlLoading catches.
     */
    static final String REDIRECT_URI = "https://auth.example/app/auth/reddit";

    // a random "state" sent with the request and expected back on the redirect
    private final String oauthState = UUID.randomUUID().toString();

    private ContentLoadingProgressBar progressBar;

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history and only leaves the activity when there is
        // none.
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
        // The range 0 to 100 matches the newProgress values WebChromeClient reports.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);

        final WebView wv = (WebView) findViewById(R.id.webAuth);
        // a fresh sign-in: no earlier Reddit session is reused
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        wv.clearCache(true);
        wv.clearFormData();
        // Clearing the history means back cannot return to an earlier page.
        wv.clearHistory();
        wv.setWebViewClient(webClient);
        wv.setWebChromeClient(chromeClient);
        // JavaScript is turned on for the sign-in pages.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(
            Uri.parse("https://www.reddit.com/api/v1/authorize.compact").buildUpon()
                .appendQueryParameter("client_id", "YOUR_REDDIT_CLIENT_ID")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", oauthState)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                // permanent: the grant comes with a refresh token, which RedditCtrl uses later
                .appendQueryParameter("duration", "permanent")
                .appendQueryParameter("scope", "mysubreddits")
                .build().toString()
        );
    }

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            // Called repeatedly with 0 to 100 while a page loads.
            progressBar.setProgress(newProgress);
        }
    };

    private final WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            progressBar.hide();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            progressBar.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (url == null || !url.startsWith(REDIRECT_URI)) {
                // every other page loads inside the WebView
                return false;
            }

            final Uri uri = Uri.parse(url);
            final String rcvdState = uri.getQueryParameter("state");
            // Objects.equals handles a missing state: null never equals the sent UUID, so a
            // redirect without state is rejected the same as a wrong one.
            if (!Objects.equals(rcvdState, oauthState)) {
                DebugLog.logError("RedditAuth", "unable to verify Reddit redirect: sentState=%s, rcvdState=%s",
                    oauthState, rcvdState);
                Toast.makeText(RedditAuthActivity.this, R.string.redditAuth_verifyErrorToast, Toast.LENGTH_LONG).show();
                finish();
                return true;
            }

            // The error check comes after the state check, so an unverified redirect never shows
            // the server's error text.
            final String oauthError = uri.getQueryParameter("error");
            if (!TextUtils.isEmpty(oauthError)) {
                DebugLog.logError("RedditAuth", "got error from Reddit redirect: '%s'", oauthError);
                // access_denied: the user declined, which needs no error toast
                if (!Objects.equals(oauthError, "access_denied")) {
                    Toast.makeText(RedditAuthActivity.this, getString(R.string.redditAuth_errorMsgToast, oauthError), Toast.LENGTH_LONG).show();
                }
                finish();
                return true;
            }

            final String oauthCode = uri.getQueryParameter("code");
            if (TextUtils.isEmpty(oauthCode)) {
                DebugLog.logError("RedditAuth", "got empty code from Reddit redirect");
                Toast.makeText(RedditAuthActivity.this, R.string.redditAuth_incompleteErrorToast, Toast.LENGTH_LONG).show();
                finish();
                return true;
            }

            // the tokens are stored by the callback, which then starts the subreddit sync
            final HttpUtils.ResultCallback startSync = new HttpUtils.ResultCallback() {
                @Override
                public void run() {
                    new RedditCtrl.RedditSyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            };
            // PostParamsTask takes the URL followed by name/value pairs, here code and
            // redirect_uri.
            new HttpUtils.PostParamsTask(new RedditCtrl.TokenExchangeCallback(startSync))
                .execute("https://auth.example/app/auth/reddit_exchange.php", "code", oauthCode, "redirect_uri", REDIRECT_URI);
            // The activity finishes without waiting for the exchange, and returning true keeps the
            // WebView from loading the redirect URL.
            finish();
            return true;
        }
    };
}
