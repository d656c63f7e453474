/*
 * Shows three appearance choices (follow the system, light, dark) and marks the current one with a
 * check icon. A row click writes the choice through ThemeUtils, sends a click event tagged with
 * the mode, and redraws the checks by reading the setting back. initBodyControl must call
 * initViews before setupClickListeners and updateUI, because both use the view fields it fills.
 * onResume reads the setting again, so a change made while the screen was away shows on return.
 */
package com.galnetra.android.home.settings

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.galnetra.android.activities.BaseParentSecondaryActivity
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase

import unnamed.ThemeUtils

class AppearanceActivity : BaseParentSecondaryActivity() {

    /**
     * The view fields stay null until initViews runs; the safe calls make a missing view a silent
     * no-op.
     */
    private var layoutFollowSystem: LinearLayout? = null
    private var layoutLightMode: LinearLayout? = null
    private var layoutDarkMode: LinearLayout? = null
    private var ivFollowSystemCheck: ImageView? = null
    private var ivLightModeCheck: ImageView? = null
    private var ivDarkModeCheck: ImageView? = null

    override fun getLayoutContent(): Int {
        return R.layout.activity_appearance
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityNavTitle(getString(R.string.setting_appearance_title))
    }

    override fun initBodyControl() {
        super.initBodyControl()
        initViews()
        setupClickListeners()
        updateUI()
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun initViews() {
        layoutFollowSystem = findViewById(R.id.layout_follow_system)
        layoutLightMode = findViewById(R.id.layout_light_mode)
        layoutDarkMode = findViewById(R.id.layout_dark_mode)
        ivFollowSystemCheck = findViewById(R.id.iv_follow_system_check)
        ivLightModeCheck = findViewById(R.id.iv_light_mode_check)
        ivDarkModeCheck = findViewById(R.id.iv_dark_mode_check)
    }

    private fun setupClickListeners() {
        layoutFollowSystem?.setOnClickListener {
            // Only the follow flag is set here; the stored dark flag is left as it was and
            // updateUI ignores it while following the system.
            ThemeUtils.setFollowSystem(true)
            trackClick("system")
            updateUI()
        }
        layoutLightMode?.setOnClickListener {
            // Follow-system has to be switched off first, or updateUI would never show the
            // explicit light or dark choice.
            ThemeUtils.setFollowSystem(false)
            ThemeUtils.setDarkMode(false)
            trackClick("light")
            updateUI()
        }
        layoutDarkMode?.setOnClickListener {
            ThemeUtils.setFollowSystem(false)
            ThemeUtils.setDarkMode(true)
            trackClick("dark")
            updateUI()
        }
    }

    private fun updateUI() {
        val isFollowSystem = ThemeUtils.isFollowSystem()
        val isDarkMode = ThemeUtils.isDarkMode()

        // At most one check is visible. For example, follow false and dark true shows only the
        // dark check; follow true hides both explicit checks whatever the dark flag is.
        ivFollowSystemCheck?.visibility = if (isFollowSystem) View.VISIBLE else View.GONE
        ivLightModeCheck?.visibility = if (!isFollowSystem && !isDarkMode) View.VISIBLE else View.GONE
        ivDarkModeCheck?.visibility = if (!isFollowSystem && isDarkMode) View.VISIBLE else View.GONE
    }

    fun trackClick(mode: String) {
        // coreTrackMap builds a new TrackMap on every read, so the added "mode" entry does not
        // carry over to later events.
        val params = coreTrackMap
        params.addMap("mode", mode)
        BusinessTrackInterface.getInstance().onClickEvent(pageInfo, ":::accio_appearance.change_mode", params)
    }

    override fun getPageInfo(): PageTrackInfo? {
        // The page info is created on first request and then reused from mPageTrackInfo.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = PageTrackInfo("appearance")
        }
        return mPageTrackInfo
    }

    /**
     * Reports the runtime debug flag as the string "true" or "false" under is_test_user.
     */
    val coreTrackMap: TrackMap
        get() = TrackMap(
            "is_test_user",
            if (SourcingBase.getInstance()
                    .getRuntimeContext().isDebug()
            ) "true" else "false"
        )
}
