/*
 * A settings list of contact action components that the user can reorder by dragging and switch on
 * or off, with the order saved back as each component's rank. onStart works out the labels of the
 * default SMS, call and email handlers and registers a data-update receiver. onResume, that
 * receiver and the price lookup all call loadComponents, which rebuilds cmpDisplayItems from
 * ContactActionDao and refreshes the adapter. Switch changes, the end of a drag and onStop call
 * saveComponents. Without the purchase, a purchase row sits at adapter position 0, so every
 * adapter position is one more than its index in cmpDisplayItems, and only default actions can be
 * enabled.
 */
package app.edge.contactactions

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contactactions.CaUtils
import app.contactactions.ContactActionDao
import app.core.App
import app.core.DebugLog
import app.edge.iab.Iab
import app.links.BitmapUtils
import app.permissions.PermissionUtils
import app.ui.binding.ContactActionsFragmentBinding
import app.util.StringUtils
import app.util.SystemUtils
import app.util.ViewUtils
import com.squareup.picasso.Picasso
import kotlinx.coroutines.launch
import ninja.sesame.app.edge.R
import ninja.sesame.app.edge.models.ContactActionComponent
import ninja.sesame.app.edge.settings.BaseSettingsFragment
import java.util.Collections
import java.util.Locale

/**
 * onStart runs before onResume, so the default handler labels are already set when onResume first
 * calls loadComponents.
 */
class ContactActionsFragment : BaseSettingsFragment() {

    /**
     * Enables extra debug logging. The logic of this class is not affected by this.
     */
    private var debugLogging = false

    /**
     * Enables verbose logging of per-item details.
     */
    private var verboseLogging = false

    /**
     * Whether the user has paid for Contact Actions, enabling full customization. Default is false.
     */
    private var isPremium = false

    /**
     * Price taken from the SKU details, shown on the purchase row.
     */
    private var purchasePrice: String? = null

    /**
     * Non-null only between onCreateView and onDestroyView; reading b outside that window throws.
     */
    private var binding: ContactActionsFragmentBinding? = null

    /**
     * Non-null view binding. Set during onCreateView and nulled during onDestroyView.
     */
    private val b get() = binding!!

    /**
     * Assigned in onCreateView. If loadComponents runs before that, notifyDataSetChanged throws,
     * and the catch in loadComponents logs it.
     */
    private lateinit var cmpAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    /**
     * Wraps a DragCallback and is attached to the list in onCreateView; it drives both
     * drag-to-reorder and the save when a drag ends.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    private val logTag = "ContactActionsFrag"

    /**
     * Material elevation to apply during dragging.
     */
    private val dragElevation = SystemUtils.dpToPx(6f)

    /**
     * Label for the device's default SMS app.
     */
    private var defaultSmsLabel = ""

    /**
     * Label for the device's default CALL app, respecting runtime permission.
     */
    private var defaultCallLabel = ""

    /**
     * Label for the device's default EMAIL app.
     */
    private var defaultEmailLabel = ""

    /**
     * Items shown in the list, in display order; their order is also saved as the rank.
     */
    private val cmpDisplayItems = ArrayList<CmpDisplayItem>()

    /**
     * Watches for data updates.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        // Any data-update broadcast rebuilds the list from the DB. saveComponents unregisters this
        // receiver around its own write, so a save does not trigger a reload here.
        override fun onReceive(context: Context, intent: Intent) {
            if (debugLogging) {
                DebugLog.logTagged(logTag, "Rcvd: ${StringUtils.intentToString(intent)}")
            }
            loadComponents()
        }
    }

    /**
     * Copies each display item's component in on-screen order, sets rank to the list index and
     * writes the whole list. For example, dragging C above A and B gives C rank 0, A rank 1 and B
     * rank 2. Any failure is only logged.
     */
    private fun saveComponents() {
        try {
            // values for writing
            val components = ArrayList<ContactActionComponent>()

            cmpDisplayItems.mapTo(components) { it.caCmp }

            // update the rank to match the current relative order
            for (i in 0 until components.size) {
                val cmp = components[i]
                cmp.rank = i
            }

            // stop listening for updates while the components are written
            try {
                // Any error from unregistering is swallowed, so the write still goes ahead.
                App.broadcastManager.unregisterReceiver(refreshReceiver)
            } catch (ignored: Throwable) {
            }

            ContactActionDao.replaceComponents(components, true)

            // Re-registers after the write. If replaceComponents throws, this line is skipped and
            // the receiver stays off until the next onStart. When called from onStop, the receiver
            // is registered again here and then unregistered by onStop.
            App.broadcastManager.registerReceiver(refreshReceiver, SystemUtils.intentFilterForActions("ninja.sesame.app.action.CONTACT_ACTION_DATA_UPDATED"))

        } catch (t: Throwable) {
            DebugLog.logStackTrace(logTag, t)
        }
    }

