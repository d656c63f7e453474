package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice

/**
 * The current device is fixed per adapter and is not part of the diff, so marking a different
 * device as current needs a new adapter instance.
 */
class DeviceListAdapter(
    private val currentDeviceId: Long?,
    private val onPairClick: (RcPcDevice) -> Unit,
    private val onUnpairClick: (RcPcDevice) -> Unit,
    private val onSwitchClick: (RcPcDevice) -> Unit
) : ListAdapter<RcPcDevice, DeviceListAdapter.DeviceViewHolder>(deviceDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_manager, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val deviceNameText: TextView = itemView.findViewById(R.id.tv_device_name)
        private val deviceInfoText: TextView = itemView.findViewById(R.id.tv_device_info)
        private val connectedBadge: TextView = itemView.findViewById(R.id.tv_connected_badge)
        private val onlineBadge: TextView = itemView.findViewById(R.id.tv_online_badge)
        private val offlineBadge: TextView = itemView.findViewById(R.id.tv_offline_badge)
        private val pairButton: TextView = itemView.findViewById(R.id.btn_pair)
        private val switchButton: TextView = itemView.findViewById(R.id.btn_switch)
        private val deleteButton: ImageButton = itemView.findViewById(R.id.btn_delete)

        fun bind(device: RcPcDevice) {
            // Device name, falling back to a generic label when blank
            deviceNameText.text = device.deviceName.orEmpty().ifBlank {
                itemView.context.getString(R.string.work_cd_desktop)
            }

            // Device info (OS)
            deviceInfoText.text = device.os

            // With a null currentDeviceId no row counts as current, so the connected badge stays
            // hidden and every paired online device gets the switch button. A paired current
            // device that is offline shows both the connected and offline badges.
            val isCurrent = currentDeviceId != null && device.deviceId == currentDeviceId

            // Update badges based on device state
            // Connected badge: shown for the currently connected/paired device
            connectedBadge.visibility = if (device.paired && isCurrent) View.VISIBLE else View.GONE
            // Online badge: shown for online devices that are not the connected one
            onlineBadge.visibility = if (device.online && !(device.paired && isCurrent)) View.VISIBLE else View.GONE
            // Offline badge: shown for offline devices
            offlineBadge.visibility = if (!device.online) View.VISIBLE else View.GONE

            // Show delete button for paired devices
            deleteButton.visibility = if (device.paired) View.VISIBLE else View.GONE
            // Listeners are set again on every bind, even while hidden, so a recycled holder
            // always reports the device it was last bound to.
            deleteButton.setOnClickListener {
                onUnpairClick(device)
            }

            // Show pair button for online but not paired devices
            pairButton.visibility = if (device.online && !device.paired) View.VISIBLE else View.GONE
            pairButton.setOnClickListener {
                onPairClick(device)
            }

            // Show switch button for paired devices that are online and not the current device
            switchButton.visibility = if (device.paired && device.online && !isCurrent) View.VISIBLE else View.GONE
            switchButton.setOnClickListener {
                onSwitchClick(device)
            }
        }
    }

    companion object {
        private val deviceDiffCallback = object : DiffUtil.ItemCallback<RcPcDevice>() {
            // Rows are matched by deviceId alone, so a renamed device updates in place rather than
            // being removed and added again.
            override fun areItemsTheSame(oldItem: RcPcDevice, newItem: RcPcDevice): Boolean {
                return oldItem.deviceId == newItem.deviceId
            }

            // Id, name, os, online and paired are compared, so a change in any shown field
            // rebinds the row.
            override fun areContentsTheSame(oldItem: RcPcDevice, newItem: RcPcDevice): Boolean {
                return oldItem.deviceId == newItem.deviceId &&
                        oldItem.deviceName == newItem.deviceName &&
                        oldItem.os == newItem.os &&
                        oldItem.online == newItem.online &&
                        oldItem.paired == newItem.paired
            }
        }
    }
}
