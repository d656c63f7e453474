/*
 * Forwards analytics events for a page to the shared BusinessTrackInterface instance. Each method
 * does nothing when the page info is null and swallows any Exception the tracker throws, so a
 * tracking failure never reaches the caller. The methods differ only in which tracker call they
 * make (onClickEvent, onCustomEvent or trackExposure) and in what map they pass.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap

object EventTracker {

    /** 发送带 TrackMap 的事件 */
    @JvmStatic
    fun sendEvent(pageInfo: PageTrackInfo?, eventName: String, trackMap: TrackMap? = null) {
        if (pageInfo == null) return
        try {
            BusinessTrackInterface.getInstance().onClickEvent(pageInfo, eventName, trackMap)
        } catch (_: Exception) {
        }
    }

    /** 发送事件，TrackMap 为空时使用新的空 TrackMap */
    @JvmStatic
    fun sendEventOrEmpty(pageInfo: PageTrackInfo?, eventName: String, trackMap: TrackMap? = null) {
        if (pageInfo == null) return
        try {
            BusinessTrackInterface.getInstance().onCustomEvent(pageInfo, eventName, trackMap ?: TrackMap())
        } catch (_: Exception) {
        }
    }

    /** 发送事件，附带值 "1" */
    @JvmStatic
    fun sendClickEvent(pageInfo: PageTrackInfo?, eventName: String) {
        if (pageInfo == null) return
        try {
            // Calls trackExposure, not onClickEvent, passing the fixed value "1" and null as the
            // last argument.
            BusinessTrackInterface.getInstance().trackExposure(pageInfo, eventName, "1", null)
        } catch (_: Exception) {
        }
    }

    /** 设置页通用功能点击事件 */
    @JvmStatic
    fun trackFuncClick(pageInfo: PageTrackInfo?, funcName: String) {
        if (pageInfo == null) return
        try {
            val trackMap = TrackMap()
            trackMap.put("func", funcName)
            // The event name is fixed here; only the func entry in the map changes with funcName.
            BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_setting.func_clk", trackMap)
        } catch (_: Exception) {
        }
    }

    /** 发送不带参数的事件 */
    @JvmStatic
    fun sendEventWithoutMap(pageInfo: PageTrackInfo?, eventName: String) {
        if (pageInfo == null) return
        try {
            BusinessTrackInterface.getInstance().onClickEvent(pageInfo, eventName, null)
        } catch (_: Exception) {
        }
    }
}