    /**
     * Rebuilds cmpDisplayItems from the DB, drops rows with no usable component, fills in labels
     * and details, then redraws the list. It returns at once when the fragment has no activity.
     */
    private fun loadComponents() {
        val ctx = activity ?: return

        // update premium status
        isPremium = Iab.isContactActionsPurchased()

        try {
            // pull all components from the DB
            val dbComponents = ContactActionDao.loadComponents()

            // clear out state
            cmpDisplayItems.clear()

            for (cmp in dbComponents) {
                // A component counts as a default action when its package is "android" or its
                // component equals CaUtils.systemComponent.
                val isDefaultAction = (cmp.pkg == "android" || cmp.cmp == CaUtils.systemComponent)
                // Label starts empty and details null; both are filled in below. isMarkedPremium
                // starts as the inverse of isPremium and is cleared later for default actions.
                cmpDisplayItems.add(CmpDisplayItem(cmp, isDefaultAction, "", null, !isPremium))
            }

            if (debugLogging) {
                DebugLog.logTagged(logTag, "Pulled ${cmpDisplayItems.size} display action components from the DB")
            }

            // An explicit iterator lets rows be removed safely while the list is walked.
            val cmpIterator = cmpDisplayItems.iterator()
            while (cmpIterator.hasNext()) {
                val item = cmpIterator.next()

                // skip items without a usable component
                val cmpString = item.caCmp.cmp
                if (cmpString == null) {
                    cmpIterator.remove()
                    continue
                }

                // unflattenFromString gives null for strings that are not in "package/class" form.
                // Such rows are removed from the list, so the next save does not pass them on.
                val componentName = ComponentName.unflattenFromString(cmpString)
                if (componentName == null) {
                    cmpIterator.remove()
                    continue
                }

                // Without the purchase, a non-default component is forced off even if it was
                // stored as enabled. This is the same object that saveComponents writes, so the
                // change is stored on the next save.
                item.caCmp.isEnabled = (item.caCmp.isEnabled && (item.isDefaultAction || isPremium))

                // Default actions keep their stored label. Their details show the resolved handler
                // label for "sms", "call" or "email"; any other category leaves details null.
                if (item.isDefaultAction) {
                    item.label = item.caCmp.label
                    when (item.caCmp.actionCategory) {
                        "sms" -> {
                            item.details = defaultSmsLabel
                        }
                        "call" -> {
                            item.details = defaultCallLabel
                        }
                        "email" -> {
                            item.details = defaultEmailLabel
                        }
                    }
                    item.isMarkedPremium = false
                } else {
                    // For other components the label is the app label. Details show the
                    // component's own label when it differs from that. Otherwise they show the
                    // activity label when it differs, and stay null if neither differs, which
                    // hides the details line.
                    val appLabel = SystemUtils.getAppLabel(item.caCmp.pkg)

                    item.label = appLabel
                    if (item.label != item.caCmp.label) {
                        item.details = item.caCmp.label
                    } else {
                        val activityLabel = SystemUtils.getActivityLabel(ctx, componentName)

                        if (item.label != activityLabel) {
                            item.details = activityLabel
                        }
                    }
                }

                if (verboseLogging) {
                    DebugLog.logTagged(logTag, "    isMarkedPremium=${item.isMarkedPremium}, label='${item.label}', details='${item.details}', cmp=${item.caCmp.cmp}")
                }
            }

            // The whole list is rebuilt, so the adapter is told that everything changed.
            cmpAdapter.notifyDataSetChanged()

        } catch (t: Throwable) {
            DebugLog.logException(logTag, t)
        }
    }

    override fun onResume() {
        super.onResume()
        loadComponents()
    }

