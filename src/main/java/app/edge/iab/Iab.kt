/*
 * Wraps the Play Billing client in one shared object that connects on demand, records three owned
 * products as boolean preferences, and reports newly recorded purchases to a server.
 * startConnection builds a client, stamps connectTimeMillis and registers clientStateListener.
 * When setup succeeds and some tracked product is not recorded locally, recoverPurchases fetches
 * owned purchases and passes each to handlePurchase, the same path that purchaseUpdateListener
 * uses for results of the purchase flow. Every public billing call first goes through
 * getConnectedClient, which reuses a ready client or starts a new connection and waits a fixed
 * time. billingClient and connectTimeMillis are shared by the main, IO and listener threads.
 */
package app.edge.iab

import android.app.Activity
import android.content.Intent
import app.core.App
import app.core.AppConstants
import app.core.DebugLog
import app.background.HttpUtils
import app.util.PrefsUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.app.edge.iab.IabPurchaseActivity
import org.json.JSONObject

/**
 * Google Play in-app billing.
 */
object Iab {

    /**
     * Set as soon as startConnection returns, before setup finishes, so a non-null value may still
     * be not ready; callers must check isReady. Cleared on disconnect.
     */
    private var billingClient: BillingClient? = null
    /**
     * Start time of the latest connection attempt, -1 before any; the disconnect handler uses it
     * to space out reconnects.
     */
    private var connectTimeMillis = -1L

