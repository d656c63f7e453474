/*
 * Holds shared helpers for speech recognition. They build a language list, check debug mode, log,
 * show debug-only toasts and dispatch work to the main thread. Two file-level variables,
 * pageTrackInfo and traceId, are set elsewhere and read by trackEvent, which attaches them to
 * every analytics event.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.os.Handler
import android.os.Looper
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.i18n.base.LanguageInterface
import com.taobao.tao.log.TLog

// 常量定义
private const val SERVICE_TAG = "SpeechRecognizerService"
private const val RECOGNIZER_TAG = "SpeechRecognizer"

/**
 * Gathers the system language, the app language setting and the given default into one list, with
 * nulls removed; the list follows hash-set iteration order, not argument order.
 */
internal fun resolveLanguages(defaultLanguage: String): List<String> {
  var systemLanguage = LanguageInterface.getInstance().getSystemLanguage()
  // 系统语言 zh 统一映射为 zhcn
  if (systemLanguage == "zh") {
    systemLanguage = "zhcn"
  }

  val languageModel = LanguageInterface.getInstance().getAppLanguageSetting()
  val currentLanguage = languageModel?.language
  val supported = hashSetOf(systemLanguage, currentLanguage, defaultLanguage)
  logError("[WebSocket] language: $systemLanguage, appLanguage: $currentLanguage, defaultLanguage: $defaultLanguage")
  return supported.distinct().filterNotNull()
}

internal fun isDebug(): Boolean {
  return SourcingBase.getInstance().runtimeContext.isDebug
}

internal fun logError(message: String) {
  TLog.loge(RECOGNIZER_TAG, SERVICE_TAG, message)
}

internal fun showDebugToast(msg: String) {
  // Toasts appear only in debug runtime contexts.
  if(SourcingBase.getInstance().runtimeContext.isDebug()){
    ToastHelper.show(SourcingBase.getInstance().applicationContext, msg)
  }
}

internal fun runOnMainThread(callback: () -> Unit) {
  // Off the main thread the callback is posted and runs later, so the caller cannot rely on it
  // having finished; on the main thread it runs at once.
  if (Thread.currentThread() != Looper.getMainLooper().thread) {
    Handler(Looper.getMainLooper()).post {
      callback()
    }
  } else {
    callback()
  }
}

internal var pageTrackInfo: PageTrackInfo? = null
internal var traceId: String? = null

/**
 * The receiver string is the event name; every call sends the shared traceId, and uses
 * "page_Audio" as the page name when pageTrackInfo is unset.
 */
internal fun String.trackEvent(map: Map<String, String>? = null) {
  val trackMap = TrackMap()
    .addMapAll(map)
    .addMap("traceId", traceId)

  val pageName = pageTrackInfo?.pageName ?: "page_Audio"
  val nPageTrackInfo = UTPageTrackInfo(pageName)
  BusinessTrackInterface.getInstance().onPageEvent(nPageTrackInfo, this, trackMap)
}
