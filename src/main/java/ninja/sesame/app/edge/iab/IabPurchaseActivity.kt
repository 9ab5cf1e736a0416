/*
 * A blank or missing product id ends the activity at once; otherwise it stays open until the
 * purchase job completes.
 */
package ninja.sesame.app.edge.iab

import android.app.Activity
import android.os.Bundle
import app.core.DebugLog
import app.edge.iab.Iab

/**
 * Runs the purchase flow for the product id in the intent's DATA extra (see
 * [Iab.createPurchaseIntent]) and finishes once the flow has been handed to billing.
 */
class IabPurchaseActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sku = intent?.getStringExtra("ninja.sesame.app.extra.DATA")
        if (sku.isNullOrBlank()) {
            DebugLog.logError("IAB", "IabPurchaseActivity: no product id given")
            finish()
            return
        }

        Iab.launchPurchaseFlow(this, sku).invokeOnCompletion {
            // The completion handler may run off the main thread, so finish is posted to the UI
            // thread; it also runs when the job is cancelled or fails.
            runOnUiThread { finish() }
        }
    }
}