    override fun onStart() {
        super.onStart()

        val ctx = activity ?: return

        App.broadcastManager.registerReceiver(refreshReceiver, SystemUtils.intentFilterForActions("ninja.sesame.app.action.CONTACT_ACTION_DATA_UPDATED"))

        val launchSms = Intent(Intent.ACTION_VIEW, Uri.parse("sms:"))
        val smsActivity = launchSms.resolveActivity(ctx.packageManager)

        if (debugLogging) {
            DebugLog.logTagged(logTag, "default SMS: $smsActivity")
        }

        defaultSmsLabel = SystemUtils.getActivityLabel(ctx, smsActivity)

        // ACTION_CALL is used only when CALL_PHONE is granted, otherwise ACTION_DIAL. The label
        // then names the app that would really handle a call.
        val primaryCallAction = if (PermissionUtils.isPermissionGranted(ctx, Manifest.permission.CALL_PHONE)) Intent.ACTION_CALL else Intent.ACTION_DIAL

        val launchCall = Intent(primaryCallAction, Uri.parse("tel:"))
        val callActivity = launchCall.resolveActivity(ctx.packageManager)

        if (debugLogging) {
            DebugLog.logTagged(logTag, "default CALL: $callActivity")
        }

        defaultCallLabel = SystemUtils.getActivityLabel(ctx, callActivity)

        val launchEmail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        val emailActivity = launchEmail.resolveActivity(ctx.packageManager)

        if (debugLogging) {
            DebugLog.logTagged(logTag, "default EMAIL: $emailActivity")
        }

        defaultEmailLabel = SystemUtils.getActivityLabel(ctx, emailActivity)
    }

