/*
 * Manages a work-environment bottom sheet and a PC pairing picker for one fragment, bound to that
 * fragment's view lifecycle. Two collectors started in init react to the view model.
 * Region-mismatch events raise an alert only while the sheet or picker is visible, and pairing
 * states are drawn into a picker that is showing. show() opens the sheet, sends online unpaired
 * devices to the picker and all other devices straight to connectDevice, and refreshes devices
 * every second while the sheet stays open. The awaitingPairing and pcLinked flags are shared by
 * the sheet callbacks, the picker's dismiss callback and the pairing collector, and onDestroy
 * cancels polling, disconnects a pending pairing and dismisses every dialog.
 */
package com.galnetra.work.home.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.home.WorkEnvironmentViewModel
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WorkEnvironmentController(
    private val fragment: Fragment,
) : DefaultLifecycleObserver {
    /**
     * This is read once at construction, so the controller must be created while the fragment has
     * a view; the observer and both collectors follow the view lifecycle, not the fragment's.
     */
    private val viewLifecycleOwner: LifecycleOwner = fragment.viewLifecycleOwner
    private val viewModel = ViewModelProvider(fragment)[WorkEnvironmentViewModel::class.java]
    /**
     * This is non-null only for the current sheet, and its dismiss callback clears it only while
     * it is still this exact instance.
     */
    private var sheet: WorkEnvironmentSheet.SheetHandle? = null
    private var mismatchDialog: AlertDialog? = null
    private var pcPickerSheet: PcConnectionDialog? = null
    /**
     * Polling job started by show(); it is cancelled when its sheet is dismissed or on destroy.
     */
    private var showJob: Job? = null
    /**
     * True from the moment this controller starts a pairing until it is paired or fails; a picker
     * dismissal or destroy in that window disconnects the device.
     */
    private var awaitingPairing: Boolean = false
    /**
     * True when pairing began in this controller; on Paired it causes the PC link type to be
     * selected.
     */
    private var pcLinked: Boolean = false
    /**
     * Once set in onDestroy, it stops new alerts, new sheets and the refresh after a cancelled
     * pairing.
     */
    private var destroyed = false

    init {
        viewLifecycleOwner.lifecycle.addObserver(this)
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.eventFlow.collect { event ->
                if (!destroyed && event.shouldPresentAlert) {
                    val mismatch = mismatchDialog
                    // This prevents a second alert from stacking on top of one that is already
                    // visible.
                    val mismatchAlreadyShowing = mismatch != null && mismatch.isShowing

                    // The alert is only shown while the sheet or the picker is on screen.
                    val sheetShowing = isSheetShowing()
                    val pickerShowing = pcPickerSheet?.isShowing == true

                    if (!mismatchAlreadyShowing && (sheetShowing || pickerShowing)) {
                        // The dismiss listener clears the field, so the next event can open a
                        // fresh alert.
                        mismatchDialog =
                            AlertDialog.Builder(fragment.requireContext())
                                .setTitle(R.string.work_pc_region_mismatch_title)
                                .setMessage(event.message)
                                .setPositiveButton(R.string.work_ok, null)
                                .setOnDismissListener { mismatchDialog = null }
                                .show()
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.pairingStateFlow.collect { pairingState ->
                // Pairing updates are only drawn into a picker that is showing.
                val picker = pcPickerSheet
                if (picker != null && picker.isShowing) {
                    when (pairingState) {
                        AccioWorkRuntime.PairingState.Idle -> Unit

                        is AccioWorkRuntime.PairingState.NeedAuth ->
                            picker.showVerifyCode()

                        is AccioWorkRuntime.PairingState.WaitingConfirm ->
                            picker.showVerifyCode(pairingState.verifyCode)

                        AccioWorkRuntime.PairingState.Paired -> {
                            // This is captured before the flags are cleared below; when pairing
                            // began here, the environment sheet closes as well as the picker.
                            val autoClose = awaitingPairing
                            // Pairing succeeded — confirm the PC link type
                            if (pcLinked) {
                                viewModel.selectLinkType(RcLinkType.PC, bootstrapFeatures = false)
                            }
                            // Flags are cleared before picker.dismissPcConnectionSheet(), so the picker's dismiss
                            // callback finds no pending pairing and does not disconnect the
                            // freshly paired device.
                            pcLinked = false
                            awaitingPairing = false
                            picker.dismissPcConnectionSheet()
                            if (autoClose) {
                                sheet?.dismissSheet()
                            }
                        }

                        is AccioWorkRuntime.PairingState.Failed -> {
                            // Clearing the flags means closing the picker after the error does not
                            // disconnect the device.
                            pcLinked = false
                            awaitingPairing = false
                            picker.showError(pairingState.reason)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        destroyed = true

        // Cancel show() device-refresh coroutine
        showJob?.cancel()
        showJob = null

        // Disconnect the PC device if pairing is still pending
        if (awaitingPairing) {
            // The device is disconnected only while pairing is still pending; a device that is
            // paired or failed is left alone.
            viewModel.disconnectPcDevice()
        }

        // The flags are cleared before the picker is dismissed, so its dismiss callback, if it
        // fires, finds nothing pending and does not disconnect a second time.
        awaitingPairing = false
        pcLinked = false

        mismatchDialog?.dismiss()
        mismatchDialog = null
        pcPickerSheet?.dismissPcConnectionSheet()
        pcPickerSheet = null
        sheet?.dismissSheet()
        sheet = null
    }

    private fun isSheetShowing(): Boolean = sheet?.isSheetShowing() == true

    /** Whether the environment sheet is on screen. */
    internal fun isShowing(): Boolean = isSheetShowing()

    /**
     * Opens the picker for one device; choosing a device inside it marks the pairing as started
     * here and connects through connectDevice.
     */
    private fun showPcPicker(device: RcPcDevice) {
        pcPickerSheet = PcConnectionDialog.create(
            fragment = fragment,
            selectedDevice = device,
            onDeviceSelected = { selectedDevice ->
                // Mark that pairing runs through this flow.
                pcLinked = true
                awaitingPairing = true
                connectDevice(selectedDevice)
            },
        ).also { dialog ->
            dialog.setDismissCallback {
                // Dismissals of a picker that has since been replaced are ignored.
                if (pcPickerSheet !== dialog) return@setDismissCallback
                pcPickerSheet = null
                // Cancel pairing if user closes the dialog mid-flow.
                if (!awaitingPairing) return@setDismissCallback
                awaitingPairing = false
                pcLinked = false
                viewModel.disconnectPcDevice()
                if (!destroyed) {
                    // After cancelling, device data is re-fetched and the sheet, if still open, is
                    // redrawn to reflect the disconnect.
                    viewLifecycleOwner.lifecycleScope.launch {
                        val updatedDevices = viewModel.refreshDevices()
                        sheet?.render(updatedDevices, viewModel.getRuntimeState())
                    }
                }
            }
        }
    }

    /**
     * Offline devices only produce an error in the picker, and nothing appears when no picker is
     * open; paired devices select the PC link type before the connect call.
     */
    private fun connectDevice(device: RcPcDevice) {
        if (!device.online) {
            pcPickerSheet?.showError(fragment.getString(R.string.work_error_device_offline))
            return
        }
        // Already-paired devices confirm the PC link type right away.
        if (device.paired) {
            viewModel.selectLinkType(RcLinkType.PC, bootstrapFeatures = false)
        }
        viewModel.connectPcDevice(device, userInitiated = true)
    }

    fun show() {
        // No second sheet opens while one is visible, and none opens after destroy.
        if (destroyed || isSheetShowing()) return

        val controller = WorkEnvironmentSheet.showSheet(
            fragment = fragment,
            selectedLinkType = viewModel.linkTypeFlow.value,
            pcDevices = viewModel.getSortedPcDevices(),
            selectedPcDeviceId = viewModel.getSelectedDeviceId(),
            debugSnapshot = viewModel.getRuntimeState(),
            onCloudSelected = { viewModel.selectLinkType(RcLinkType.VPS) },
            onPcDeviceSelected = { device ->
                if (device.online && !device.paired) {
                    // Unpaired devices require verification; show the picker dialog.
                    pcLinked = true
                    awaitingPairing = true
                    // The picker is created before connecting, because pairing states are only
                    // drawn into a picker that is showing.
                    showPcPicker(device)
                    viewModel.connectPcDevice(device, userInitiated = true)
                } else {
                    // Offline and already-paired devices go straight to connectDevice.
                    connectDevice(device)
                }
            },
            onConnectionGuideClick = { WorkConnectionGuideBottomSheet.show(fragment) },
        )
        sheet = controller
        // The identity check keeps a stale sheet's dismissal from cancelling the polling or
        // clearing a newer sheet.
        controller.setDismissCallback {
            if (sheet === controller) {
                showJob?.cancel()
                showJob = null
                sheet = null
            }
        }

        // This holds each device's online flag from the previous round as a baseline. For example,
        // if selected device A is false here and the next refresh returns it online and paired,
        // handleDeviceUpdate(A) runs once, and the following round's baseline is true, so it does
        // not repeat. A device missing from the baseline reads null, not false, so it never
        // triggers.
        val previousOnline = viewModel.getSortedPcDevices().associate { it.deviceId to it.online }.toMutableMap()
        showJob = viewLifecycleOwner.lifecycleScope.launch {
            // Sheet visibility is re-checked after each suspension, because the sheet can close
            // during refreshDevices or the delay.
            if (!controller.isSheetShowing()) return@launch
            var refreshedDevices = viewModel.refreshDevices()
            while (controller.isSheetShowing()) {
                // Selected device that was offline and is now online and paired.
                val newlyOnline = refreshedDevices.firstOrNull { device ->
                    device.deviceId == viewModel.getSelectedDeviceId() &&
                        previousOnline[device.deviceId] == false &&
                        device.online &&
                        device.paired
                }
                if (controller.isSheetShowing()) {
                    controller.render(refreshedDevices, viewModel.getRuntimeState())
                }
                newlyOnline?.let { viewModel.handleDeviceUpdate(it) }
                previousOnline.clear()
                previousOnline += refreshedDevices.associate { it.deviceId to it.online }
                // One-second polling interval; cancelling showJob ends the loop at this suspension
                // point.
                delay(1000L)
                if (!controller.isSheetShowing()) return@launch
                refreshedDevices = viewModel.refreshDevices()
            }
        }
    }
}