    private val purchaseUpdateListener = object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(updateResult: BillingResult, purchases: MutableList<Purchase>?) {
            // ITEM_ALREADY_OWNED is handled like OK, so purchases reported with that code are
            // still recorded; any other code drops the whole list.
            if (updateResult.responseCode != BillingResponseCode.OK && updateResult.responseCode != BillingResponseCode.ITEM_ALREADY_OWNED) {
                // do nothing
                return
            }

            // A null list is skipped; each purchase runs in its own coroutine, so they may finish
            // in any order.
            purchases?.forEach {
                handlePurchase(it)
            }
        }
    }

    private val clientStateListener = object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            // Clearing the field makes the next getConnectedClient build a fresh client instead of
            // reusing the disconnected one.
            billingClient = null

            // Wait is 10000 minus the time since the last attempt, clamped to 0..10000: an attempt
            // 4 s ago gives a 6 s wait, and one 15 s ago gives 0. With the initial -1 the elapsed
            // time is huge, so the wait is 0.
            CoroutineScope(Dispatchers.IO).launch {
                // reconnect no sooner than 10 seconds after the last connection attempt
                delay((10000L - (System.currentTimeMillis() - connectTimeMillis)).coerceIn(0L, 10000L))
                startConnection()
            }
        }

        override fun onBillingSetupFinished(setupResult: BillingResult) {
            if (setupResult.responseCode == BillingResponseCode.OK) {
                // Recovery runs when contact actions, or both super settings and activation, are
                // not recorded locally; if both checks pass, no query is made.
                if (!isSuperOrActivationPurchased() || !isContactActionsPurchased()) {
                    App.coroMain.launch {
                        recoverPurchases()
                    }
                }
            } else {
                DebugLog.logDebugFormatted("IAB", "ERROR: onBillingSetupFinished: " + describeResult(setupResult))
            }
        }
    }

    /**
     * Unlisted values fall through to "UNKNOWN_STATE[n]", with the raw number kept in every label.
     */
    fun describeConnectionState(state: Int): String {
        when (state) {
            BillingClient.ConnectionState.DISCONNECTED -> {
                return "DISCONNECTED[" + state + "]"
            }
            BillingClient.ConnectionState.CONNECTING -> {
                return "CONNECTING[" + state + "]"
            }
            BillingClient.ConnectionState.CONNECTED -> {
                return "CONNECTED[" + state + "]"
            }
            BillingClient.ConnectionState.CLOSED -> {
                return "CLOSED[" + state + "]"
            }
        }

        return "UNKNOWN_STATE[" + state + "]"
    }

    @JvmStatic
    fun consumePurchase(token: String) = App.coroMain.launch {
        try {
            // Returns its Job at once; with no ready client the token is left unconsumed and
            // nothing is logged. Local purchase preferences are never changed here.
            val client = getConnectedClient() ?: return@launch
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
            val consumeResult = client.consumePurchase(consumeParams)

        } catch (e: Throwable) { DebugLog.logStackTrace("IAB", e) }
    }

    private fun startConnection() {
        try {
            val client = BillingClient.newBuilder(App.context).setListener(purchaseUpdateListener).enablePendingPurchases().build()
            // Stamped before startConnection, so a disconnect that arrives during setup measures
            // its delay from this attempt.
            connectTimeMillis = System.currentTimeMillis()
            client.startConnection(clientStateListener)
            billingClient = client
        } catch (e: Throwable) { DebugLog.logStackTrace("IAB", e) }
    }

    @JvmStatic
    fun createPurchaseIntent(sku: String): Intent {
        // The sku travels in the DATA extra; NEW_TASK is needed because the intent is built from
        // the application context, not an Activity.
        return Intent(App.context, IabPurchaseActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("ninja.sesame.app.extra.DATA", sku)
    }

    @JvmStatic
    fun isSkuPurchased(sku: String): Boolean {
        // membership check whose result is ignored
        AppConstants.settingsKeys.asList().contains(sku)
        // Only these three skus map to preference keys; any other sku reads as not purchased.
        return when (sku) {
            "sesame_contact_actions" -> PrefsUtils.getBooleanDefault("iab_purchased_contact_actions", false)
            "sesame_super_settings_1" -> PrefsUtils.getBooleanDefault("iab_purchased_super_settings", false)
            "sesame_activation_1" -> PrefsUtils.getBooleanDefault("iab_purchased_activation", false)
            else -> false
        }
    }

    /**
     * Only the PURCHASED state records ownership, so a PENDING purchase is not stored,
     * acknowledged or reported.
     */
    private fun handlePurchase(purchase: Purchase) = CoroutineScope(Dispatchers.IO).launch {
        var purchasedNewItem = false
        val isPurchased = purchase.purchaseState == Purchase.PurchaseState.PURCHASED

        purchase.skus.forEach { sku ->
            if (isPurchased) {
                val wasPurchased = isSkuPurchased(sku)
                setSkuPurchased(sku, true)
                // Reassigned for each sku, so only the last sku decides the flag: skus [new A,
                // already-recorded B] give false. An unknown sku is never stored, so it always
                // gives false.
                purchasedNewItem = (wasPurchased != isSkuPurchased(sku))

                // Sent for every purchased sku, including ones that were already recorded.
                App.broadcastManager.sendBroadcast(Intent("ninja.sesame.app.action.UPDATE_PURCHASE_STATE").putExtra("ninja.sesame.app.extra.DATA", "Purchase received for sku=" + sku))
            }
        }

        // With no ready client the acknowledgement is skipped, and nothing here retries it.
        if (isPurchased && !purchase.isAcknowledged) {
            val client = getConnectedClient()
            if (client != null) {
                val ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                client.acknowledgePurchase(ack, ::onPurchaseAcknowledged)
            }
        }

        // The server is told only when local state changed, so recovering an already-recorded
        // purchase sends no report.
        if (purchasedNewItem) {
            val payload = JSONObject().apply {
                put("deviceId", AppConstants.deviceId)
                put("versionCode", 37000)
                put("fullVerify", true)
                put("itemSku", purchase.skus.joinToString())
                put("orderId", purchase.orderId)
                put("developerPayload", purchase.developerPayload)
                put("purchaseToken", purchase.purchaseToken)
                put("purchaseTime", purchase.purchaseTime)
            }

            // Pretty-printed with an indent of 4 spaces.
            val content = payload.toString(4)

            withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
                val httpResult = HttpUtils.postBody("https://app.example/app/report/purchase", null, null, content)
                // Used only for the byte count in the log; a null body counts as 0 bytes.
                val body = (httpResult.body ?: "").toByteArray(Charsets.UTF_8)

                DebugLog.logTagged("IAB", "Finished purchase report to server")
                DebugLog.logTagged("IAB", "    url=${httpResult.url}")
                DebugLog.logTagged("IAB", "    responseCode=${httpResult.statusCode} with ${body.size} bytes")
                DebugLog.logTagged("IAB", "    responseStr=\n${httpResult.body}\n")
            }
        }
    }

    /**
     * Callback passed to acknowledgePurchase; required by its signature.
     */
    private fun onPurchaseAcknowledged(result: BillingResult) {
        // the acknowledgement result is not used
    }

    @JvmStatic
    fun isContactActionsPurchased(): Boolean {
        return isSkuPurchased("sesame_contact_actions")
    }

    @JvmStatic
    fun reconnect() {
        // Always builds a new client, whatever state the current one is in.
        startConnection()
    }

    @JvmStatic
    fun isSuperOrActivationPurchased(): Boolean {
        // Owning either product is enough.
        return isSkuPurchased("sesame_super_settings_1") || isSkuPurchased("sesame_activation_1")
    }

    @JvmStatic
    fun launchPurchaseFlow(act: Activity, sku: String) = App.coroMain.launch {
        try {
            val client = getConnectedClient() ?: return@launch

            val skuResult = withContext(App.backgroundExecutor.coroutineContext) {
                val params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(listOf(sku))
                    .build()

                client.querySkuDetails(params)
            }

            if (skuResult.billingResult.responseCode == BillingResponseCode.OK && !skuResult.skuDetailsList.isNullOrEmpty()) {
                // Also guards against a list that becomes empty between the check above and this
                // read.
                val details = skuResult.skuDetailsList?.firstOrNull() ?: return@launch

                val flow = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build()

                client.launchBillingFlow(act, flow)
            }

        } catch (e: Throwable) { DebugLog.logStackTrace("IAB", e) }
    }

    @JvmStatic
    fun setSkuPurchased(sku: String, value: Boolean) {
        // membership check whose result is ignored
        AppConstants.settingsKeys.asList().contains(sku)
        // Unknown skus are ignored, so nothing is stored for them.
        when (sku) {
            "sesame_contact_actions" -> PrefsUtils.putBooleanDefault("iab_purchased_contact_actions", value)
            "sesame_super_settings_1" -> PrefsUtils.putBooleanDefault("iab_purchased_super_settings", value)
            "sesame_activation_1" -> PrefsUtils.putBooleanDefault("iab_purchased_activation", value)
        }
    }

    fun describePurchaseState(state: Int): String {
        when (state) {
            Purchase.PurchaseState.PURCHASED -> {
                return "PURCHASED[" + state + "]"
            }

            Purchase.PurchaseState.PENDING -> {
                return "PENDING[" + state + "]"
            }

            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                return "UNSPECIFIED_STATE[" + state + "]"
            }
        }

        // Unlisted values are labelled "UNKNOWN_STATE[n]", the same label used for connection
        // states.
        return "UNKNOWN_STATE[" + state + "]"
    }

    suspend fun recoverPurchases() {
        try {
            getUpdatedPurchases().forEach {
                // handlePurchase launches its own coroutine, so this returns before the purchases
                // are recorded or reported.
                handlePurchase(it)
            }
        } catch (e: Throwable) { DebugLog.logStackTrace("IAB", e) }
    }

    fun describeResult(result: BillingResult): String {
        val code = result.responseCode
        val desc = when (code) {
            BillingResponseCode.OK -> "OK[" + code + "]"
            BillingResponseCode.USER_CANCELED -> "USER_CANCELED[" + code + "]"
            BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE[" + code + "]"
            BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE[" + code + "]"
            BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE[" + code + "]"
            BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR[" + code + "]"
            BillingResponseCode.ERROR -> "ERROR[" + code + "]"
            BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED[" + code + "]"
            BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED[" + code + "]"
            BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED[" + code + "]"
            BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT[" + code + "]"
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED[" + code + "]"
            else -> "UNKNOWN_RESULT[" + code + "]"
        }
        // A blank message is replaced, so a bare OK result reads "OK[0]: <no message>".
        val message = if (result.debugMessage.isBlank()) "<no message>" else result.debugMessage
        return "$desc: $message"
    }

    suspend fun getConnectedClient(): BillingClient? {
        // Fast path: an existing ready client is returned with no waiting.
        if (billingClient != null && billingClient?.isReady == true) {
            return billingClient
        }

        startConnection()
        // Fixed wait: setup that finishes after 1 s still costs 3 s, and setup slower than 3 s
        // gives null even if it later succeeds. Each miss starts yet another connection.
        delay(3000L)
        return if (billingClient?.isReady == true) billingClient else null
    }

    suspend fun getSkuDetails(skus: Array<String>): ArrayList<SkuDetails> {
        val skuItems = arrayListOf<SkuDetails>()
        
        try {
            // An empty list is returned for no client, an error code, empty details or an
            // exception; callers cannot tell these cases apart.
            val client = getConnectedClient() ?: return skuItems

            val query = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(skus.asList())
                .build()

            val result = client.querySkuDetails(query)
            val items = result.skuDetailsList

            if (result.billingResult.responseCode == BillingResponseCode.OK && !items.isNullOrEmpty()) {
                skuItems.addAll(items)
            }

        } catch (e: Throwable) { DebugLog.logStackTrace("IAB", e) }

        return skuItems
    }

    suspend fun getUpdatedPurchases(): ArrayList<Purchase> {
        val purchaseItems = arrayListOf<Purchase>()
        
        try {
            val client = getConnectedClient() ?: return purchaseItems

            // Only an ERROR code from the history query is logged; the returned list comes from
            // queryPurchasesAsync alone.
            val historyResult = client.queryPurchaseHistory(BillingClient.SkuType.INAPP)
            if (historyResult.billingResult.responseCode == BillingResponseCode.ERROR) {
                DebugLog.logError("IAB", "Error when querying to IAB history")
            }

            val result = client.queryPurchasesAsync(BillingClient.SkuType.INAPP)
            // Uses the same OK-or-ALREADY_OWNED rule as the update listener; any other code gives
            // an empty list.
            if (result.billingResult.responseCode != BillingResponseCode.OK && result.billingResult.responseCode != BillingResponseCode.ITEM_ALREADY_OWNED) {
                return purchaseItems
            }

            result.purchasesList.forEach {
                purchaseItems += it
            }

        } catch (e: Throwable) { DebugLog.logStackTrace("IAB", e) }
        
        return purchaseItems
    }

}