    override fun onStop() {
        super.onStop()

        // Saving first is needed because saveComponents registers the receiver again; the
        // unregister on the next line has to come after it.
        saveComponents()
        App.broadcastManager.unregisterReceiver(refreshReceiver)

        if (debugLogging) {
            val dbComponents = ContactActionDao.loadComponents()
            for (i in 0 until dbComponents.size) {
                val cmp = dbComponents[i]
                // Debug dump of the stored order, one line per row with index, rank and package.
                val msg = String.format(Locale.US, "    [%02d]: rank=%d, pkg=%s", i, cmp.rank, cmp.pkg)
                DebugLog.logTagged(logTag, msg)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = activity ?: return null

        binding = ContactActionsFragmentBinding.inflate(inflater, container, false)

        cmpAdapter = CmpAdapter()
        b.recyclerContacts.adapter = cmpAdapter

        b.recyclerContacts.layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        itemTouchHelper = ItemTouchHelper(DragCallback())
        itemTouchHelper?.attachToRecyclerView(b.recyclerContacts)

        // Looks up the price in the background and reloads the list once it is known.
        App.coroMain.launch {
            val deets = Iab.getSkuDetails(arrayOf("sesame_contact_actions")).firstOrNull()
            if (deets != null) {
                purchasePrice = deets.price
                loadComponents()
            }
        }

        // Sets this fragment's title and turns on the up arrow through the base settings fragment.
        setTitle2(resources.getString(R.string.app_fragName_contactActions))
        setHomeUpEnabled(true)

        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * caCmp is the same object that saveComponents writes, so changing isEnabled here changes what
     * gets stored. label, details and isMarkedPremium are for display only.
     */
    private data class CmpDisplayItem(val caCmp: ContactActionComponent, val isDefaultAction: Boolean, var label: String, var details: String?, var isMarkedPremium: Boolean)

    private inner class CmpAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The switch's tag holds its display item. Turning a switch on sticks only for default
         * actions or after purchase, and every change is saved at once.
         */
        private val checkListener = CompoundButton.OnCheckedChangeListener { checkBox: CompoundButton?, isChecked: Boolean ->
            try {
                val item = checkBox?.tag as CmpDisplayItem
                item.caCmp.isEnabled = isChecked && (item.isDefaultAction || isPremium)

                if (debugLogging) {
                    DebugLog.logTagged(logTag, "Setting item '${item.label}:${item.details}' to isEnabled=${item.caCmp.isEnabled}")
                }

                saveComponents()

            } catch (t: Throwable) {
                DebugLog.logException(logTag, t)
            }
        }

        /**
         * Used two ways: as the click handler of the purchase row and as the switch listener on
         * locked rows, where it undoes the toggle.
         */
        private val clickListener = PurchaseClickListener()

        private val observer = CmpAdapterObserver()

        /**
         * The observer is only registered while the adapter is attached, so move callbacks always
         * have a list to update.
         */
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            this.registerAdapterDataObserver(observer)
        }

        /**
         * For example, five components without the purchase give six rows: the purchase row plus
         * five components.
         */
        override fun getItemCount(): Int {
            return (cmpDisplayItems.size + (if (isPremium) {
                // no extra space for the UI display
                0
            } else {
                // allow space for the purchase header
                1
            }))
        }

        /**
         * Layout IDs serve as view types, so onCreateViewHolder can inflate the view type
         * directly.
         */
        override fun getItemViewType(position: Int): Int {
            return if (!isPremium && position == 0) {
                // no IAB, and in position 0: display purchase row
                R.layout.settings_li_contact_action_purchase
            } else {
                R.layout.settings_li_contact_action_component
            }
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
            try {
                when (vh) {
                    is PurchaseViewHolder -> {
                        vh.itemView.setOnClickListener(clickListener)
                        vh.purchaseButton.text = when {
                            // The button text always includes the component count, and includes
                            // the price only once it is known.
                            purchasePrice.isNullOrBlank() -> getString(R.string.contact_action_purchase_button_no_price, cmpDisplayItems.size)
                            else -> getString(R.string.contact_action_purchase_button, cmpDisplayItems.size, purchasePrice)
                        }
                    }
                    is ComponentViewHolder -> {
                        // Removes the purchase-row offset; for example, without the purchase,
                        // position 3 maps to cmpDisplayItems[2].
                        val adjIdx = position - if (isPremium) 0 else 1
                        val cmpItem = cmpDisplayItems[adjIdx]

                        val uri = cmpItem.caCmp.iconUri?.let { BitmapUtils.normalizeUri(Uri.parse(it)) }
                        Picasso.get().load(uri).into(vh.icon)

                        vh.label.text = cmpItem.label
                        if (cmpItem.details.isNullOrBlank()) {
                            vh.details.visibility = View.GONE
                        } else {
                            vh.details.visibility = View.VISIBLE
                            vh.details.text = cmpItem.details
                        }

                        // Set on every bind because view holders are reused; checkListener reads
                        // this tag to find the item.
                        vh.enabledSwitch.tag = cmpItem

                        // Locked rows get the purchase listener instead of checkListener, so a
                        // toggle opens the purchase flow rather than enabling the row.
                        ViewUtils.setSwitchChecked(vh.enabledSwitch, if (cmpItem.isDefaultAction || isPremium) checkListener else clickListener, cmpItem.caCmp.isEnabled)

                        vh.premiumStar.visibility = if (cmpItem.isMarkedPremium) View.VISIBLE else View.GONE

                        // Stripes follow the data index, so the purchase row does not shift the
                        // alternating row colours.
                        val bgRes = if (adjIdx % 2 == 0) R.color.settings_itemBgOpaque_evenRow else R.color.settings_itemBgOpaque_oddRow
                        vh.itemView.setBackgroundResource(bgRes)
                    }
                }
            } catch (t: Throwable) {
                DebugLog.logException(logTag, t)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = LayoutInflater.from(activity).inflate(viewType, parent, false)

            return when (viewType) {
                R.layout.settings_li_contact_action_component -> ComponentViewHolder(layout)
                R.layout.settings_li_contact_action_purchase -> PurchaseViewHolder(layout)
                else -> ComponentViewHolder(layout)
            }
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            this.unregisterAdapterDataObserver(observer)
        }
    }

    /**
     * Moves happen without a rebind, so this swaps the stripe colours of the two rows directly.
     * For example, without the purchase, moving from 1 to 2 gives logicalFrom 0 and logicalTo 1.
     * The holder at position 1 gets the odd colour and the holder at position 2 gets the even
     * colour.
     */
    private inner class CmpAdapterObserver : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            if (debugLogging) {
                DebugLog.logTagged(logTag, "onItemRangeMoved: pos[$fromPosition => $toPosition], itemCount=$itemCount")
            }

            // positions in the data list, without the purchase row
            val logicalFrom = fromPosition - if (isPremium) 0 else 1

            val logicalTo = toPosition - if (isPremium) 0 else 1

            // update backgrounds directly on view holders
            val fromVh = b.recyclerContacts.findViewHolderForAdapterPosition(fromPosition)
            val fromIsEven = logicalTo % 2 == 0
            if (verboseLogging) {
                DebugLog.logTagged(logTag, "    bg update: pos=$fromPosition, isEven=$fromIsEven")
            }
            fromVh!!.itemView.setBackgroundResource(if (fromIsEven) R.color.settings_itemBgOpaque_evenRow else R.color.settings_itemBgOpaque_oddRow)

            val toVh = b.recyclerContacts.findViewHolderForAdapterPosition(toPosition)
            val toIsEven = logicalFrom % 2 == 0
            if (verboseLogging) {
                DebugLog.logTagged(logTag, "    bg update: pos=$toPosition, isEven=$toIsEven")
            }
            toVh!!.itemView.setBackgroundResource(if (toIsEven) R.color.settings_itemBgOpaque_evenRow else R.color.settings_itemBgOpaque_oddRow)
        }
    }

