package com.galnetra.work.home

import android.content.Context
import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

internal object WorkEnvironmentDisplay {
    /**
     * 当前工作环境的展示数据（link_type、标题、图标、在线状态）。
     */
    data class State(
        val linkType: RcLinkType,
        val title: String,
        val icon: Int,
        val online: Boolean,
    )

    /**
     * @param context 只用来取 strings.xml 里的文案。
     */
    fun buildState(context: Context): State {
        val rawLinkType = AccioWorkServices.sessionGateway.selectedLinkTypeState.value
        val currentDevice = AccioWorkServices.pcDeviceGateway.currentDeviceFlow().value
        val isPc = rawLinkType == RcLinkType.PC
        // 当前 PC 设备为空时，用 runtime snapshot 里的设备名兜底；
        // 别让标题回退成泛化的“桌面”。
        val cachedDeviceName = AccioWorkRuntime.statusFlow.value?.snapshotDeviceName
        /**
         * The first name that is non-blank after trimming and is not the generic desktop label
         * wins. For example, a blank device name and a snapshot name of "Office-PC" give
         * "Office-PC"; with neither, the generic desktop label is used.
         */
        val title = listOf(currentDevice?.deviceName, cachedDeviceName)
            .mapNotNull { it?.trim() }
            .firstOrNull { it.isNotEmpty() && it != context.getString(R.string.work_cd_desktop) }
            ?: context.getString(R.string.work_environment_desktop)
        /**
         * Online only for a PC link whose current device is both online and paired.
         */
        return State(
            linkType = rawLinkType,
            title = if (isPc) title else context.getString(R.string.work_sidebar_tab_cloud),
            icon = if (isPc) R.drawable.ic_work_home_computer else R.drawable.ic_work_input_cloud,
            online = isPc && currentDevice?.online == true && currentDevice.paired,
        )
    }

    /**
     * Emits Unit on any change to the three sources, so collectors re-run buildState to read
     * current values.
     */
    fun observeChanges(): Flow<Unit> = combine(
        AccioWorkServices.sessionGateway.selectedLinkTypeState,
        AccioWorkServices.pcDeviceGateway.currentDeviceFlow(),
        AccioWorkRuntime.statusFlow,
    ) { _, _, _ -> }
}
