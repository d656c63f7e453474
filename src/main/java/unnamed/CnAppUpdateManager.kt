/*
 * Decides whether to show an in-app update dialog and shows it on the attached activity.
 * attachActivity keeps a weak reference to the activity and the scene, then scheduleCheck either
 * replays a cached result or posts a check to the main looper, with a 5-second delay outside the
 * "setting" scene. buildUpdateInfo runs on the network queue and filters by global config,
 * resolved channel, version codes, the force flag and the frequency limits. onUpdateFetched caches
 * non-setting results, and handleUpdateResult posts to the main thread and then to an idle handler
 * that calls showDialog. The object's fields hold state for the whole process, while frequency
 * history lives in the "cn_app_update" preference file, which recordShown updates.
 */
package unnamed

import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.support.base.activity.ParentBaseActivity
import android.app.Application
import android.content.Context
import android.nirvana.core.async.contracts.Job
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import com.galnetra.android.app.R
import com.galnetra.android.home.settings.appupdate.dialog.AppUpdateCommonDialog
import com.galnetra.android.home.settings.appupdate.sdk.orange.CnAppUpdateConfig
import com.galnetra.android.home.settings.appupdate.sdk.pojo.AppUpdateInfo
import com.alibaba.android.sourcingbase.SourcingBase
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

/**
 * 国内版应用更新管理器
 * - 检查更新（内部自动调用 build，统一入口）
 * - 频率控制（每版本一次 + 最小间隔 + 每日上限）
 * - 渠道解析（内部完成，对外透明）
 * - 弹出交付
 */
object CnAppUpdateManager {

    /**
     * openCount is compared against this for non-setting scenes only, but showDialog increments it
     * for every dialog. After any one dialog, including a setting-page dialog, later non-setting
     * scenes are blocked while this object lives.
     */
    private const val MAX_OPEN_COUNT = 1

    /** 非设置页场景延迟检查的毫秒数 */
    private const val DELAY_MILLIS = 5000L

    /**
     * Weak, so the manager does not keep the activity alive. Every delivery path re-reads it and
     * gives up when it is null or finishing.
     */
    private var activityRef: WeakReference<ParentBaseActivity>? = null
    /**
     * Overwritten by each attach and read only when the dialog is shown, so a later attach changes
     * the scene passed to the dialog and the tracker.
     */
    private var scene: String? = null
    private var openCount: Int = 0

    /** 检查完成后的缓存标记，供非设置页场景复用 */
    @Volatile
    private var updateReady: Boolean = false

    /** 检查拿到的结果，配合 updateReady 复用 */
    private var pendingUpdate: AppUpdateInfo? = null

    /**
     * 绑定 Activity 并安排检查更新
     *
     * @param activity 当前 Activity
     * @param scene    场景标记："setting" 表示设置页，null 或其他值表示普通场景
     */
    @JvmStatic
    fun attachActivity(activity: ParentBaseActivity?, scene: String?) {
        // A null activity skips both the rebind and the check, so any previously bound activity
        // stays referenced.
        if (activity == null) return
        this.activityRef = WeakReference(activity)
        this.scene = scene
        scheduleCheck(scene)
    }

    /**
     * 安排更新检查，非设置页延迟执行
     *
     * @param scene 场景标记
     */
    private fun scheduleCheck(scene: String?) {
        // Only the exact string "setting" selects the setting path; null or any other value takes
        // the delayed, frequency-limited path.
        val isSetting = "setting" == scene

        // 非设置页 + 已有缓存结果 → 直接交付，不再重新检查
        if (!isSetting && updateReady) {
            // Once a non-setting check has completed with a config present, later non-setting
            // attaches never re-check. They replay the cached value even when it is null, and a
            // null only logs "no update".
            handleUpdateResult(pendingUpdate, false)
            return
        }

        // The application context is captured now, so the delayed check does not depend on the
        // activity still being alive.
        val context = SourcingBase.getInstance().applicationContext
        // The delay is 0 ms for the setting page and 5000 ms otherwise. The check is still posted
        // in both cases, so it runs after the current main-thread work.
        Handler(Looper.getMainLooper()).postDelayed({
            checkUpdateAsync(context, isSetting)
        }, if (!isSetting) DELAY_MILLIS else 0)
    }

    /**
     * 异步检查更新并交付结果。
     *
     * @param context   Application Context
     * @param isSetting 是否为设置页场景
     */
    private fun checkUpdateAsync(context: Application, isSetting: Boolean) {
        // buildUpdateInfo runs on the network queue. Delivery does not rely on the callback
        // thread, because handleUpdateResult posts to the main looper before showing anything.
        android.nirvana.core.async.TaskFactory.forJob(Job<AppUpdateInfo?> { fetchUpdateInfo(context, isSetting) })
                .onSuccess { info -> onUpdateFetched(isSetting, info) }
                .submit(ExecutorRegistry.getNetworkQueue())
    }

