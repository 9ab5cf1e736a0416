/*
 * Runs Slack's OAuth sign-in inside a WebView and hands the returned authorization code to a
 * background exchange. onCreate wipes cookies, cache, form data and history, then loads the
 * authorize URL with a random per-instance state value. The chrome client passes page-load
 * progress to the progress bar. The view client intercepts navigation to the redirect address and
 * checks state, then error, then code, closing the activity on each outcome of that redirect. It
 * starts the code exchange only when all three checks pass.
 */
package ninja.sesame.app.edge.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Objects;
import java.util.UUID;

import ninja.sesame.app.edge.Logger;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.bg.AuthExchange;

public class SlackAuthActivity extends Activity {
  /**
   * Random value created per activity instance and sent as the state parameter; a redirect is
   * accepted only if it echoes this exact string.
   */
  private final String state = UUID.randomUUID().toString();
  private ContentLoadingProgressBar progressBar;

  @Override
  public void onBackPressed() {
    WebView webView = (WebView) findViewById(R.id.webView);
    // Back steps through the sign-in pages first and leaves the activity only when the WebView has
    // no history left.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_slack_auth);

    progressBar = (ContentLoadingProgressBar) findViewById(R.id.authProgress);
    progressBar.setMax(100);
    progressBar.setProgress(0);
    progressBar.setIndeterminate(false);

    WebView web = (WebView) findViewById(R.id.webView);
    // Clearing cookies and stored data before loading means a session from an earlier attempt is
    // not reused, so each sign-in starts fresh.
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();
    web.clearCache(true);
    web.clearFormData();
    web.clearHistory();
    web.setWebViewClient(webClient);
    web.setWebChromeClient(chromeClient);
    web.getSettings().setJavaScriptEnabled(true);
    Uri uri = Uri.parse("https://slack.com/oauth/authorize")
        .buildUpon()
        .appendQueryParameter("client_id", "YOUR_SLACK_CLIENT_ID")
        .appendQueryParameter("scope", "channels:read team:read users:read groups:read")
        .appendQueryParameter("redirect_uri", "https://auth.example/app/auth/slack")
        .appendQueryParameter("state", state)
        .build();
    web.loadUrl(uri.toString());
  }

  private WebChromeClient chromeClient = new WebChromeClient() {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      progressBar.setProgress(newProgress);
    }
  };

  private WebViewClient webClient = new WebViewClient() {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The base implementation returns false, so every URL other than the redirect address loads
      // normally in the WebView.
      boolean ret = super.shouldOverrideUrlLoading(view, url);

      if (url != null && url.startsWith("https://auth.example/app/auth/slack")) {
        // Returning true keeps the WebView from loading the redirect address itself; ret stays
        // true on every early return below.
        ret = true;

        Uri uri = Uri.parse(url);
        // the redirect must carry the state sent with the authorize request
        String s = uri.getQueryParameter("state");
        // Objects.equals treats a missing state parameter (null) as a mismatch, so a redirect
        // without state is rejected too.
        if (!Objects.equals(s, state)) {
          Logger.logFormatted("SlackAuth: unable to verify Slack redirect: sentState=%s, rcvdState=%s", state, s);
          Logger.Reporter.report("SlackAuth.urlOverride: failed to verify state parameter", null, url, "sentState=" + state);
          Toast.makeText(SlackAuthActivity.this, R.string.slack_auth_failed_verify_msg, Toast.LENGTH_LONG).show();
          finish();
          return ret;
        }

        String error = uri.getQueryParameter("error");
        if (!TextUtils.isEmpty(error)) {
          Logger.logFormatted("SlackAuth: got error from Slack redirect: '%s'", error);
          // access_denied only closes the activity, with no toast or report; any other error is
          // reported and shown to the user first.
          if (!Objects.equals(error, "access_denied")) {
            Logger.Reporter.report("SlackAuth.urlOverride: received unexpected error response: '" + error + "'", null, url);
            Toast.makeText(SlackAuthActivity.this, getString(R.string.slack_auth_failed_unknown_msg, error), Toast.LENGTH_LONG).show();
          }
          finish();
          return ret;
        }

        String code = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(code)) {
          Logger.logFormatted("SlackAuth: got empty code from Slack redirect");
          Logger.Reporter.report("SlackAuth.urlOverride: received empty code", null, url);
          Toast.makeText(SlackAuthActivity.this, R.string.slack_auth_failed_empty_code_msg, Toast.LENGTH_LONG).show();
          finish();
          return ret;
        }

        AuthExchange.CodeExchangeTask codeExchange;

        // The code is forwarded by appending it as a query parameter to the same redirect address,
        // and SlackHelper.AuthCallback receives the exchange result.
        codeExchange = new AuthExchange.CodeExchangeTask(
            Uri.parse("https://auth.example/app/auth/slack")
                .buildUpon()
                .appendQueryParameter("code", code)
                .build()
                .toString(),
            new SlackHelper.AuthCallback());
        codeExchange.execute();
        // The activity closes right after starting the exchange and does not wait for its result.
        finish();
      }

      return ret;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      progressBar.b();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      progressBar.a();
    }
  };
}