    /**
     * Either way of triggering it, a click or a switch change, starts the purchase flow for
     * "sesame_contact_actions". Nothing starts when there is no activity.
     */
    private inner class PurchaseClickListener : CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        private fun openPurchase() {
            val ctx = activity ?: return
            Iab.launchPurchaseFlow(ctx, "sesame_contact_actions")
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // turn the switch back off; only the purchase flow is started
            ViewUtils.setSwitchChecked(buttonView, this, false)

            openPurchase()
        }

        override fun onClick(v: View?) {
            openPurchase()
        }
    }

    /**
     * Only component rows can be dragged, and only vertically. Each move swaps two neighbouring
     * items, and the new order is saved when the drag ends.
     */
    private inner class DragCallback : ItemTouchHelper.Callback() {

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                if (debugLogging) {
                    DebugLog.logTagged(logTag, "onSelectionChanged: starting drag-n-drop")
                }
                // Raises the dragged row over 100 ms so it appears lifted while moving.
                ViewCompat.animate(viewHolder.itemView)
                        .setDuration(100L)
                        .translationZ(dragElevation)
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)

            if (debugLogging) {
                DebugLog.logTagged(logTag, "clearView: ending drag-n-drop")
            }
            ViewCompat.animate(viewHolder.itemView)
                    .setDuration(100L)
                    .translationZ(0f)
            // Also sets the elevation to zero directly, so the row ends up flat regardless of the
            // animation.
            ViewCompat.setTranslationZ(viewHolder.itemView, 0f)
            // Saves the order as it stands when the row is dropped, turning the display order into
            // ranks.
            saveComponents()
        }

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (viewHolder is ComponentViewHolder) {
                // Up and down drags are allowed and swiping is off; the purchase row gets no
                // movement at all, so it stays at position 0.
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            } else {
                makeMovementFlags(0, 0)
            }
        }

        /**
         * A move onto the purchase row is refused because the target is not a ComponentViewHolder.
         * For example, without the purchase, adapter 2 to 1 swaps data indexes 1 and 0 before the
         * adapter is told of the move.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            if (viewHolder is ComponentViewHolder && target is ComponentViewHolder) {
                val fromAdapter = viewHolder.adapterPosition
                val fromData = fromAdapter - if (isPremium) 0 else 1

                val toAdapter = target.adapterPosition
                val toData = toAdapter - if (isPremium) 0 else 1

                Collections.swap(cmpDisplayItems, fromData, toData)
                cmpAdapter.notifyItemMoved(fromAdapter, toAdapter)

                if (debugLogging) {
                    DebugLog.logTagged(logTag, "onMove: fromAdapter=$fromAdapter -> toAdapter=$toAdapter (fromData=$fromData -> toIdx=$toData)")
                }
                return true
            }

            return false
        }

        /**
         * Nothing to do here, because getMovementFlags allows no swipe direction.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }
    }

    /**
     * Each findViewById is asserted non-null, so a layout without one of these IDs throws when the
     * holder is created.
     */
    private class ComponentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById<ImageView>(R.id.imgIcon)!!
        val label: TextView = itemView.findViewById<TextView>(R.id.txtLabel)!!
        val details: TextView = itemView.findViewById<TextView>(R.id.txtDetails)!!
        val enabledSwitch: SwitchCompat = itemView.findViewById<SwitchCompat>(R.id.chkEnabled)!!
        val premiumStar: ImageView = itemView.findViewById<ImageView>(R.id.imgPremiumStar)!!
    }

    private class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val purchaseButton: TextView = itemView.findViewById<TextView>(R.id.btnPurchase)!!
    }
}