    /**
     * 检查完成回调：非设置页且配置存在时缓存结果供下次复用，随后交付结果。
     */
    private fun onUpdateFetched(isSetting: Boolean, info: AppUpdateInfo?) {
        // Results are cached only when a config exists, so a check that ran before the config was
        // available is retried on the next attach. Setting-page results are never cached because
        // they skip the frequency check.
        if (!isSetting && CnAppUpdateConfigManager.getConfig() != null) {
            pendingUpdate = info
            updateReady = true
        }
        handleUpdateResult(info, isSetting)
    }

    /**
     * 获取更新信息。
     */
    private fun fetchUpdateInfo(context: Application, isSetting: Boolean): AppUpdateInfo? {
        return buildUpdateInfo(context, isSetting)
    }

    /**
     * 异步展示弹窗——等 UI 空闲后执行。
     *
     * @param info      更新信息
     * @param isSetting 是否为设置页场景
     */
    private fun postIdleShow(info: AppUpdateInfo, isSetting: Boolean) {
        // Called from a main-handler post, so this is the main thread's queue. The dialog waits
        // until that queue has no pending messages.
        Looper.myQueue().addIdleHandler {
            showIfActive(info, isSetting)
            // false = 只执行一次就移除这个 IdleHandler
            false
        }
    }

    /**
     * 展示弹窗，前提条件是 Activity 必须可用。
     *
     * Activity 在 IdleHandler 延迟期间可能已回收，WeakReference.get()
     * 可能返回 null 或已 finish，此时不展示。
     *
     * @param info      更新信息
     * @param isSetting 是否为设置页场景
     */
    private fun showIfActive(info: AppUpdateInfo, isSetting: Boolean): Boolean {
        // The activity is checked again here because it may have been finished or collected
        // between the post and the idle callback.
        val a = activityRef?.get()
        if (a == null || a.isFinishing) {
            Logger5.info(TAG, "activity invalid in idle")
            return false
        }
        showDialog(a, info, isSetting)
        return false
    }

    /**
     * Returns null at the first failed gate, in this order: config disabled, channel missing or
     * disabled, already up to date, then frequency. Any Throwable is logged and also turned into
     * null.
     */
    internal fun buildUpdateInfo(ctx: Context, isSetting: Boolean): AppUpdateInfo? {
        try {
            val config = CnAppUpdateConfigManager.getConfig()
            if (config == null || !config.enable) {
                Logger5.info(TAG, "config null or disabled")
                return null
            }
            val channelConfig = resolveChannel(ctx, config)
            if (channelConfig == null || !channelConfig.enable) {
                Logger5.info(TAG, "channel config null or disabled")
                return null
            }
            val localVersion = SourcingBase.getInstance().runtimeContext.versionCode
            // A non-positive latest code counts as no target. For example, local 120 and latest
            // 125 proceed, while local 125 and latest 125 return null.
            if (channelConfig.latestVersionCode <= 0 || localVersion >= channelConfig.latestVersionCode) {
                Logger5.info(TAG, "up to date, local=$localVersion, latest=${channelConfig.latestVersionCode}")
                return null
            }
            // Force applies when local is below the minimum supported code; for example, local 120
            // with minimum 121 is forced. Forced updates bypass frequency limits and are never
            // recorded.
            val isForce = localVersion < channelConfig.minSupportedVersionCode
            // setting 页与强制更新不受频率限制，其余情况检查频率
            if (!isForce && !isSetting && !isAllowedByFrequency(ctx, config.frequency, channelConfig.latestVersionCode)) {
                Logger5.info(TAG, "blocked by frequency")
                return null
            }
            return createUpdateInfo(channelConfig, config, isForce)
        } catch (e: Throwable) {
            Logger5.error(TAG, "buildUpdateInfo error: ${e.message}")
            return null
        }
    }

