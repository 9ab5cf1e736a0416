/*
 * Runs a Twitch OAuth authorization-code sign-in inside an embedded WebView and reports the
 * outcome as the activity result. onCreate clears cookies and caches, attaches the two client
 * objects, builds the authorize URL with sessionId as its state value, and loads it after a
 * two-second pause. The view client intercepts navigations. When one targets the redirect address,
 * handleUrl checks for an error, a matching state and a non-blank code, then either cancels with a
 * toast or sets RESULT_OK and hands the code to TwitchController before finishing. The chrome
 * client and the page callbacks only log and drive the progress bar.
 */
package ninja.sesame.app.edge.apps.twitch

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.core.App
import app.core.DebugLog
import core.K
import app.ui.binding.WebAuthBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ninja.sesame.app.edge.R
import app.twitch.TwitchController

class TwitchAuthActivity : AppCompatActivity() {

    private val tag = "TwitchAuthAct"
    /**
     * Only the verbose logTagged calls check this flag, while the logError and logStackTrace calls
     * log every time.
     */
    private val loggingEnabled = false

    /**
     * Assigned in onCreate before either client is attached, so the callbacks that touch
     * webProgress always find it set.
     */
    private lateinit var binding: WebAuthBinding

    private val chromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(conMsg: ConsoleMessage): Boolean {
            if (loggingEnabled)
                DebugLog.logTagged(tag, "CON: [${conMsg.messageLevel()}] [${conMsg.sourceId()}:${conMsg.lineNumber()}]: ${conMsg.message()}")

            return super.onConsoleMessage(conMsg)
        }

