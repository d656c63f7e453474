/*
 * Watches external image media for changes that look like screenshots and then floats a
 * dismissible feedback bubble over the top activity; tapping it opens a prefilled feedback form.
 * Control runs from MediaChangeObserver.onChange through a time debounce and
 * shouldTriggerFeedback, then scheduleShowBubble posts showBubble to the main handler, which
 * attaches the view to the activity's decor view and arms dismissRunnable. A tap goes through
 * submitFeedback and openFeedbackPage, which builds the form URL, routes to it and then removes
 * the bubble. bubbleView, lastChangeTimeMillis, observer and appContext are shared singleton state
 * that the bubble and dismissal paths touch only from main-handler posts.
 */
package unnamed

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.lifecycle.ActivityTraceHelper
import android.app.Activity
import android.app.Application
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.galnetra.work.aichat.AIChatActivity

import java.net.URLEncoder

import kotlin.jvm.JvmStatic

/**
 * 截屏意见反馈入口。
 *
 * 监听系统截屏事件，截屏后弹出"一键反馈"气泡按钮，用户点击后携带预填表单数据
 * 跳转到反馈表单页面。
 *
 * 截屏检测使用 [ContentObserver] 监听
 * [MediaStore.Images.Media.EXTERNAL_CONTENT_URI]，以时间间隔过滤快速连续变化，
 * 再按文件名或路径中的截屏关键词判定。
 */
object ScreenshotFeedbackHelper {

    private const val TAG = "AccioWork-ScreenshotFeedback"

    /** 两次处理媒体变化回调的最小间隔（毫秒），用于过滤快速连续的变化。 */
    private const val DEBOUNCE_INTERVAL_MS = 1000L

    /** 气泡自动消失时间（毫秒）。 */
    private const val AUTO_DISMISS_DELAY_MS = 15000L

    /** 钉钉意见反馈表单页 URL（固定基础串）。 */
    private const val FEEDBACK_URL =
        "https://alidocs.dingtalk.com/notable/share/form/FEEDBACK_FORM_ID?wx_navbar_transparent=true"

    /**
     * One main-looper handler carries observer callbacks, bubble display, auto-dismiss and removal
     * posts, so tearDown can clear them all at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 监听是否处于启用状态。 */
    private var active = false

    /** 注册 ContentObserver 时保存的应用上下文。 */
    private var appContext: Application? = null

    /** 系统媒体变化监听器。 */
    private var observer: ContentObserver? = null

    /** 当前显示的气泡视图，无气泡时为 null。 */
    private var bubbleView: View? = null

    /** 上次处理媒体变化的时间戳，用于[DEBOUNCE_INTERVAL_MS]去重。 */
    private var lastChangeTimeMillis = 0L

    /** 气泡自动消失任务。 */
    private val dismissRunnable = Runnable {
        // Goes through the animated path, since the parameter defaults to true.
        dismissBubble()
    }

    // ─── 公共 API ───────────────────────────────────────────────────────

    /** 初始化入口；当前不注册监听。 */
    @JvmStatic
    fun init(application: Application) {
    }

    /** 停止监听并移除气泡，释放应用上下文。 */
    @JvmStatic
    fun tearDown() {
        // Does nothing unless active is true, so repeated calls are harmless.
        if (!active) return
        active = false
        // The observer is unregistered before appContext is cleared, because unregisterObserver
        // needs that context to reach the content resolver.
        unregisterObserver()
        // Clears pending shows and the auto-dismiss timer; the immediate removal is posted
        // afterwards so this clearing does not drop it.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.post { dismissBubble(false) }
        appContext = null
    }

    // ─── 截屏检测 ────────────────────────────────────────────────────────