    /**
     * 从渠道配置和全局配置构建 [AppUpdateInfo]，填充弹窗展示所需的标题、文案、按钮等。
     *
     * @param channel 当前渠道配置
     * @param config  完整配置（含全局默认文案）
     * @param force   是否强制更新
     * @return 构建好的更新信息，标记为使用服务端文案
     */
    private fun createUpdateInfo(
            channel: CnAppUpdateConfig.ChannelConfig,
            config: CnAppUpdateConfig,
            force: Boolean,
    ): AppUpdateInfo {
        // Flags are stored as strings "1" or "0", which showDialog later compares against "1".
        val info = AppUpdateInfo()
        info.verCode = channel.latestVersionCode.toString()
        info.verName = channel.latestVersionName
        info.forceUpdate = if (force) "1" else "0"
        info.noticeFlag = "1"
        info.showUpdateDialog = true
        info.useServerText = true

        // The channel's own dialog text wins; otherwise the global default for the same kind
        // (forced or normal) is used. Both may be null.
        val dialogCfg = if (force)
            channel.forceDialog ?: config.defaultForceDialog
        else
            channel.dialog ?: config.defaultDialog
        // A missing version name becomes empty, both in the placeholders and in the fallback
        // message.
        val version = channel.latestVersionName ?: ""
        if (dialogCfg != null) {
            info.upgradeTitle = fillVersionName(dialogCfg.title, version)
            info.upgradeSubtitle = fillVersionName(dialogCfg.content, version)
            info.upgradeButtonText = dialogCfg.confirmText
        }
        // The same content already used for the subtitle is the single feature entry. When it is
        // null or empty, the generated message is used instead, so featureList always has exactly
        // one element.
        val content = fillVersionName(dialogCfg?.content, version)
        val featureText = if (content.isNullOrEmpty()) getNewVersionMessage(version) else content
        info.featureList = arrayOf<String>(featureText)
        return info
    }

    /**
     * 替换文案中的 `{versionName}` 占位符为实际版本号。
     *
     * @param text 原始文案（可能为 null）
     * @param versionName 版本名称
     * @return 替换后的文案，原文为空时返回原值
     */
    private fun fillVersionName(text: String?, versionName: String): String? {
        // Null or empty text is returned unchanged. Otherwise every placeholder is replaced; for
        // example, "v{versionName}" with "5.2.0" becomes "v5.2.0".
        if (text.isNullOrEmpty()) return text
        return text.replace("{versionName}", versionName)
    }

    private fun getNewVersionMessage(versionName: String?): String {
        return "新版本 $versionName 已发布，请及时更新"
    }