        // The WebView reports load progress from 0 to 100, matching the max set on the bar in
        // onCreate.
        override fun onProgressChanged(view: WebView, i: Int) {
            binding.webProgress.progress = i
        }
    }

    private val viewClient = object : WebViewClient() {
        // Claims a navigation by returning true only for URLs under the redirect prefix, and every
        // claimed branch finishes the activity. Any other URL returns false so the WebView loads
        // it as usual.
        private fun handleUrl(uri: Uri): Boolean {
            try {
                val uriString = uri.toString()
                // A prefix test rather than equality, because the redirect arrives with its query
                // attached, such as the address followed by ?code=abc&state=xyz.
                if (uriString.startsWith("https://redirect.example/app/auth/twitch")) {
                    if (loggingEnabled)
                        DebugLog.logTagged(tag, "Overriding url=%s", uri)

                    val queryParams = uri.queryParameterNames
                    // The error check runs first, so a redirect that carries both an error and a
                    // code is still treated as a failure.
                    if (queryParams.contains("error")) {
                        DebugLog.logError(tag, "Failed to get user authorization for Twitch")
                        queryParams.forEach {
                            DebugLog.logError(tag, "    $it='${uri.getQueryParameter(it)}'")
                        }

                        /* Cancel and close the activity with an error toast... */
                        setResult(RESULT_CANCELED)
                        Toast.makeText(
                            App.context,
                            R.string.settings_perms_twitchSignInErrorToast,
                            Toast.LENGTH_LONG
                        ).show()

                        finish()
                        return true
                    }
                    else {
                        // getQueryParameter returns null when state is absent, so a missing state
                        // fails the comparison against any non-null sessionId.
                        val authState = uri.getQueryParameter("state")
                        val origState = K.SessionIds.sessionId
                        if (authState != origState) {
                            DebugLog.logError(tag, "Failed to get correct auth state from Twitch sign-in")

                            DebugLog.logError(tag, "    Sent: $origState")
                            DebugLog.logError(tag, "    Rcvd: $authState")

                            /* Cancel and close the activity with an error toast... */
                            setResult(RESULT_CANCELED)
                            Toast.makeText(
                                App.context,
                                R.string.settings_perms_twitchSignInErrorToast,
                                Toast.LENGTH_LONG
                            ).show()

                            finish()
                            return true
                        }

                        val authCode = uri.getQueryParameter("code")
                        // isNullOrBlank rejects both a missing code and an empty one such as
                        // code=.
                        if (authCode.isNullOrBlank()) {
                            DebugLog.logError(tag, "Failed to get auth code from Twitch")
                            queryParams.forEach {
                                DebugLog.logError(tag, "    $it='${uri.getQueryParameter(it)}'")
                            }

                            /* Cancel and close the activity with an error toast... */
                            setResult(RESULT_CANCELED)
                            Toast.makeText(
                                App.context,
                                R.string.settings_perms_twitchSignInErrorToast,
                                Toast.LENGTH_LONG
                            ).show()

                            finish()
                            return true
                        }

                        if (loggingEnabled) {
                            DebugLog.logTagged(
                                tag,
                                "Extracted code; auth_state $authState matches; starting token exchange..."
                            )
                        }

                        /* Report success and hand the code over for the token exchange */
                        setResult(RESULT_OK)
                        // The result is already set to RESULT_OK before this call, so it shows
                        // only that a code arrived, not that the token exchange succeeded.
                        TwitchController.exchangeCodeForTokenAndFetchAll_async(authCode)
                        finish()
                        return true
                    }
                }
            }
            catch (ex: Throwable) {
                // If parsing throws, the exception is logged and the method falls through to
                // false, which lets the WebView load the URL itself.
                DebugLog.logStackTrace(tag, ex)
            }

            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            if (loggingEnabled)
                DebugLog.logTagged(tag, "onPageFinished: $url")

            binding.webProgress.hide()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            if (loggingEnabled)
                DebugLog.logTagged(tag, "onPageStarted: $url")

            // The bar is shown on every page start and hidden in onPageFinished, so it shows up
            // again for each redirect hop of the sign-in flow.
            binding.webProgress.show()
        }

        // Handles the request-based callback. A null request or URL lets the load proceed.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            try {
                val uri = request?.url ?: return false
                return handleUrl(uri)
            }
            catch (ex: Throwable) {
                DebugLog.logStackTrace(tag, ex)
            }

            return false
        }

        // Handles the older string-based callback and routes it through the same handleUrl logic.
        // A blank URL returns false before any parsing.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            try {
                if (url.isNullOrBlank()) return false
                val uri = Uri.parse(url)

                return handleUrl(uri)
            }
            catch (ex: Throwable) {
                DebugLog.logStackTrace(tag, ex)
            }

            return false
        }
    }

    /**
     * The lint suppression covers the javaScriptEnabled = true set below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = WebAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        /* Initialize progress bar in preparation to load the provided URL... */
        binding.webProgress.apply {
            max = 100
            progress = 0

            // Determinate mode is needed for the progress values from onProgressChanged to show.
            isIndeterminate = false
        }


        /* Clear all cookies before starting sign-in process: */
        CookieManager.getInstance().removeAllCookies(null)
        // removeAllCookies is given no callback, and flush then writes the cookie store out, so no
        // earlier sign-in cookie carries into this session.
        CookieManager.getInstance().flush()
        CookieManager.getInstance().setAcceptCookie(true)


        /* Initialize and clear all WebView activity caches: */
        binding.webAuth.apply {
            // Clearing the cache, form data and history gives each sign-in attempt an empty
            // WebView state.
            clearCache(true)
            clearFormData()
            clearHistory()

            this.webViewClient = viewClient
            this.webChromeClient = chromeClient

            this.settings.apply {
                // LOAD_NO_CACHE makes every page come from the network rather than a stored copy.
                this.cacheMode = WebSettings.LOAD_NO_CACHE
                this.javaScriptEnabled = true
            }
        }


        /* Prepare Twitch user-authorization URL: */
        val url = Uri.parse("https://id.twitch.tv/oauth2/authorize").buildUpon()
            .appendQueryParameter("client_id", "YOUR_TWITCH_CLIENT_ID")
            .appendQueryParameter("redirect_uri", "https://redirect.example/app/auth/twitch")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "")
            .appendQueryParameter("force_verify", "true")
            .appendQueryParameter("state", K.SessionIds.sessionId)
            .build()
            .toString()

        // The URL built above sends sessionId as state and the same redirect address that
        // handleUrl matches. Changing either one here means changing the checks in handleUrl as
        // well.
        App.coroMain.launch {
            if (loggingEnabled)
                DebugLog.logTagged(tag, "Pausing for 2 seconds...")

            // Waits 2 × 1000 ms, so 2000 ms, before the first load.
            delay((1000L * 2L))

            if (loggingEnabled)
                DebugLog.logTagged(tag, "Loading url: $url")

            binding.webAuth.loadUrl(url)
        }
    }
}
