/*
 * Builds and shows a bottom sheet for choosing between the cloud link and a PC device, then
 * returns a SheetHandle that callers use to redraw the device list and its debug details while the
 * sheet stays open. showSheet inflates the layout and wires the cloud row, close button and guide
 * link, then creates the handle, renders it, shows the dialog and expands it. Inside the handle,
 * render rebuilds one row per device and records each row with its device in devicePairs.
 * refreshDebug walks those same pairs to update debug text in place. renderState remembers whether
 * the list last showed devices or the empty placeholder, and EmptySearchPolicy reads it on the
 * next render.
 */
package com.galnetra.work.home.dialog

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import unnamed.AccioDPLToast
import unnamed.AccioWorkDebugConnectionSnapshot
import unnamed.DebugStatusFormatter
import unnamed.DeviceActionPolicy
import unnamed.EmptySearchPolicy
import unnamed.FontManager
import unnamed.RegionValidator
import unnamed.WorkEnvironmentDebugStatus

object WorkEnvironmentSheet {
    /**
     * Holds the open dialog and the selection passed to showSheet, so later render and
     * refreshDebug calls draw against the same views and the same selected link type and device
     * id.
     */
    class SheetHandle(
        private val dialog: BottomSheetDialog,
        private val context: android.content.Context,
        private val content: View,
        private val deviceSection: LinearLayout,
        private val selectedLinkType: RcLinkType,
        private val selectedPcDeviceId: Long?,
        private val onPcDeviceSelected: (RcPcDevice) -> Unit
    ) {
        /**
         * Records what the last render drew; it starts as None and render sets it only after the
         * rows or the empty placeholder are in place.
         */
        private var renderState = WorkEnvironmentDeviceRenderState.None
        /**
         * Each inflated row paired with its device, in list order; render clears and refills it,
         * and refreshDebug reads it, so it is empty until the first render.
         */
        private val devicePairs = mutableListOf<Pair<View, RcPcDevice>>()

        /** Refreshes debug info, then rebuilds the device rows unless the policy says to keep the current state */
        fun render(pcDevices: List<RcPcDevice>, debugSnapshot: AccioWorkDebugConnectionSnapshot?) {
            refreshDebug(debugSnapshot)
            // Debug fields are already refreshed above, so when the policy returns true the rows
            // on screen stay as they are and only their debug text changes.
            if (EmptySearchPolicy.shouldShowSearchingEmpty(renderState, pcDevices.isNotEmpty())) return
            deviceSection.removeAllViews()
            devicePairs.clear()
            val inflater = LayoutInflater.from(context)

            pcDevices.forEach { device ->
                val row = inflater.inflate(R.layout.item_work_environment_device, deviceSection, false)
                row.findViewById<TextView>(R.id.work_environment_device_name).apply {
                    typeface = FontManager.getMediumTypeface()
                    // A null or blank device name falls back to the generic desktop label, so
                    // every row shows some title.
                    text = device.deviceName.isNullOrBlank().let { empty ->
                        if (empty) context.getString(R.string.work_cd_desktop) else device.deviceName
                    }
                }
                row.findViewById<TextView>(R.id.work_environment_device_status).apply {
                    text = buildDeviceSubtitle(this@SheetHandle.context, device)
                }
                bindDeviceDebug(row, device, debugSnapshot)
                devicePairs += row to device
                // The action depends only on the online and paired flags, and it decides both
                // which control the row shows and what a tap does.
                val action = DeviceActionPolicy.deviceAction(device.online, device.paired)
                val radio = row.findViewById<ImageView>(R.id.work_environment_device_radio)
                val connect = row.findViewById<TextView>(R.id.work_environment_device_connect)
                // The radio and the connect button are exclusive: a Connect action shows only the
                // button, and every other action shows only the radio.
                radio.visibility = if (action == WorkEnvironmentDeviceAction.Connect) View.GONE else View.VISIBLE
                connect.visibility = if (action == WorkEnvironmentDeviceAction.Connect) View.VISIBLE else View.GONE
                // A row is checked only when the PC link is selected, the ids match, and the
                // device is online and paired; with selectedPcDeviceId = 7 and device 7 offline,
                // the radio stays unchecked.
                val isSelected = selectedLinkType == RcLinkType.PC &&
                    selectedPcDeviceId == device.deviceId &&
                    device.online && device.paired
                setRadioChecked(radio, isSelected)
                // The row and its connect button share this listener, so both taps go through the
                // same runtime gate and action handling.
                val onDeviceClick = View.OnClickListener {
                    val canProceed = AccioWorkRuntime.shouldConnectDevice(
                        device,
                        "environment_sheet",
                        true,
                        true
                    )
                    // When the runtime check returns false the tap is ignored, and
                    // onPcDeviceSelected is not called.
                    if (!canProceed) return@OnClickListener
                    // A DisabledRadio tap only shows the offline toast; no selection callback
                    // fires and the sheet stays open.
                    if (action == WorkEnvironmentDeviceAction.DisabledRadio) {
                        AccioDPLToast.showText(context, context.getString(R.string.work_env_device_offline_toast))
                        return@OnClickListener
                    }
                    onPcDeviceSelected(device)
                    // Whether the sheet closes after a selection is decided by the action itself
                    // and not by this listener.
                    if (action.dismissEnvironmentSheetAfterClick) dialog.dismiss()
                }
                row.setOnClickListener(onDeviceClick)
                connect.setOnClickListener(onDeviceClick)
                deviceSection.addView(row)
            }

            // An empty list gets a single placeholder row, and renderState becomes SearchingEmpty
            // for the next policy check.
            if (pcDevices.isEmpty()) {
                deviceSection.addView(inflater.inflate(R.layout.item_work_environment_empty, deviceSection, false))
            }
            // Setting the state last means it always describes what is currently inside
            // deviceSection.
            renderState = if (pcDevices.isEmpty()) {
                WorkEnvironmentDeviceRenderState.SearchingEmpty
            } else {
                WorkEnvironmentDeviceRenderState.Devices
            }
        }

        fun dismissSheet() = dialog.dismiss()

        fun isSheetShowing(): Boolean = dialog.isShowing

        fun setDismissCallback(callback: () -> Unit) {
            // A dialog keeps only one dismiss listener, so each call replaces the callback
            // registered before it.
            dialog.setOnDismissListener { callback() }
        }

        /** Update debug fields on existing views without destroying the list */
        fun refreshDebug(snapshot: AccioWorkDebugConnectionSnapshot?) {
            // Updates existing views in place, so selection and click wiring survive a snapshot
            // change; rows come only from the last full render.
            bindCloudDebug(snapshot)
            devicePairs.forEach { (row, device) ->
                bindDeviceDebug(row, device, snapshot)
            }
        }

        private fun bindCloudDebug(snapshot: AccioWorkDebugConnectionSnapshot?) {
            val container = content.findViewById<View>(R.id.work_environment_cloud_debug_container)
            // The cloud debug section is always hidden.
            container.visibility = View.GONE
            if (container.visibility != View.VISIBLE) return
            if (snapshot == null) return

            val statusView = content.findViewById<TextView>(R.id.work_environment_cloud_debug_sandbox_status)
            applyStatus(statusView, DebugStatusFormatter.cloudSandboxStatus(snapshot.vpsSandboxStatus))

            val cloudWsView = content.findViewById<TextView>(R.id.work_environment_cloud_debug_ws_status)
            applyStatus(cloudWsView, DebugStatusFormatter.wsStatus(snapshot.vpsWebSocketState))

            content.findViewById<TextView>(R.id.work_environment_cloud_debug_vps_version).text =
                snapshot.vpsVersion ?: "\u2014"

            val imageIdValue = snapshot.vpsImageId
            content.findViewById<TextView>(R.id.work_environment_cloud_debug_image_id).text =
                imageIdValue ?: "\u2014"

            val imageCopyBtn = content.findViewById<View>(R.id.work_environment_cloud_debug_image_copy)
            imageCopyBtn.visibility = if (imageIdValue.isNullOrBlank()) View.GONE else View.VISIBLE
            imageCopyBtn.setOnClickListener {
                val v = imageIdValue
                if (v != null) copyToClipboard("VPS Image ID", v)
            }

            content.findViewById<TextView>(R.id.work_environment_cloud_debug_space).text =
                "VPS Space: ${DebugStatusFormatter.vpsSpace(snapshot.vpsSpace, snapshot.vpsWebSocketState)}"

            val sandboxIdValue = snapshot.vpsSandboxId
            content.findViewById<TextView>(R.id.work_environment_cloud_debug_sandbox_id).text =
                sandboxIdValue ?: "\u2014"

            val copyBtn = content.findViewById<View>(R.id.work_environment_cloud_debug_copy)
            copyBtn.visibility = if (sandboxIdValue.isNullOrBlank()) View.GONE else View.VISIBLE
            copyBtn.setOnClickListener {
                val idVal = sandboxIdValue
                if (idVal != null) copyToClipboard("Sandbox ID", idVal)
            }
        }

        /**
         * Hides the row's debug block unless DebugStatusFormatter allows it for this device's
         * online state and snapshot presence. When shown, it fills in status, space and id from
         * the snapshot.
         */
        private fun bindDeviceDebug(row: View, device: RcPcDevice, snapshot: AccioWorkDebugConnectionSnapshot?) {
            val container = row.findViewById<View>(R.id.work_environment_device_debug_container)
            val show = DebugStatusFormatter.shouldShowDebug(
                false,
                device.online,
                snapshot != null
            )
            container.visibility = if (show) View.VISIBLE else View.GONE
            if (container.visibility != View.VISIBLE) return
            // A null snapshot leaves the visible container with whatever text it last held.
            if (snapshot == null) return

            val wsView = row.findViewById<TextView>(R.id.work_environment_device_debug_ws_status)
            applyStatus(wsView, DebugStatusFormatter.pcStatus(device.deviceId, snapshot))

            row.findViewById<TextView>(R.id.work_environment_device_debug_space).text =
                "PC Space: ${DebugStatusFormatter.pcSpace(device.deviceId, snapshot)}"

            // The id string is computed once and captured by the copy listener, so the listener
            // copies exactly the text the row displays.
            val deviceIdValue = device.deviceId.toString()
            row.findViewById<TextView>(R.id.work_environment_device_debug_device_id).text =
                deviceIdValue

            val copyBtn = row.findViewById<View>(R.id.work_environment_device_debug_copy)
            // Each refresh sets a new listener and replaces the previous one, so only one copy
            // action is ever attached.
            copyBtn.setOnClickListener {
                copyToClipboard("PC Device ID", deviceIdValue)
            }
        }

        private fun copyToClipboard(label: String, value: String) {
            // The system service is cast directly to ClipboardManager; the success toast appears
            // after the clip is set.
            val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                as android.content.ClipboardManager
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, value))
            AccioDPLToast.showSuccess(context, context.getString(R.string.work_copied_to_clipboard))
        }

        private fun applyStatus(view: TextView, status: WorkEnvironmentDebugStatus) {
            view.text = status.text
            // The when has no else branch, so a new tone value fails to compile until a color is
            // added here.
            val colorRes = when (status.tone) {
                WorkEnvironmentDebugTone.SUCCESS -> R.color.work_success
                WorkEnvironmentDebugTone.WARNING -> R.color.work_warning
                WorkEnvironmentDebugTone.ERROR -> R.color.work_error
                WorkEnvironmentDebugTone.MUTED -> R.color.work_on_muted
            }
            view.setTextColor(ContextCompat.getColor(context, colorRes))
        }
    }

    /**
     * Forwards to RegionValidator with the caller's own region first and the device region second,
     * the reverse of this method's parameter order.
     */
    fun isSameRegion(deviceRegion: String?, selfRegion: String): Boolean =
        RegionValidator.isSameRegion(selfRegion, deviceRegion)

    /**
     * 展示链路选择 Sheet，返回 [SheetHandle] 以便后续增量更新。
     */
    fun showSheet(
        fragment: Fragment,
        selectedLinkType: RcLinkType,
        pcDevices: List<RcPcDevice>,
        selectedPcDeviceId: Long?,
        debugSnapshot: AccioWorkDebugConnectionSnapshot?,
        onCloudSelected: () -> Unit,
        onPcDeviceSelected: (RcPcDevice) -> Unit,
        onConnectionGuideClick: () -> Unit
    ): SheetHandle {
        val context = fragment.requireContext()
        val dialog = BottomSheetDialog(context, R.style.BottomSheetDialogTheme)
        // Inflated with a null parent because the dialog attaches the view in setContentView
        // below.
        val content = LayoutInflater.from(context).inflate(R.layout.dialog_work_environment_sheet, null)
        val section = content.findViewById<LinearLayout>(R.id.work_environment_device_section)

        applyMediumTypeface(
            content.findViewById<TextView>(R.id.work_environment_title),
            content.findViewById<TextView>(R.id.work_environment_cloud_title),
            content.findViewById<TextView>(R.id.work_environment_local_title)
        )
        content.findViewById<View>(R.id.work_environment_close).setOnClickListener { dialog.dismiss() }
        // Choosing cloud calls the callback first and then closes the sheet.
        content.findViewById<View>(R.id.work_environment_cloud_row).setOnClickListener {
            onCloudSelected()
            dialog.dismiss()
        }
        // The cloud radio is set once here; later renders only update the PC rows, so this radio
        // keeps its initial state.
        setRadioChecked(
            content.findViewById(R.id.work_environment_cloud_radio),
            selectedLinkType == RcLinkType.VPS
        )

        val localDescription = content.findViewById<TextView>(R.id.work_environment_local_desc)
        localDescription.text = buildLocalDescription(context, onConnectionGuideClick)
        // Without LinkMovementMethod the ClickableSpan in the description would not receive taps;
        // the transparent highlight avoids a colored flash when it is pressed.
        localDescription.movementMethod = LinkMovementMethod.getInstance()
        localDescription.highlightColor = android.graphics.Color.TRANSPARENT

        dialog.setContentView(content)
        // The handle is created and rendered before show, so the first frame already contains the
        // device rows.
        val handle = SheetHandle(dialog, context, content, section, selectedLinkType, selectedPcDeviceId, onPcDeviceSelected)
        handle.render(pcDevices, debugSnapshot)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.show()
        // Expansion runs after show; if the bottom sheet view cannot be found, expandBottomSheet
        // returns and the dialog keeps its default size.
        expandBottomSheet(dialog)
        return handle
    }

    private fun buildDeviceSubtitle(context: android.content.Context, device: RcPcDevice): SpannableString {
        // A null or blank OS falls back to the desktop label, just like a blank device name.
        val os = device.os.orEmpty().ifBlank { context.getString(R.string.work_cd_desktop) }
        val onlineStatus = context.getString(
            if (device.online) R.string.work_device_online else R.string.work_device_offline
        )
        // Paired status appears only for online devices; offline devices get two parts instead of
        // three.
        val pairedStatus = if (device.online) {
            context.getString(
                if (device.paired) R.string.work_device_paired_status else R.string.work_device_unpaired_status
            )
        } else {
            ""
        }
        val text = if (pairedStatus.isNotBlank()) {
            "$os · $onlineStatus · $pairedStatus"
        } else {
            "$os · $onlineStatus"
        }
        // Only the online/offline word is colored. If that word were "Online" and the OS "macOS",
        // the text is "macOS · Online", so start = 5 + 3 = 8 and the span covers 8 until 14.
        return SpannableString(text).also { spannable ->
            val start = text.indexOf(onlineStatus).coerceAtLeast(0)
            spannable.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        if (device.online) R.color.work_success else R.color.work_error
                    )
                ),
                start,
                start + onlineStatus.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    private fun setRadioChecked(view: ImageView, checked: Boolean) {
        view.setImageResource(
            if (checked) R.drawable.accio_ic_radio_checked else R.drawable.accio_ic_radio_unchecked
        )
        // The radio carries no content description; the row's text is what describes the choice.
        view.contentDescription = null
    }

    private class ConnectionGuideSpan(
        private val onClick: () -> Unit,
        private val context: android.content.Context
    ) : ClickableSpan() {
        override fun onClick(widget: View) = onClick()

        /**
         * Draws the link in the onboarding link color and semibold, with no underline, over the
         * default link styling.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = ContextCompat.getColor(context, R.color.work_onboarding_download_link)
            ds.isUnderlineText = false
            ds.typeface = FontManager.getSemiBoldTypeface()
        }
    }

    private fun buildLocalDescription(
        context: android.content.Context,
        onConnectionGuideClick: () -> Unit
    ): SpannableString {
        val leading = context.getString(R.string.work_env_local_desc)
        val linkText = context.getString(R.string.work_connection_guide)
        // The two spaces separate the sentence from the link text. indexOf takes the first
        // occurrence, so if the leading text contained the link text, the span would land inside
        // the sentence.
        val fullText = "$leading  $linkText"
        return SpannableString(fullText).apply {
            val start = fullText.indexOf(linkText)
            // The span is attached only when the link text is found; otherwise the description is
            // plain, unclickable text.
            if (start >= 0) {
                setSpan(
                    ConnectionGuideSpan(onConnectionGuideClick, context),
                    start,
                    start + linkText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    private fun expandBottomSheet(dialog: BottomSheetDialog) {
        val screenHeight = dialog.context.resources.displayMetrics.heightPixels
        // With a 2000 px tall screen the sheet gets 1800 px of height and a peek height of 1000
        // px.
        val expandedHeight = (screenHeight * 0.9f).toInt()
        val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return
        sheet.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        val params = sheet.layoutParams
        params.height = expandedHeight
        sheet.layoutParams = params
        // The sheet opens collapsed at half the screen height and can be dragged up to its content
        // height, limited by the 90% layout height set above.
        BottomSheetBehavior.from(sheet).apply {
            peekHeight = screenHeight / 2
            skipCollapsed = false
            isFitToContents = true
            state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun applyMediumTypeface(vararg views: TextView) {
        // Applies the same medium font to each title view passed in, in order.
        views.forEach { it.typeface = FontManager.getMediumTypeface() }
    }
}
