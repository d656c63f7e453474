/*
 * Asks for the microphone recording permission through the hosting activity and reduces the
 * outcome to one of two callbacks. requestRecordAudioPermission wraps both callbacks in a
 * PermissionResultListener and hands it to the activity's checkPermission. The listener calls the
 * success callback when permission is granted. It calls the fail callback both on a denial and on
 * a "don't ask again" refusal.
 */
package unnamed

import android.alibaba.support.base.activity.ParentBaseActivity
import android.alibaba.support.base.listener.OnPermissionResultListener
import android.content.Context

/**
 * 语音输入权限检查器
 */
class AudioPermissionChecker {

    /**
     * 请求录音权限
     *
     * @param context 用于触发权限授权的 Context（通常是 Activity）。
     * @param successCallBack 权限授予成功后的回调。
     * @param failCallback 权限未授予或 context 不是 ParentBaseActivity 时的回调。
     */
    fun requestRecordAudioPermission(
        context: Context,
        successCallBack: () -> Unit,
        failCallback: () -> Unit
    ) {
        // Only a ParentBaseActivity can run the request; any other Context fails at once, without
        // a prompt.
        if (context is ParentBaseActivity) {
            context.checkPermission(
                PermissionResultListener(successCallBack, failCallback),
                "android.permission.RECORD_AUDIO"
            )
        } else {
            failCallback.invoke()
        }
    }

    // 录音权限对应的监听
    class PermissionResultListener(
        private val successCallBack: () -> Unit,
        private val failCallback: () -> Unit
    ) : OnPermissionResultListener {
        override fun onSucceed(permission: Array<String>) {
            logError("[SpeechPermission] Permission onSucceed")
            successCallBack()
        }

        override fun onFailed(permission: Array<String>) {
            logError("Permission onFailed")
            failCallback()
        }

        /**
         * The permission is not granted here, so the fail callback is called.
         */
        override fun onNotAskAgain(permission: Array<String>) {
            // Unlike a plain denial, this case also records a tracking event before failing.
            logError("Permission onNotAskAgain")
            "accio_audio.audio_permission_no_ask".trackEvent()
            failCallback()
        }
    }
}
