/*
 * Lists the user's desktop devices and lets them pair with, switch to, or unpair one. onCreate
 * sets up the views and builds the adapter with the current device id and three click callbacks,
 * then calls loadDevices. Each callback sends a tracking event before it acts. Loading and
 * unpairing run as coroutines on a main-thread scope owned by the activity, so views are updated
 * right after each suspend call returns, and onDestroy cancels that scope. Pairing and switching
 * hand off to the view model and close the screen at once, while unpairing asks for confirmation
 * first and reloads the list when it succeeds.
 */
package com.galnetra.work.home.device

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.alibaba.intl.android.material.bar.ImmersionBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.AccioDPLToast
import unnamed.DeviceListAdapter
import unnamed.ThemeUtils
import unnamed.UtTrackManager

class DeviceManagerActivity : AppCompatActivity() {
    private lateinit var rv: RecyclerView
    private lateinit var adapter: DeviceListAdapter
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView
    /**
     * Main.immediate lets the coroutines touch views directly after suspension; the scope is
     * cancelled in onDestroy so a pending load or unpair does not update views of a destroyed
     * activity.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main.immediate)
    /**
     * ViewModelProvider returns the same view model across configuration changes, and lazy defers
     * the lookup until onCreate first needs it.
     */
    private val viewModel: DeviceManagerViewModel by lazy { ViewModelProvider(this).get(DeviceManagerViewModel::class.java) }
    /**
     * Keeps the list exposure event to one report per activity instance, even though loadDevices
     * runs again after every successful unpair.
     */
    private var deviceListExpTracked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_manager)
        RemoteEventReporter.trackPageView("accio_work_device")
        setupSystemBars()

        // setupSystemBars turns fitsSystemWindows off, so the root is padded by the system bar
        // insets to keep content out from under the status and navigation bars; the insets are
        // returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.device_manager_root)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        rv = findViewById(R.id.rv_pairs)
        progress = findViewById(R.id.progress)
        tvEmpty = findViewById(R.id.tv_empty)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // Read once at creation, so the adapter and the switch tracking keep this value even if
        // the current device changes while the screen is open.
        val currentDeviceId = viewModel.currentDeviceId()

        adapter = DeviceListAdapter(
            currentDeviceId = currentDeviceId,
            onPairClick = { device ->
                UtTrackManager.trackClick(":::accio_remote.device_item_clk", mapOf(
                    "deviceId" to device.deviceId.toString(),
                    "deviceName" to device.deviceName,
                    "status" to if (device.online) "online" else "offline"
                ))
                pairDevice(device)
            },
            onUnpairClick = { device ->
                UtTrackManager.trackClick(":::accio_remote.device_delete_clk", mapOf(
                    "deviceId" to device.deviceId.toString(),
                    "deviceName" to device.deviceName
                ))
                confirmUnpair(device)
            },
            onSwitchClick = { device ->
                UtTrackManager.trackClick(":::accio_remote.device_switch_clk", mapOf(
                    "deviceId" to device.deviceId.toString(),
                    "deviceName" to device.deviceName,
                    "fromDeviceId" to (currentDeviceId?.toString() ?: "")
                ))
                switchDevice(device)
            }
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        loadDevices()
    }

    override fun onDestroy() {
        RemoteEventReporter.resetTrackerState()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The spinner is the only visible view while fetching; afterwards exactly one of the empty
     * text, the list, or an error message in the empty text is shown.
     */
    private fun loadDevices() {
        progress.isVisible = true
        tvEmpty.isVisible = false
        rv.isVisible = false
        scope.launch {
            val result = viewModel.fetchDevices()
            progress.isVisible = false
            result.onSuccess { items ->
                if (items.isEmpty()) {
                    tvEmpty.isVisible = true
                    rv.isVisible = false
                } else {
                    tvEmpty.isVisible = false
                    rv.isVisible = true
                    adapter.submitList(items)
                    // 列表曝光（只上报一次）
                    if (!deviceListExpTracked) {
                        deviceListExpTracked = true
                        val onlineCount = items.count { it.online }
                        UtTrackManager.trackExposure(":::accio_remote.device_list_exp", mapOf(
                            "deviceCount" to items.size.toString(),
                            "onlineCount" to onlineCount.toString()
                        ))
                    }
                }
            }.onFailure { error ->
                tvEmpty.isVisible = true
                // On failure the empty-state text view doubles as the error display, and the list
                // stays hidden.
                tvEmpty.text = viewModel.describeError(error)
            }
        }
    }

    /**
     * The connection is started without waiting for its outcome, so this screen never shows
     * whether pairing worked.
     */
    private fun pairDevice(device: RcPcDevice) {
        viewModel.pairDevice(device)
        finish()
    }

    // 切换设备
    private fun switchDevice(device: RcPcDevice) {
        viewModel.switchDevice(device)
        finish()
    }

    private fun confirmUnpair(device: RcPcDevice) {
        // Falls back to the generic desktop label when the name is null or blank, so the dialog
        // message always names something.
        val name = device.deviceName.orEmpty().ifBlank { getString(R.string.work_cd_desktop) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.work_paired_device_delete_title))
            .setMessage(getString(R.string.work_paired_device_delete_message, name))
            .setPositiveButton(getString(R.string.work_paired_device_delete_confirm)) { _, _ ->
                unpairDevice(device)
            }
            .setNegativeButton(getString(R.string.work_paired_device_cancel), null)
            .show()
    }

    /**
     * Success reloads the whole list from the gateway instead of removing the row locally; the
     * Boolean result is not used here. On failure the list is left as it was and a toast shows the
     * described error.
     */
    private fun unpairDevice(device: RcPcDevice) {
        scope.launch {
            val result = viewModel.unpairDevice(device)
            result.onSuccess {
                // 解绑成功
                UtTrackManager.trackClick(":::accio_remote.device_delete_succ", mapOf("deviceId" to device.deviceId.toString()))
                loadDevices()
            }.onFailure {
                // 解绑失败
                UtTrackManager.trackClick(":::accio_remote.device_delete_fail", mapOf(
                    "deviceId" to device.deviceId.toString(),
                    "reason" to (it.message ?: "unknown")
                ))
                AccioDPLToast.showText(
                    this@DeviceManagerActivity,
                    viewModel.describeError(it)
                )
            }
        }
    }

    /**
     * Both bars use the surface colour, with dark icons only in light mode so they stay readable
     * against it.
     */
    private fun setupSystemBars() {
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarColor(R.color.accio_surface_1)
            .statusBarDarkFont(!ThemeUtils.isDarkMode())
            .navigationBarColor(R.color.accio_surface_1)
            .navigationBarDarkIcon(!ThemeUtils.isDarkMode())
            .init()
    }
}
