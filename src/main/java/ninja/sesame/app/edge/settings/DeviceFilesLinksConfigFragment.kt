/*
 * A settings screen that lets the user turn device-file link generation on or off for each MIME
 * type, backed by MimeTypeToggles. The fragment lists the toggles in a RecyclerView and shows a
 * storage-permission warning that requests access when tapped. While the fragment is started it
 * listens for shared-preference changes. Any change, or a switch flip in the list, sets
 * pendingRefresh and queues a MediaStore scan with MimeTypeCollector. When the fragment stops with
 * pendingRefresh set, it queues a MimeTypeCollector scan and then a MediaLinkCreator scan, and
 * shows a toast. The adapter places a divider row between groups of entries that share a
 * normalized MIME type.
 */
package ninja.sesame.app.edge.settings

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.App
import app.core.AppResources
import app.core.DebugLog
import app.ui.binding.DeviceFilesBinding
import app.ui.binding.SettingsItemViewBinding
import kotlinx.coroutines.launch
import app.links.DeviceFileLinks
import app.media.MediaLinkCreator
import app.media.MediaStoreUtils
import app.media.MimeTypeCollector
import app.media.MimeTypeToggles
import ninja.sesame.app.edge.R
import ninja.sesame.app.edge.models.Link
import app.permissions.PermissionUtils
import app.util.AppExecutors
import app.util.PrefsUtils
import app.util.SystemUtils
import app.util.TypefaceUtils
import app.util.ViewUtils
import java.util.Locale
import kotlin.math.roundToInt