    /**
     * ContentObserver：监听外部图片媒体变化，判定为截屏后弹出气泡。
     *
     * 触发流程：
     * 1. 时域去重（距上次处理不足 [DEBOUNCE_INTERVAL_MS] 时忽略）
     * 2. 验证 URI 对应的记录是否为截屏
     * 3. 在主线程显示气泡
     */
    private class MediaChangeObserver(
        private val application: Application,
        handler: Handler,
    ) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            val now = System.currentTimeMillis()
            // The window is measured from the last change that actually triggered, because
            // lastChangeTimeMillis is only updated below; e.g. a trigger at 10000 ms ignores a
            // change at 10500 but processes one at 11000, and non-screenshot changes never extend
            // the window.
            if (now - lastChangeTimeMillis < DEBOUNCE_INTERVAL_MS) return
            if (uri == null) return
            if (!shouldTriggerFeedback(application, uri)) return
            lastChangeTimeMillis = now
            uri.toString()
            scheduleShowBubble()
        }
    }

    /**
     * 判定媒体变化是否来自截屏：先按回调 URI 查询，无法确定时按最近新增图片回退，
     * 仍无法确定时按截屏处理。
     */
    private fun shouldTriggerFeedback(application: Application, uri: Uri): Boolean {
        // Three-valued: a definite answer from the callback URI's row wins, otherwise the
        // recent-images query decides, and if both are undetermined the change is treated as a
        // screenshot.
        val uriResult = queryScreenshotByUri(application, uri)
        if (uriResult != null) return uriResult
        val fallback = checkRecentScreenshot(application)
        if (fallback != null) return fallback
        return true
    }

    /**
     * 按回调 URI 查询对应记录并判定是否为截屏。
     *
     * true: 确信是截屏；false: 确信不是；null: 无法判断（查询为空或异常）
     */
    private fun queryScreenshotByUri(application: Application, uri: Uri): Boolean? {
        return try {
            val projection = getMediaColumns()
            // A null cursor makes the safe call yield null; an empty cursor returns null from the
            // function while use still closes the cursor; any query exception also yields null.
            application.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                isScreenshotRow(cursor)
            }
        } catch (e: Exception) {
            e.message
            null
        }
    }

    /**
     * 判定当前记录是否为截屏。
     * Android Q+：验证 DISPLAY_NAME 或 RELATIVE_PATH 是否含截屏关键词；
     * Android P-：检查 DATA 路径是否含截屏关键词。
     */
    private fun isScreenshotRow(cursor: Cursor): Boolean {
        // Column indexes 0 and 1 follow the projection order from getMediaColumns, so both must
        // change together; on Q+ a missing value becomes an empty string and simply fails to
        // match, while before Q a null path answers false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val name = cursor.getString(0)?.lowercase() ?: ""
            val relPath = cursor.getString(1)?.lowercase() ?: ""
            return matchesScreenshotKeyword(name) || matchesScreenshotKeyword(relPath)
        } else {
            val path = cursor.getString(0)?.lowercase() ?: return false
            return matchesScreenshotKeyword(path)
        }
    }

    /** 媒体库查询列，按系统版本区分。 */
    private fun getMediaColumns(): Array<String> {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH)
        } else {
            arrayOf(MediaStore.Images.Media.DATA)
        }
    }

    /**
     * 时间戳回退：查询最近 3 秒内新增的图片，取最新一条判定是否为截屏。
     * true: 确信是截屏，false: 确信不是截屏，null: 无法判断（查询为空或异常）
     */
    private fun checkRecentScreenshot(application: Application): Boolean? {
        return try {
            val columns = getMediaColumns()
            // DATE_ADDED is kept in seconds, so milliseconds are divided by 1000 first; e.g. now =
            // 100500 ms gives 100 s and a threshold of 97.
            val threeSecondsAgo = (System.currentTimeMillis() / 1000) - 3
            val selection = "${MediaStore.Images.Media.DATE_ADDED} >= ?"
            val selectionArgs = arrayOf(threeSecondsAgo.toString())
            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
            // Sorting by DATE_ADDED descending makes the first row the newest image; here the
            // cursor is nullable inside use, hence the explicit null check.
            application.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns,
                selection,
                selectionArgs,
                sortOrder,
            ).use { cursor ->
                if (cursor == null) return null
                if (!cursor.moveToFirst()) return null
                isScreenshotRow(cursor)
            }
        } catch (e: Exception) {
            e.message
            null
        }
    }

    /**
     * 检查文本是否含截屏关键词（调用方已转为小写）。
     */
    private fun matchesScreenshotKeyword(path: String): Boolean {
        // Callers lowercase before calling so the Latin keywords match any case; the Chinese
        // keyword is unaffected by case.
        return path.contains("screenshot") || path.contains("截屏") || path.contains("screen_capture")
    }

    // ─── 气泡 UI ─────────────────────────────────────────────────────────

    private fun scheduleShowBubble() {
        // Posted to the main handler because showBubble creates and attaches views.
        mainHandler.post {
            showBubble()
        }
    }

    /** 创建并展示气泡，15 秒后自动消失。 */
    private fun showBubble() {
        // With no usable top activity the change is dropped, although the debounce time has
        // already been recorded.
        val activity = getTopActivity2()
        if (activity == null) {
            return
        }
        if (activity.isFinishing || activity.isDestroyed) return

        // Any current bubble is removed without animation and its old timer cancelled, so each new
        // bubble gets a full 15-second window.
        dismissBubble(false)
        mainHandler.removeCallbacks(dismissRunnable)

        val bubble = createBubbleView(activity)
        // If the decor view is not a FrameLayout the bubble is discarded and no timer is armed.
        val rootView = activity.window.decorView as? FrameLayout ?: return
        val screenWidth = activity.resources.displayMetrics.widthPixels
        val quarterWidthPx = screenWidth / 4
        val marginBottomPx = dpToPx(activity, 16)

        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.START or Gravity.BOTTOM
            // Example: 1080 px wide at density 3 gives quarter 270, 16dp = 48 and 8dp = 24, so
            // marginStart = 342 and bottomMargin = 48 + (486 / 2) = 291, the product being
            // truncated before the integer halving.
            marginStart = quarterWidthPx + marginBottomPx + dpToPx(activity, 8)  // 1/4 屏宽 + 16dp + 8dp 边距
            bottomMargin = marginBottomPx + (quarterWidthPx * 1.8).toInt() / 2
        }

        rootView.addView(bubble, lp)
        bubbleView = bubble

        // 入场动画
        val enterAnim = AnimationSet(true).apply {
            interpolator = DecelerateInterpolator()
            duration = 300
            addAnimation(AlphaAnimation(0f, 1f))
            // Slides in from one own-width to the right while fading in.
            addAnimation(
                TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f
                )
            )
        }
        bubble.startAnimation(enterAnim)

        // 自动消失
        mainHandler.postDelayed(dismissRunnable, AUTO_DISMISS_DELAY_MS)
    }

    /** 移除气泡，可选淡出动画。 */
    private fun dismissBubble(animate: Boolean = true) {
        // Nothing happens when no bubble is tracked or it is no longer attached to a FrameLayout
        // parent.
        val bubble = bubbleView ?: return
        val parent = bubble.parent as? FrameLayout ?: return

        if (!animate) {
            parent.removeView(bubble)
            bubbleView = null
            return
        }

        val exitAnim = AnimationSet(true).apply {
            interpolator = DecelerateInterpolator()
            duration = 250
            addAnimation(AlphaAnimation(1f, 0f))
            addAnimation(
                TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f
                )
            )
            // The view is detached only when the exit animation ends; bubbleView is cleared right
            // away so a new bubble can be shown while the old one is still fading.
            setAnimationListener(BubbleRemovalListener(parent, bubble))
        }
        bubble.startAnimation(exitAnim)
        bubbleView = null
    }

    private class BubbleRemovalListener(
        private val parent: FrameLayout,
        private val bubble: View,
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            parent.removeView(bubble)
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    }

    private fun createBubbleView(context: Activity): View {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            val bg = GradientDrawable().apply {
                setColor(0xE6FF6B00.toInt())
                cornerRadius = dpToPx(context, 20).toFloat()
            }
            background = bg
            elevation = dpToPx(context, 4).toFloat()

            val hPadding = dpToPx(context, 12)
            val vPadding = dpToPx(context, 8)
            // The start padding is 12dp and the other three sides are 8dp; the close text adds its
            // own horizontal padding.
            setPadding(hPadding, vPadding, vPadding, vPadding)
        }

        // 反馈文本按钮 + 关闭按钮
        val actionText = TextView(context).apply {
            text = "\uD83D\uDCA1一键反馈问题/建议"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            setOnClickListener { onBubbleTextClick(it) }
        }
        layout.addView(actionText)

        val closeText = TextView(context).apply {
            text = "\u2715"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            setPadding(dpToPx(context, 8), 0, dpToPx(context, 4), 0)
            setOnClickListener { onCloseClick(it) }
        }
        layout.addView(closeText)

        return layout
    }

    private fun onBubbleTextClick(v: View) {
        submitFeedback()
    }

    private fun onCloseClick(v: View) {
        v.handler.removeCallbacks(dismissRunnable)
        // Animated dismissal; if the auto-dismiss runnable still fires later, dismissBubble finds
        // bubbleView null and returns.
        dismissBubble()
    }

    // ─── 反馈跳转 ────────────────────────────────────────────────────────

    private fun submitFeedback() {
        try {
            // Both a top activity and appContext are required; without either, the tap does
            // nothing and the bubble stays until its timer fires.
            val activity = getTopActivity2() ?: return
            val app = appContext ?: return

            // 从 AIChatActivity 提取 conversationId / requestId
            val chatActivity = activity as? AIChatActivity
            // The ids are filled only when the top activity is an AIChatActivity; otherwise they
            // stay empty strings.
            val requestId = chatActivity?.screenshotFeedbackRequestId ?: ""
            val conversationId = chatActivity?.screenshotFeedbackConversationId ?: ""

            // 设备 ID
            val deviceId = try {
                AppInfoUtils.getUtdid(app)
            } catch (ignore: Throwable) {
                ""
            }

            // aliId / email：从 MemberInterface 获取
            val aliId = try {
                MemberInterface.getInstance().getAliId() ?: ""
            } catch (ignore: Throwable) {
                ""
            }
            val email = try {
                MemberInterface.getInstance().getEmail() ?: ""
            } catch (ignore: Throwable) {
                ""
            }

            openFeedbackPage(activity, deviceId, aliId, requestId, conversationId, email)
        } catch (e: Exception) {
            // Any failure while collecting or jumping still removes the bubble with animation on
            // the main thread.
            mainHandler.post {
                dismissBubbleOnError()
            }
        }
    }

    /** 拼接预填参数后跳转反馈表单页，并移除气泡。 */
    private fun openFeedbackPage(
        activity: Activity,
        deviceId: String,
        aliId: String,
        requestId: String,
        conversationId: String,
        email: String,
    ) {
        // mapOf keeps insertion order, so the URL parameters appear in this order; empty values
        // are still sent.
        val prefillFields = mapOf(
            "端型" to "Android",
            "deviceId" to deviceId,
            "aliId" to aliId,
            "requestId" to requestId,
            "会话id" to conversationId,
            "share_link" to "",
            "账号邮箱" to email,
            "反馈渠道" to "App内提交",
            "设备信息" to buildDeviceInfo(),
            "处理人(iOS)" to "",
        )
        val url = buildFeedbackUrl(prefillFields)
        RouteConfig.getInstance().getRouter().jumpPage(activity, url)
        // Removal is posted so that it runs after the jump call returns.
        mainHandler.post {
            dismissBubbleAfterJump()
        }
    }

    /** 跳转后以动画移除气泡。 */
    private fun dismissBubbleAfterJump() {
        dismissBubble()
    }

    /** 跳转出错时以动画移除气泡。 */
    private fun dismissBubbleOnError() {
        dismissBubble()
    }

    /** 设备信息：应用版本、设备品牌与型号。 */
    private fun buildDeviceInfo(): String {
        // Returns an empty device-info field when appContext is null.
        val app = appContext ?: return ""
        return "App_Version: ${AppInfoUtils.getVersionName(app)} ; " +
                "\n Device_Brand: ${android.os.Build.BRAND} ; " +
                "\n Device_Model: ${android.os.Build.MODEL} ;"
    }

    // ─── URL 构造 ────────────────────────────────────────────────────────

    private fun buildFeedbackUrl(params: Map<String, String>): String {
        val sb = StringBuilder()
        sb.append(FEEDBACK_URL)
        // Each field adds a prefill and a hide pair; e.g. key deviceId with value "a b" appends
        // "&prefill_deviceId=a+b&hide_deviceId=1", because URLEncoder encodes spaces as '+'.
        for ((key, value) in params) {
            val encodedKey = encodeUrlComponent(key)
            val encodedValue = encodeUrlComponent(value)
            sb.append("&prefill_").append(encodedKey).append("=").append(encodedValue)
            sb.append("&hide_").append(encodedKey).append("=").append(1)
        }
        return sb.toString()
    }

    private fun encodeUrlComponent(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    // ─── 工具方法 ────────────────────────────────────────────────────────

    private fun getTopActivity2(): Activity? {
        return try {
            // Any failure, missing reference or non-Activity result yields null.
            ActivityTraceHelper.getInstance().topActivity?.get() as? Activity
        } catch (ignore: Throwable) {
            null
        }
    }

    /**
     * The float result is truncated toward zero, e.g. 16dp at density 2.625 gives 42 px.
     */
    private fun dpToPx(context: Activity, dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
        ).toInt()
    }

    private fun unregisterObserver() {
        // Without appContext it returns before touching the observer field; unregister failures
        // are ignored.
        val context = appContext ?: return
        observer?.let {
            try {
                context.contentResolver.unregisterContentObserver(it)
            } catch (ignore: Exception) {
            }
        }
        observer = null
    }

    private fun registerObserver(application: Application) {
        // Passing mainHandler delivers onChange on the main thread, and the descendants flag also
        // covers per-image URIs; registration failures are swallowed with the observer field
        // already set.
        observer = MediaChangeObserver(application, mainHandler)
        try {
            application.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,                    // 同时监听子 URI 的变化
                observer!!,
            )
        } catch (e: Exception) {
        }
    }
}
