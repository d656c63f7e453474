/*
 * Sends click, exposure and custom analytics events for one fixed page name through
 * BusinessTrackInterface. Each event name gets the ":::eventpack." prefix and a suffix for its
 * kind. Callers get a PageTrackInfo from createPageInfo and pass it to each track call, and the
 * parameters are copied into a TrackMap. Every send catches exceptions, so tracking errors never
 * reach the caller.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap

/**
 * EventPack 页面事件跟踪器
 */
object EventPackTracker {

    private const val PAGE_NAME = "Page_EventPack"

    /**
     * 创建页面跟踪信息
     */
    fun createPageInfo(): PageTrackInfo {
        return PageTrackInfo(PAGE_NAME)
    }

    /**
     * 记录点击事件
     * @param pageInfo 页面跟踪信息
     * @param eventName 事件名称
     * @param params 额外参数
     */
    fun trackClick(
        pageInfo: PageTrackInfo,
        eventName: String,
        params: Map<String, String> = emptyMap()
    ) {
        // For example, eventName "share" becomes ":::eventpack.share_clk".
        val fullEventName = ":::eventpack.${eventName}_clk"
        sendTrack(pageInfo, fullEventName, params)
    }

    /**
     * 记录曝光事件
     */
    fun trackExposure(
        pageInfo: PageTrackInfo,
        eventName: String,
        params: Map<String, String> = emptyMap()
    ) {
        try {
            val fullEventName = ":::eventpack.${eventName}_exp"
            // Exceptions thrown while building the name or map, or while sending, are all caught
            // and ignored.
            BusinessTrackInterface.getInstance().trackExposure(pageInfo, fullEventName, "1", params.toTrackMap())
        } catch (_: Exception) {
        }
    }

    /**
     * 记录非页面事件
     * @param pageInfo 页面跟踪信息
     * @param eventName 事件名称
     * @param params 额外参数
     */
    fun trackEvent(
        pageInfo: PageTrackInfo,
        eventName: String,
        params: Map<String, String> = emptyMap()
    ) {
        try {
            // Custom events get no suffix, so "open" becomes ":::eventpack.open".
            val fullEventName = ":::eventpack.${eventName}"
            BusinessTrackInterface.getInstance().onCustomEvent(pageInfo, fullEventName, params.toTrackMap())
        } catch (_: Exception) {
            // 埋点失败不应影响主流程
        }
    }

    /**
     * 发送埋点日志
     */
    private fun sendTrack(
        pageInfo: PageTrackInfo,
        eventName: String,
        params: Map<String, String>
    ) {
        try {
            BusinessTrackInterface.getInstance().onClickEvent(
                pageInfo,
                eventName,
                params.toTrackMap()
            )
        } catch (_: Exception) {
            // 埋点失败不应影响主流程
        }
    }

    /**
     * Copies each entry in turn; an empty map gives an empty TrackMap.
     */
    private fun Map<String, String>.toTrackMap(): TrackMap {
        val trackMap = TrackMap()
        forEach { (key, value) ->
            trackMap[key] = value
        }
        return trackMap
    }
}