class DeviceFilesLinksConfigFragment : BaseSettingsFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val logTag = "LinksConfig.DeviceFiles"

    private var binding: DeviceFilesBinding? = null
    /**
     * Valid only from onCreateView until onDestroyView, while binding is non-null. Callbacks that
     * can run outside that window check binding first or use binding?.let.
     */
    private val ui: DeviceFilesBinding
        get() = binding!!

    /**
     * Created together with the binding and cleared in onDestroyView, so
     * updateRequiredPermissionWarning reaches it through a safe call.
     */
    private var adapter: MimeTypesAdapter? = null
    /**
     * Gates every DebugLog call in the fragment and in the adapter's switch listener.
     */
    private var debugLogging = false

    /**
     * Set to `true` when the toggle settings change. If it is `true` when the fragment stops,
     * the generated links data is refreshed and a toast popup is shown.
     */
    private var pendingRefresh = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DeviceFilesBinding.inflate(inflater, container, false)

        this.adapter = MimeTypesAdapter()
        ui.recyclerView.adapter = this.adapter
        ui.recyclerView.layoutManager = LinearLayoutManager(context,
            RecyclerView.VERTICAL, false)

        // Uses the device-files entry stored in the sync manager under this key; if none is
        // stored, a freshly built meta supplies the title instead.
        val meta = (App.syncManager.get("sesame://device-files/") as Link.AppMeta?)
            ?: DeviceFileLinks.buildDeviceFilesMeta()
        setTitle2(meta.displayLabel)
        setHomeUpEnabled(true)
        setHasOptionsMenu(true)

        // Hands a MimeTypeCollector pass to the single-thread executor, so this returns before the
        // scan has run.
        this.scanWithMimeTypeCollector()

        TypefaceUtils.applyTypeface(ui.root, AppResources.lightFont)
        // Views tagged "TITLE" get the bold font on top of the light font applied to the whole
        // tree.
        ViewUtils.visitViews(ui.root) {
            if (it.tag == "TITLE") {
                TypefaceUtils.applyTypeface(it, AppResources.boldFont)
            }
        }
        return ui.root
    }

    override fun onResume() {
        super.onResume()

        if (binding == null) {
            return
        }
        // Runs on every resume because storage access can be granted or revoked while the screen
        // is in the background.
        updateRequiredPermissionWarning()
    }

    override fun onStart() {
        super.onStart()

        if (this.binding == null) {
            return
        }
        // The preference listener is active only between here and onStop. Changes made elsewhere
        // while it is not registered do not set pendingRefresh.
        this.pendingRefresh = false
        PrefsUtils.registerListener(this)
    }

    override fun onStop() {
        super.onStop()

        if (this.binding == null) {
            return
        }

        // Unregistered before the refresh below, so from here on preference changes no longer set
        // pendingRefresh.
        PrefsUtils.unregisterListener(this)

        if (this.pendingRefresh) {
            // Rescan the MediaStore to regenerate the links
            scanWithMimeTypeCollector()
            // Both scans go to AppExecutors.runOnSingleThread, the collector pass first and the
            // link-creator pass second.
            scanWithLinkCreator()

            val resId = R.string.settings_shortcuts_menu_refreshToast
            Toast.makeText(App.context, getString(resId), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (binding == null) {
            return
        }
        inflater.inflate(R.menu.settings_toggle_all, menu)

        // The menu resource must give this item an action view, or the !! throws.
        val itemView = menu.findItem(R.id.settings_actionBarToggleAllItem).actionView!!
        TypefaceUtils.applyTypeface(itemView, AppResources.boldFont)

        val button = itemView.findViewById<Button>(R.id.settings_actionBarToggleAll)
            ?: return

        val isChecked = MimeTypeToggles.INSTANCE.loadToggles().values.any { it }
        button.tag = isChecked
        button.setText(if (isChecked) {
            R.string.settings_linksConfig_actionBarToggleAllOff
        } else {
            R.string.settings_linksConfig_actionBarToggleAllOn
        })

        button.setOnClickListener {
            // The button's tag holds the current all-on state; a missing or non-Boolean tag counts
            // as false, so the first click turns everything on.
            val wantCheck = !(it.tag as? Boolean ?: false)
            button.setText(if (wantCheck) {
                R.string.settings_linksConfig_actionBarToggleAllOff
            } else {
                R.string.settings_linksConfig_actionBarToggleAllOn
            })
            it.tag = wantCheck

            if (debugLogging) {
                DebugLog.logDebugFormatted(logTag, "Toggling all MIME types to $wantCheck")
            }
            // Every key is overwritten in the loaded map and the whole map is saved in one call.
            val toggles = MimeTypeToggles.INSTANCE.loadToggles()
            toggles.keys.forEach { typeKey ->
                toggles[typeKey] = wantCheck
            }
            MimeTypeToggles.INSTANCE.saveToggles(toggles)
        }

        // Runs here because the toggle-all button exists only once the menu is inflated, so its
        // enabled state can be set only now.
        updateRequiredPermissionWarning()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that the preference, permission and menu callbacks see a null binding and
        // return early.
        binding = null
        adapter = null
    }

    /**
     * Reacts to any key, not only toggle keys. It runs only between onStart and onStop, while the
     * listener is registered.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (binding == null) {
            return
        }
        if (debugLogging) {
            DebugLog.logDebugFormatted(logTag, "onSharedPreferenceChanged: key=%s", key)
        }
        this.pendingRefresh = true

        // The rescan is queued and the warning and adapter are refreshed from App.coroMain. If the
        // view is destroyed before this block runs, updateRequiredPermissionWarning does nothing
        // because it reads binding again.
        App.coroMain.launch {
            scanWithMimeTypeCollector()
            updateRequiredPermissionWarning()
        }
    }

    /**
     * Each call queues a full MediaStore query. Several quick toggle changes queue one query each.
     */
    private fun scanWithMimeTypeCollector() {
        AppExecutors.runOnSingleThread {
            if (debugLogging) {
                DebugLog.logDebugFormatted(logTag, "Starting MediaStore scan with MimeTypeCollector")
            }
            MediaStoreUtils.queryMediaStore(MimeTypeCollector())
            if (debugLogging) {
                DebugLog.logDebugFormatted(logTag, "Finished MediaStore scan with MimeTypeCollector")
            }
        }
    }

    private fun scanWithLinkCreator() {
        AppExecutors.runOnSingleThread {
            if (debugLogging) {
                DebugLog.logDebugFormatted(logTag, "Starting MediaStore scan with LinkCreator")
            }
            MediaStoreUtils.queryMediaStore(MediaLinkCreator())
            if (debugLogging) {
                DebugLog.logDebugFormatted(logTag, "Finished MediaStore scan with LinkCreator")
            }
        }
    }

    override fun onRequestPermissionsResult(reqCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (debugLogging) {
            DebugLog.logDebugFormatted(logTag, "onRequestPermissionsResult: reqCode=%d, %s", reqCode,
                    PermissionUtils.describePermissionGrants(permissions, grantResults))
        }

        when (reqCode) {
            // 102 is the request code passed to requestStorageAccess in
            // updateRequiredPermissionWarning; other codes are ignored.
            102 -> {
                reloadIfPermitted()
            }
        }
    }

    private fun updateRequiredPermissionWarning() {
        // Called from lifecycle, menu, coroutine and permission paths. The let makes it a no-op
        // once the view is gone.
        binding?.let { ui ->
            try {
                val granted = PermissionUtils.hasReadOrManageStorageAccess(App.context)

                ui.filesPermWarning.visibility = if (granted) View.GONE else View.VISIBLE
                ui.filesPermWarning.setOnClickListener {
                    if (debugLogging) {
                        DebugLog.logDebugFormatted(logTag, "Running READ_EXTERNAL_STORAGE based on user input")
                    }
                    // The result of this request also reaches onRequestPermissionsResult with code
                    // 102, which likewise calls reloadIfPermitted.
                    PermissionUtils.requestStorageAccess(this, false, 102) {
                        reloadIfPermitted()
                    }
                }
                // The warning is tappable only while access is missing. The toggle-all button
                // lives in the action bar, so it is found through rootView, and it is still null
                // if the menu has not been created yet.
                ui.filesPermWarning.isClickable = !granted

                // Enable the toggle all button once permission is granted (no point otherwise)
                ui.root.rootView
                    .findViewById<Button>(R.id.settings_actionBarToggleAll)
                        ?.isEnabled = granted

                // Forward the current toggles data to the list adapter
                this.adapter?.setToggleData(MimeTypeToggles.INSTANCE.loadToggles())
            } catch (e: Throwable) {
                // Any failure in the permission check, view updates or toggle load is logged here
                // and does not propagate to the caller.
                DebugLog.logStackTrace(logTag, e)
            }
        }
    }

    /**
     * Without storage access nothing is rescanned, and the warning stays visible.
     */
    private fun reloadIfPermitted() {
        if (PermissionUtils.hasReadOrManageStorageAccess(App.context)) {
            updateRequiredPermissionWarning()
            scanWithMimeTypeCollector()
            scanWithLinkCreator()
        }
    }

    /**
     * An adapter implementation for a [RecyclerView] that fills itself with toggle switches
     * that are linked to individual MIME types, with dividers between MIME type groups.
     */
    private inner class MimeTypesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * An entry in rowTypes equal to this value marks a divider row. Every other entry is an
         * index into items.
         */
        private val headerMarker = -1

        /**
         * One listener is created per bind and captures the MIME key of its row.
         */
        private inner class TypeCheckedListener(private val typeKey: String)
            : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (debugLogging) {
                    DebugLog.logDebugFormatted(logTag,
                        "Setting type=$typeKey to ${isChecked.toString().uppercase(Locale.US)}")
                }
                // Sets the flag directly so that a refresh happens on stop even if setToggle fires
                // no preference callback.
                this@DeviceFilesLinksConfigFragment.pendingRefresh = true
                MimeTypeToggles.INSTANCE.setToggle(typeKey, isChecked)

                // Rescan the MediaStore with the MIME type collector
                scanWithMimeTypeCollector()
            }
        }

        /**
         * Sorted copy of the toggles map that rows display. The unsorted map is kept in toggles
         * for looking up each entry's group state.
         */
        private var items = mutableListOf<Pair<String, Boolean>>()
        private var toggles: Map<String, Boolean> = HashMap()
        /**
         * Maps each row position to a divider marker or an item index, so it is longer than items
         * by the number of dividers.
         */
        private val rowTypes = mutableListOf<Int>()

        /**
         * The view type is the layout id itself, which onCreateViewHolder inflates directly.
         */
        override fun getItemViewType(position: Int) =
            if (rowTypes[position] == headerMarker) {
                R.layout.hr
            } else {
                R.layout.settings_item_view_inflatable
            }

        @SuppressLint("NotifyDataSetChanged")
        fun setToggleData(toggles: Map<String, Boolean>) {
            this.items = toggles.map { Pair(it.key, it.value) }
                .toMutableList()
                .sortedWith { a, b -> compareMimeEntries(a, b) }
                .toMutableList()

            this.toggles = toggles

            rowTypes.clear()

            // Generate display layout data from the toggles map
            var startsWith = MimeTypeToggles.MIME_TYPES[0]
            // Example: with items A1, A2 in group A and B1 in group B, and MIME_TYPES[0] = A,
            // rowTypes becomes [0, 1, -1, 2]. If the first item is not in group MIME_TYPES[0], the
            // list starts with a divider.
            for (i in items.indices) {
                val item = items[i]
                val currentWith = MimeTypeToggles.normalizeMimeType(item.first)
                if (currentWith == startsWith) {
                    rowTypes.add(i)
                } else {
                    rowTypes.add(headerMarker)
                    rowTypes.add(i)

                    startsWith = currentWith
                }
            }

            // The refresh is posted through App.coroMain rather than run inline.
            App.coroMain.launch {
                notifyDataSetChanged()
            }
        }

        /**
         * Groups are ordered by their index in MIME_TYPES; a group not in that list has index -1
         * and sorts before all listed groups. Within group G, the entry equal to G comes first and
         * the rest follow in String.compareTo order.
         */
        private fun compareMimeEntries(a: Pair<String, Boolean>, b: Pair<String, Boolean>): Int {
            val mimeA = a.first
            val mimeB = b.first

            val typeA = MimeTypeToggles.normalizeMimeType(mimeA)
            val typeB = MimeTypeToggles.normalizeMimeType(mimeB)

            if (typeA != typeB) {
                // Compare the type indexes based on their predetermined orders
                return MimeTypeToggles.MIME_TYPES.indexOf(typeA)
                        .compareTo(MimeTypeToggles.MIME_TYPES.indexOf(typeB))
            }

            return if (mimeA == mimeB) {
                0
            } else if (mimeA == typeA && mimeB != typeA) {
                // The entry that equals its own normalized type comes first
                -1
            } else if (mimeA != typeA && mimeB == typeA) {
                // Same thing as above, but vice versa
                1
            } else {
                // Sort by full MIME string
                mimeA.compareTo(mimeB)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(context)

            val result: RecyclerView.ViewHolder = if (viewType == R.layout.hr) {
                DividerViewHolder(layoutInflater.inflate(viewType, parent, false))
            } else {
                val outerBinding = SettingsItemViewBinding.inflate(layoutInflater, parent, false)
                ToggleViewHolder(outerBinding).also {
                    it.binding.root.setHasSwitch(true)
                    TypefaceUtils.applyTypeface(it.binding.root, AppResources.lightFont)
                }
            }
            return result
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Divider rows have nothing to bind.
            val actualIndex = rowTypes[position]

            if (actualIndex == headerMarker) {
                return
            }
            val entry = items[actualIndex]
            val mimeKey = entry.first
            val isChecked = entry.second
            val normalMime = MimeTypeToggles.normalizeMimeType(mimeKey)

            // Determine if we have permission to even enable the toggle
            var enabled = PermissionUtils.hasReadOrManageStorageAccess(App.context)

            val title: String?
            val details: String?
            val marginEndPx: Int

            // The five group keys get a label, no details and no indent. Any other key shows its
            // raw MIME string as details and is indented by 12dp. It is enabled only when its
            // group's toggle is on, and a group missing from toggles counts as off.
            when (mimeKey) {
                "image/*" -> {
                    title = getString(R.string.settings_linksConfigFiles_imagesLabel)
                    details = null
                    marginEndPx = 0
                }
                "audio/*" -> {
                    title = getString(R.string.settings_linksConfigFiles_musicLabel)
                    details = null
                    marginEndPx = 0
                }
                "video/*" -> {
                    title = getString(R.string.settings_linksConfigFiles_videosLabel)
                    details = null
                    marginEndPx = 0
                }
                "resource/folder" -> {
                    title = getString(R.string.settings_linksConfigFiles_foldersLabel)
                    details = null
                    marginEndPx = 0
                }
                "*/*" -> {
                    title = getString(R.string.settings_linksConfigFiles_othersLabel)
                    details = null
                    marginEndPx = 0
                }
                else -> {
                    title = null
                    details = mimeKey
                    enabled = enabled && (toggles[normalMime] ?: false)
                    marginEndPx = SystemUtils.dpToPx(12f).roundToInt()
                }
            }
            // Non-divider positions were inflated as ToggleViewHolder in onCreateViewHolder, so
            // the cast matches the row.
            val toggleHolder = holder as ToggleViewHolder
            toggleHolder.binding.root.let { row ->
                row.setLabel(title)
                row.setDetails(details)
                // The listener is replaced on every bind, so a recycled row never writes to the
                // MIME key of its previous position.
                ViewUtils.setSwitchChecked(row, TypeCheckedListener(mimeKey), isChecked)
                row.isEnabled = enabled
                // Every row in a group shares a colour, and the colour alternates by group index:
                // 0 gives even, 1 gives odd. A group missing from MIME_TYPES gives -1 % 2 = -1,
                // which takes the odd colour.
                val rowColor = when (MimeTypeToggles.MIME_TYPES.indexOf(normalMime) % 2) {
                    0 -> R.color.settings_itemBg_evenRow
                    else -> R.color.settings_itemBg_oddRow
                }
                row.setBackgroundResource(rowColor)

                // Add a right margin to the inner view so that it looks indented
                ViewUtils.setMarginEnd(row.content, marginEndPx)
            }
        }

        /**
         * Counts divider rows as well as toggle rows.
         */
        override fun getItemCount() = rowTypes.size
    }

    /**
     * Keeps the inflated row binding so onBindViewHolder can reach the settings row view.
     */
    private class ToggleViewHolder(val binding: SettingsItemViewBinding)
                : RecyclerView.ViewHolder(binding.root)

    private class DividerViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
