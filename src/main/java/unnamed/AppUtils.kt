/*
 * Top-level helpers for building URLs, reading colors, drawables and strings, converting dp,
 * debouncing clicks, sending tracking events and running code that reports exceptions instead of
 * throwing them; the AppUtils object forwards to the same functions for Java-style callers. Click
 * debouncing keeps one mutable timestamp shared by every view that uses it.
 */
package unnamed

import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.alibaba.track.base.model.TrackPageInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import com.alibaba.android.sourcingbase.SourcingBase

/**
 * 资源和参数传递的工具类
 */
/*
*  receiver 原始页面链接地址
*  @params params 传入的参数值
*  @return 拼接好的新 url
* */
fun String?.buildUrlWithParams(params: Map<String, String>): String {

    // A null or empty receiver yields an empty string rather than a parsed URI.
    if (this.isNullOrEmpty()) return ""
    val baseUri = Uri.parse(this)
    val uriBuilder = baseUri.buildUpon()
    // Parameters are appended, not replaced, so a key already present in the URL ends up there
    // twice.
    for ((key, value) in params) {
        uriBuilder.appendQueryParameter(key, value)
    }
    return uriBuilder.build().toString()
}


fun getColorSafe(res: Int): Int {
    // Tries the themed context first and falls back to the application context only if that lookup
    // throws.
    return try {
        ContextCompat.getColor(ThemeUtils.getContext(), res)
    } catch (e: Exception) {
        ContextCompat.getColor(SourcingBase.getInstance().applicationContext, res)
    }
}

fun getDrawableSafe(res: Int): Drawable? {
    return try {
        ContextCompat.getDrawable(ThemeUtils.getContext(), res)
    } catch (e: Exception) {
        ContextCompat.getDrawable(SourcingBase.getInstance().applicationContext, res)
    }
}


fun getAppString(res: Int): String {
    return SourcingBase.getInstance().applicationContext.getString(res)
}

/**
 * Adds 0.5 before returning, so 10 at density 2.0 gives 20.5f; the result stays a Float.
 */
val Number.dpToPx
    get() = (this.toFloat() * Resources.getSystem().displayMetrics.density + 0.5f)

fun View.setOnSafeClickListener(listener: View.OnClickListener) {
    setOnClickListener { v ->
        performSafeClick(500L, listener, v)
    }
}

/**
 * One timestamp for every listener set through setOnSafeClickListener, so a click on one view also
 * blocks clicks on other views within the window; -1 means no click yet.
 */
var lastClickTime: Long = -1L

private fun performSafeClick(delayTime: Long, listener: View.OnClickListener, v: View) {
    val currentTime = System.currentTimeMillis()
    // With the 500 ms window, clicks at 1000 and 1300 ms run only the first; a third at 1600 ms
    // runs because it is measured from 1000.
    if (lastClickTime >= 0 && (currentTime - lastClickTime) < delayTime) {
        DplLogger.logVerbose(
            "setOnSafeClickListener",
            "click too fast"
        )
    } else {
        lastClickTime = currentTime
        listener.onClick(v)
        DplLogger.logVerbose(
            "setOnSafeClickListener",
            "listener.onClick"
        )
    }
}

fun String.trackEvent(pageInfo: TrackPageInfo, param: Map<String, String>? = null) {
    val map = TrackMap().addMapAll(param)
    BusinessTrackInterface.getInstance().onCustomEvent(pageInfo, this, map)
}

fun String.trackExposure(pageInfo: TrackPageInfo, param: Map<String, String>? = null) {
    val map = TrackMap().addMapAll(param)
    BusinessTrackInterface.getInstance().onClickEvent(pageInfo, this, map)
}

fun String.trackCustomEvent(pageInfo: TrackPageInfo, param: Map<String, String>? = null) {
    BusinessTrackInterface.getInstance().trackExposure(pageInfo, this, "1", TrackMap().addMapAll(param))
}

/**
 * Any Exception from callback is caught and sent as a custom tracking event with its message,
 * errorType and extra; Errors still propagate.
 */
inline fun invokeSafely(errorType: String, extra: String, callback: () -> Unit) {
    try {
        callback()
    } catch (e: Exception) {
        val detail = HashMap<String, String>()
        detail["errorDesc"] = e.message.toString()
        detail["errorType"] = errorType
        detail["extra"] = extra
        UtTrackManager.instance.trackCustom(":::accio_message.content_error", detail)
    }
}

/**
 * dp to px, the same value as [dpToPx] on a number.
 */
fun dpToPx(value: Number): Float = value.dpToPx

/**
 * The same helpers as the top-level functions, for callers that name them as AppUtils.x.
 */
object AppUtils {
    @JvmStatic
    fun getColorSafe(res: Int): Int = unnamed.getColorSafe(res)

    @JvmStatic
    fun getDrawableSafe(res: Int): Drawable? = unnamed.getDrawableSafe(res)

    @JvmStatic
    fun getAppString(res: Int): String = unnamed.getAppString(res)

    @JvmStatic
    fun dpToPx(value: Number): Float = value.dpToPx
}
