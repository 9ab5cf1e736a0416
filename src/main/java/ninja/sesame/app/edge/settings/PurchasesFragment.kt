package ninja.sesame.app.edge.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.core.App
import app.core.DebugLog
import app.edge.iab.Iab
import app.ui.binding.PurchaseItemBinding
import app.ui.binding.PurchasesBinding
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.TreeMap
import kotlinx.coroutines.launch
import ninja.sesame.app.edge.R

class PurchasesFragment : BaseSettingsFragment() {

    // Views
    private var binding: PurchasesBinding? = null
    /**
     * Throws once onDestroyView has nulled the binding; updateUi's catch logs that case.
     */
    private fun requireBinding(): PurchasesBinding = binding!!

    // State
    private val purchases = TreeMap<String, Purchase>() // keyed by SKU
    /**
     * Map order is not used for display; rows follow the skus array in updateUi.
     */
    private val skuDetails = TreeMap<String, SkuDetails>() // keyed by SKU
    private val dateFormat: DateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM)

    //region Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Setup
        setTitle2(resources.getString(R.string.app_fragName_purchases))
        setHomeUpEnabled(true)

        // Inflate
        binding = PurchasesBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the destroyed view hierarchy from being retained by the
        // fragment.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireBinding().refreshPurchasesButton.setOnClickListener(refreshClickListener)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list also refreshes after returning from a purchase
        // flow.
        updateUi()
    }

    //endregion Lifecycle


    //region Events

    /** Refresh action button */
    private val refreshClickListener = View.OnClickListener { view ->
        App.coroMain.launch {
            Iab.recoverPurchases()
        }
        // Starts immediately without waiting for recoverPurchases, because launch returns right
        // away.
        updateUi()
    }

    /** SKU clicks */
    private fun onSkuClick(sku: String, view: View) {
        // Clicks that arrive while detached from an activity are ignored.
        val act = activity ?: return
        Iab.launchPurchaseFlow(act, sku)
    }

    //endregion Events


    //region Internal stuff

    /** Encapsulates all steps necessary to properly populate the view widgets */
    private fun updateUi() = App.coroMain.launch {
        try {
            // Hard-coded list of SKUs to show in the view & their order
            val skus = arrayOf(
                "sesame_activation_1",
                "sesame_contact_actions",
                "sesame_super_settings_1"
            )

            // Enter the loading state: show progress view and disable refresh button
            requireBinding().progressLayout.visibility = View.VISIBLE
            requireBinding().containerLayout.visibility = View.GONE
            // Stays disabled until both lookups return, so refresh cannot start another load
            // meanwhile.
            requireBinding().refreshPurchasesButton.isEnabled = false

            // Refresh purchases
            purchases.clear()
            // Each purchase is indexed by its first SKU only; associateBy keeps the last purchase
            // for a repeated key.
            purchases.putAll(Iab.getUpdatedPurchases().associateBy { it.skus.first() })

            // Get all SkuDetails
            skuDetails.clear()
            skuDetails.putAll(Iab.getSkuDetails(skus).associateBy { it.sku })
            if (verbose) {
                DebugLog.logTagged(TAG, "Found ${purchases.size} purchases and ${skuDetails.size} SKU details")
            }

            // Exit the loading state
            requireBinding().progressLayout.visibility = View.GONE
            requireBinding().containerLayout.visibility = View.VISIBLE
            requireBinding().refreshPurchasesButton.isEnabled = true

            // Inflate and add children views
            requireBinding().containerLayout.removeAllViews()
            for (sku in skus) {
                // Get SKU's purchase & details
                val purchase = purchases[sku]
                val details = skuDetails[sku]

                // To be shown, this SKU must have complete SkuDetails
                if (details == null) {
                    if (verbose) {
                        DebugLog.logTagged(TAG, "Skipping unknown SKU $sku")
                    }
                    continue
                }

                // To be shown, one of these should be true:
                // - sku is not the supersettings sku; OR
                // - sku is supersettings sku and exists in purchases list
                if (sku == "sesame_super_settings_1" && purchase == null) {
                    continue
                }

                // Strip the parenthesized part at the end of the title
                val cleanTitle = details.title.replace(Regex("\\(.*\\)$"), "").trim()

                // Make item
                val hasEffectivelyPurchased = purchase?.purchaseState == Purchase.PurchaseState.PURCHASED ||
                        Iab.isSkuPurchased(sku)

                if (verbose) {
                    DebugLog.logTagged(TAG, "    SKU $sku: cleanTitle='$cleanTitle', price='${details.price}', hasEffectivelyPurchased=$hasEffectivelyPurchased, }purchaseTime=${purchase?.purchaseTime ?: "N/A"}")
                }

                // Not attached on inflate; addView below attaches it once it is filled in.
                val item = PurchaseItemBinding.inflate(
                    layoutInflater, requireBinding().containerLayout, false)
                item.labelText.text = cleanTitle
                // Only a PURCHASED record or Iab.isSkuPurchased counts as owned; any other record,
                // such as a pending one, shows the price button.
                if (!hasEffectivelyPurchased) {
                    item.detailsText.visibility = View.GONE
                    item.purchaseButton.text = details.price
                    item.purchaseButton.setOnClickListener { onSkuClick(sku, it) }
                } else {
                    val purchaseTimeText = if (purchase == null) {
                        // Entitlement but no purchase record
                        getString(R.string.all_na)
                    } else {
                        // purchaseTime is epoch milliseconds; DateFormat accepts the Long as a
                        // Number and prints a medium date in the default locale.
                        dateFormat.format(purchase.purchaseTime)
                    }
                    item.detailsText.text = getString(R.string.settings_purchases_purchasedTime, purchaseTimeText)
                    item.purchaseButton.visibility = View.GONE
                }

                // Add it
                requireBinding().containerLayout.addView(item.root)
            }
        } catch (e: Throwable) {
            // Catching Throwable means billing or view failures in this coroutine are logged here
            // rather than propagated.
            DebugLog.logStackTrace(TAG, e)
        }
    }

    //endregion Internal stuff


    companion object {
        private val verbose = false
        private val TAG = "PurchasesFrag"
    }
}
