/*
 * Holds the app-update settings: a master switch, per-channel target versions and dialog texts,
 * default dialog texts, display frequency limits and a policy for channels missing from the map.
 * Every class is a mutable Serializable bean with default values. The nested classes are
 * Serializable too, so the whole tree can be serialized together.
 */
package com.galnetra.android.home.settings.appupdate.sdk.orange

import java.io.Serializable

/**
 * 应用更新的 Orange 配置模型。
 */
class CnAppUpdateConfig : Serializable {

    /**
     * 当前渠道没有配置时采用的策略，取值为 [POLICY_USE_DEFAULT] 或 [POLICY_IGNORE]。
     */
    var unknownChannelPolicy: String = POLICY_IGNORE

    /**
     * 弹窗展示频控参数。
     */
    var frequency: Frequency? = null

    /**
     * 渠道到渠道配置的映射表。
     */
    var channels: Map<String, ChannelConfig>? = null

    /**
     * 普通更新弹窗的默认文案。
     */
    var defaultDialog: DialogText? = null

    /**
     * 强制更新弹窗的默认文案。
     */
    var defaultForceDialog: DialogText? = null

    /**
     * 配置版本号。
     */
    var configVersion: Int = 0

    /**
     * 总开关。
     */
    var enable: Boolean = false

    /**
     * Entry stored per channel key in channels; enable defaults to true, unlike the master switch,
     * and both version codes default to 0.
     */
    class ChannelConfig : Serializable {
        /**
         * 当前渠道是否启用，默认 true。
         */
        var enable: Boolean = true

        /**
         * 该渠道的最新版本号。
         */
        var latestVersionCode: Int = 0

        /**
         * 最新版本名称。
         */
        var latestVersionName: String? = null

        /**
         * 最低支持的版本号。
         */
        var minSupportedVersionCode: Int = 0

        /**
         * 备注。
         */
        var remark: String? = null

        /**
         * 普通更新弹窗的文案。
         */
        var dialog: DialogText? = null

        /**
         * 强制更新弹窗的文案。
         */
        var forceDialog: DialogText? = null
    }

    /**
     * Defaults: once per version, at least 24 hours between dialogs, and at most one per day.
     */
    class Frequency : Serializable {
        /**
         * 同一版本是否只弹一次。
         */
        var oncePerVersion: Boolean = true

        /**
         * 两次弹窗之间的最小间隔小时数。
         */
        var minIntervalHours: Int = 24

        /**
         * 每天最多展示次数。
         */
        var maxShowPerDay: Int = 1
    }

    /**
     * Every text is nullable with no default, for both normal and force dialogs.
     */
    class DialogText : Serializable {
        /**
         * 弹窗标题。
         */
        var title: String? = null

        /**
         * 弹窗正文。
         */
        var content: String? = null

        /**
         * 取消按钮文案。
         */
        var cancelText: String? = null

        /**
         * 确认按钮文案。
         */
        var confirmText: String? = null
    }

    /**
     * Allowed values for unknownChannelPolicy, which starts as POLICY_IGNORE.
     */
    companion object {
        /** 忽略未知渠道 */
        const val POLICY_IGNORE = "ignore"

        /** 使用默认配置 */
        const val POLICY_USE_DEFAULT = "useDefault"
    }
}