    /**
     * 交付更新结果。
     *
     * - 结果为 null：设置页 Toast 提示、普通场景日志忽略
     * - 结果不为 null：post 到主线程展示弹窗（Activity 回收时忽略）
     *
     * @param info      更新信息，null 表示无更新
     * @param isSetting 是否为设置页场景
     */
    private fun handleUpdateResult(info: AppUpdateInfo?, isSetting: Boolean) {
        if (info == null) {
            if (isSetting) {
                val a = activityRef?.get()
                if (a != null && !a.isFinishing) {
                    try {
                        // A bad window token from a dying activity is swallowed so the no-update
                        // path cannot crash.
                        ToastHelper.show(a, R.string.setting_update_no_new_version, Toast.LENGTH_SHORT)
                    } catch (e: WindowManager.BadTokenException) {
                        // Activity 状态异常，忽略
                    }
                }
            }
            Logger5.info(TAG, "no update")
            return
        }

        // When the activity is gone, the result is dropped without being retried.
        val a = activityRef?.get()
        if (a == null || a.isFinishing) {
            Logger5.info(TAG, "activity invalid")
            return
        }
        // openCount is checked here and again in showDialog, because several posts can be queued
        // before any of them increments it.
        if (isSetting || openCount < MAX_OPEN_COUNT) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post { postIdleShow(info, isSetting) }
        } else {
            Logger5.info(TAG, "already opened")
        }
    }

    /**
     * 弹出更新弹窗并记录展示频率。
     *
     * @param activity  当前 Activity（已在 IdleHandler 中校验可用性）
     * @param info      更新信息
     * @param isSetting 是否为设置页场景
     */
    private fun showDialog(
            activity: ParentBaseActivity,
            info: AppUpdateInfo,
            isSetting: Boolean,
    ) {
        if (!isSetting && openCount >= MAX_OPEN_COUNT) {
            Logger5.info(TAG, "already opened")
            return
        }
        // Incremented before the dialog is created, for setting and non-setting scenes alike.
        openCount++
        val isForce = "1" == info.forceUpdate
        // Only non-forced, non-setting dialogs are recorded, matching the cases in buildUpdateInfo
        // that are subject to the frequency check.
        if (!isForce && !isSetting) {
            recordShown(
                    SourcingBase.getInstance().applicationContext,
                    parseVersionCode(info.verCode)
            )
        }
        AppUpdateCommonDialog.newInstance(
                info, scene, if (isForce) 0 else 1
        ).show(activity.getSupportFragmentManager(), "AppUpdateCommonDialog")
        AppUpdateTracker.trackEvent(isForce, scene, "cnShow")
        // 设置页弹窗曝光
        if (isSetting) {
            EventTracker.sendClickEvent(UTPageTrackInfo("Page_Setting"), ":::accio_setting.updatepopup_exp")
        }
    }

    /**
     * Null, empty or non-numeric codes give -1.
     */
    private fun parseVersionCode(verCode: String?): Int {
        return try {
            if (verCode.isNullOrEmpty()) -1 else verCode.toInt()
        } catch (e: NumberFormatException) {
            -1
        }
    }

    // ========== 频率控制 ==========

    private fun isAllowedByFrequency(ctx: Context?, freq: CnAppUpdateConfig.Frequency?, latestVersionCode: Int): Boolean {
        // A missing frequency config or context imposes no limit.
        if (freq == null || ctx == null) return true

        val now = System.currentTimeMillis()

        // 1. 每版本最多一次：同一版本曝光过就不再弹
        if (freq.oncePerVersion) {
            // Compared against the latest code of this check, so a newer release is allowed again
            // even if the previous one was shown.
            val lastShownVersion = PreferenceHelper.getIntFromFile(ctx, PREFS_NAME, KEY_LAST_SHOW_VERSION, -1)
            if (lastShownVersion == latestVersionCode) return false
        }

        // 2. 最小间隔
        if (freq.minIntervalHours > 0) {
            val lastTime = PreferenceHelper.getLongFromFile(ctx, PREFS_NAME, KEY_LAST_SHOW_TIME)
            // With no stored show time, which is a value of 0 or less, the interval rule is
            // skipped.
            if (lastTime > 0) {
                // For example, 6 hours gives 6 × 3,600,000 = 21,600,000 ms.
                val minMillis = freq.minIntervalHours.toLong() * 60 * 60 * 1000
                if (now - lastTime < minMillis) return false
            }
        }

        // 3. 每日上限
        if (freq.maxShowPerDay > 0) {
            // Day index is epoch milliseconds divided by one day, so days roll over at UTC
            // midnight rather than local midnight.
            val todayDay = now / ONE_DAY_MILLIS
            val savedDay = PreferenceHelper.getLongFromFile(ctx, PREFS_NAME, KEY_DAY_INDEX)
            val savedCount = PreferenceHelper.getIntFromFile(ctx, PREFS_NAME, KEY_DAY_COUNT, 0)
            // A stored count limits only the same day index; a new day resets the check without
            // any write.
            if (savedDay == todayDay && savedCount >= freq.maxShowPerDay) return false
        }

        return true
    }

    private fun recordShown(ctx: Context?, latestVersionCode: Int) {
        if (ctx == null) return

        val now = System.currentTimeMillis()

        // 更新最后展示时间
        PreferenceHelper.putLongInFile(ctx, PREFS_NAME, KEY_LAST_SHOW_TIME, now)

        // 记录版本
        PreferenceHelper.putIntInFile(ctx, PREFS_NAME, KEY_LAST_SHOW_VERSION, latestVersionCode)

        // 每日计数
        val todayDay = now / ONE_DAY_MILLIS
        val savedDay = PreferenceHelper.getLongFromFile(ctx, PREFS_NAME, KEY_DAY_INDEX)
        val savedCount = PreferenceHelper.getIntFromFile(ctx, PREFS_NAME, KEY_DAY_COUNT, 0)
        // For example, a saved day equal to today with count 2 becomes 3; any other saved day
        // restarts at 1.
        val newCount = if (savedDay == todayDay) savedCount + 1 else 1
        PreferenceHelper.putLongInFile(ctx, PREFS_NAME, KEY_DAY_INDEX, todayDay)
        PreferenceHelper.putIntInFile(ctx, PREFS_NAME, KEY_DAY_COUNT, newCount)
    }

    // ========== 渠道解析 ==========

    private fun resolveChannel(ctx: Context, config: CnAppUpdateConfig): CnAppUpdateConfig.ChannelConfig? {
        val channels = config.channels ?: return null
        if (channels.isEmpty()) return null

        // When no store is resolved, the "default" entry is used only if the policy is exactly
        // "useDefault".
        val targetChannel = CnChannelMapper.resolveTargetStore(ctx)
        return if (targetChannel != null) {
            channels[targetChannel]
        } else {
            if ("useDefault" == config.unknownChannelPolicy) channels["default"] else null
        }
    }

    private const val TAG = "CnAppUpdate-log"
    private const val PREFS_NAME = "cn_app_update"
    private const val KEY_LAST_SHOW_TIME = "cn_upd_last_show_time"
    private const val KEY_LAST_SHOW_VERSION = "cn_upd_last_show_ver"
    private const val KEY_DAY_INDEX = "cn_upd_day_index"
    private const val KEY_DAY_COUNT = "cn_upd_day_count"
    /**
     * 86,400,000 ms.
     */
    private const val ONE_DAY_MILLIS: Long = 24 * 60 * 60 * 1000
}
