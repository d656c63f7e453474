/*
 * Holds process-wide tracking state and sends exposure, click, custom and view auto-exposure
 * events through BusinessTrackInterface. Callers set the current page and may add or remove global
 * parameters; each send builds a TrackMap from common, global and per-call parameters and reports
 * it against the current page, or a fixed fallback when none is set. State changes and sends are
 * also logged through Logger5.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.view.View

import com.alibaba.android.sourcingbase.SourcingBase

object UtTrackManager {
    /**
     * Values may be null; filled by addGlobalParam and merged into every event after commonParams.
     */
    private val globalParams = mutableMapOf<String, String?>()
    private val commonParams = mutableMapOf<String, String>()
    /**
     * Fallback page returned by getPageTrackInfo when no page is set, so sends never pass null.
     */
    private val undefinedPageInfo = UTPageTrackInfo("Undefine")
    private var currentPageTrackInfo: PageTrackInfo? = null

    /**
     * Runs once, on first access to the object, so is_test_user reflects the debug flag at that
     * moment and is not refreshed.
     */
    init {
        //init common params
        val isTestUser = SourcingBase.getInstance().runtimeContext.isDebug
        commonParams["is_test_user"] = isTestUser.toString()
    }

    fun log(msg: String) {
        Logger5.log("UTTrackManager",msg)
    }

    fun setPageTrackInfo(pageInfo: PageTrackInfo?) {
        currentPageTrackInfo = pageInfo
        log("setPageTrackInfo ${pageInfo?.getPageName()}")
    }

    fun addGlobalParam(key: String, value: String?) {
        globalParams[key] = value
        log("addGlobalParam $key $value")
    }

    fun removeGlobalParam(key: String) {
        globalParams.remove(key)
        log("removeGlobalParam $key")
    }

    fun getPageTrackInfo(): PageTrackInfo {
        return currentPageTrackInfo ?: undefinedPageInfo
    }

    fun clearPageTrackInfo() {
        currentPageTrackInfo = null
        log("clearPageTrackInfo")
    }

    fun trackExposure(name: String, extraParam: Map<String, String?>? = null) {
        // Merged in this order: common, then global, then the call's own extras; extraParam may be
        // null.
        val trackMap = TrackMap().addMapAll(commonParams).addMapAll(globalParams).addMapAll(extraParam)
        BusinessTrackInterface.getInstance().trackExposure(
            getPageTrackInfo(),
            name,
            "1",
            trackMap
        )
        log("trackExp $name $trackMap")
    }

    fun trackClick(name: String, extraParam: Map<String, String?>? = null) {
        val trackMap = TrackMap().addMapAll(commonParams).addMapAll(globalParams).addMapAll(extraParam)
        BusinessTrackInterface.getInstance().onClickEvent(getPageTrackInfo(), name, trackMap)
        log("trackClk $name $trackMap")
    }

    fun trackCustom(name: String, extraParam: Map<String, String?>? = null) {
        val trackMap = TrackMap().addMapAll(commonParams).addMapAll(globalParams).addMapAll(extraParam)
        BusinessTrackInterface.getInstance().onCustomEvent(getPageTrackInfo(), name, trackMap)
        log("trackCustom $name $trackMap")
    }

    fun trackAutoExposure(
        view: View,
        name: String,
        spmd: String,
        extraParam: Map<String, String>? = null
    ) {
        // An exception from binding or sending stops the remaining steps, including the log, and
        // is swallowed.
        try {
            val trackMap = TrackMap().addMapAll(commonParams).addMapAll(globalParams).addMapAll(extraParam)
            BusinessTrackInterface.getInstance().bindViewTrackConfig(view, getPageTrackInfo(), name, spmd, trackMap)
            BusinessTrackInterface.getInstance().sendViewExposure(view)
            log("trackAutoExp $name $trackMap")
        } catch (e: Exception) {
            // failures are ignored
        }
    }

    /**
     * The tracker itself, for callers that reach it through an instance property.
     */
    val instance: UtTrackManager
        get() = this
}
