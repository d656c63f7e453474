/*
 * Builds the about screen: legal links, an update check, a network-acceleration switch, privacy
 * list links and the app version. The rows share one onClick, which either opens a URL through the
 * router or starts an update check, then sends a tracking event. Two runtime flags decide what is
 * visible: a CN build shows the privacy container and ICP text, and an international build shows
 * the update row. The switch state is kept in preferences under "enable_network_acceleration" with
 * a default of true. It is applied to NetworkAcceleration at start and on each change, but only
 * when NetworkSdkSetting has a context.
 */
package com.galnetra.android.home.settings.about

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import android.nirvana.core.bus.route.RouteConfig
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.Bundle
import android.view.View
import android.widget.TextView

import anetwork.channel.http.NetworkSdkSetting

import com.galnetra.android.activities.BaseParentSecondaryActivity
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.toggle.DPLSwitch

import unnamed.AgreementLinks
import unnamed.AppInfoUtils
import unnamed.CommerceTracker
import unnamed.EventTracker
import unnamed.NetworkAcceleration
import unnamed.PreferenceHelper
import unnamed.UpdateManager
import unnamed.ViewUtil

@RouteScheme(scheme_host = ["aboutAccio"])
class AboutAccioActivity : BaseParentSecondaryActivity(), View.OnClickListener {

    /**
     * Both flags are read lazily, once, on first use in initViews.
     */
    private val isCnApp: Boolean by lazy { SourcingBase.getInstance().runtimeContext.isAccioCnApp }
    private val isIntlApp: Boolean by lazy { SourcingBase.getInstance().runtimeContext.isAccioIntlApp }

    private var llTermsOfUse: View? = null
    private var llPrivacyPolicy: View? = null
    private var llCheckForUpdates: View? = null
    private var llNetworkOptimization: View? = null
    private var llPrivacyCNContainer: View? = null
    private var llPrivacyCollect: View? = null
    private var llPrivacyShare: View? = null
    private var tvIcpFiling: TextView? = null
    private var switchNetworkAcceleration: DPLSwitch? = null

    override fun getLayoutContent(): Int {
        return R.layout.activity_about_accio
    }

    override fun initBodyControl() {
        super.initBodyControl()
        // The content container is adjusted for system bars before the rows are looked up.
        val bodyLayout = findViewById<View>(R.id.about_accio_content)
        ViewUtil.adjustForSystemBars(bodyLayout)
        initViews()
        initVersion()
        // This runs after initViews. The network row's click listener works through
        // switchNetworkAcceleration, so it does nothing until this has found the switch.
        initNetworkAcceleration()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_terms_of_use -> {
                val termsUrl = AgreementLinks.termsOfUse()
                RouteConfig.getInstance().getRouter().jumpPage(this, termsUrl)
                EventTracker.sendEvent(pageInfo, ":::accio_about.terms_of_use_clk")
            }
            R.id.ll_privacy_policy -> {
                val privacyUrl = AgreementLinks.privacyPolicy()
                RouteConfig.getInstance().getRouter().jumpPage(this, privacyUrl)
                EventTracker.sendEvent(pageInfo, ":::accio_about.privacy_policy_clk")
            }
            R.id.ll_check_for_updates -> {
                // "setting" is passed to the update manager as the source of this check.
                UpdateManager.getInstance().checkForUpdates(this, "setting")
                EventTracker.sendEvent(pageInfo, ":::accio_about.check_updates_clk")
            }
            R.id.ll_network_optimization -> {
                // 点击整行切换开关状态
                switchNetworkAcceleration?.let { it.setChecked(!it.isChecked()) }
            }
            R.id.ll_privacy_collect -> {
                // The two privacy list rows open fixed URLs from the companion object instead of
                // AgreementLinks.
                RouteConfig.getInstance().getRouter().jumpPage(this, PRIVACY_COLLECTION_LIST_URL)
                EventTracker.sendEvent(pageInfo, ":::accio_about.privacy_collect_clk")
            }
            R.id.ll_privacy_share -> {
                RouteConfig.getInstance().getRouter().jumpPage(this, PRIVACY_SHARE_LIST_URL)
                EventTracker.sendEvent(pageInfo, ":::accio_about.privacy_share_clk")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityNavTitle(getString(R.string.setting_about_accio))
    }

    private fun initViews() {
        llTermsOfUse = findViewById(R.id.ll_terms_of_use)
        llPrivacyPolicy = findViewById(R.id.ll_privacy_policy)
        llCheckForUpdates = findViewById(R.id.ll_check_for_updates)
        llNetworkOptimization = findViewById(R.id.ll_network_optimization)
        // The CN container only has its visibility set; it gets no click listener.
        llPrivacyCNContainer = findViewById(R.id.ll_privacy_cn_container)
        llPrivacyCollect = findViewById(R.id.ll_privacy_collect)
        llPrivacyShare = findViewById(R.id.ll_privacy_share)
        tvIcpFiling = findViewById(R.id.tv_icp_filing)

        llTermsOfUse?.setOnClickListener(this)
        llPrivacyPolicy?.setOnClickListener(this)
        llCheckForUpdates?.setOnClickListener(this)
        llNetworkOptimization?.setOnClickListener(this)
        llPrivacyCollect?.setOnClickListener(this)
        llPrivacyShare?.setOnClickListener(this)

        // CN区域显示"隐私政策收集清单"和"第三方信息共享清单"
        llPrivacyCNContainer?.visibility = if (isCnApp) View.VISIBLE else View.GONE
        // 国际版显示"检查更新"
        llCheckForUpdates?.visibility = if (isIntlApp) View.VISIBLE else View.GONE
        // CN区域显示ICP备案号
        tvIcpFiling?.visibility = if (isCnApp) View.VISIBLE else View.GONE
    }

    private fun initVersion() {
        // A null version gives an empty suffix. The name and "v" are joined with no space, so app
        // name "X" and version "1.2" give "Xv1.2".
        val versionName = AppInfoUtils.getVersionName(this) ?: ""
        val versionStr = getString(R.string.app_name) + "v" + versionName
        val tvVersionValue = findViewById<TextView>(R.id.tv_version_value)
        tvVersionValue?.text = versionStr
    }

    private fun initNetworkAcceleration() {
        // If the layout has no switch, the method returns early. The field stays null, and no
        // preference is read and no listener is set.
        switchNetworkAcceleration = findViewById<DPLSwitch>(R.id.switch_network_acceleration) ?: return

        // 从本地读取开关状态（持久化存储）
        val isEnabled = PreferenceHelper.getBoolean(this, "enable_network_acceleration", true)
        switchNetworkAcceleration?.setChecked(isEnabled)
        // 在开关监听器之前先应用初始状态
        if (NetworkSdkSetting.getContext() != null) {
            NetworkAcceleration.setEnabled(isEnabled)
        }
        switchNetworkAcceleration?.setOnCheckedChangedListener { _, isChecked ->
            // 应用网络加速开关（静态方法）
            if (NetworkSdkSetting.getContext() != null) {
                NetworkAcceleration.setEnabled(isChecked)
            }

            // 持久化存储状态
            PreferenceHelper.putBoolean(this, "enable_network_acceleration", isChecked)
            // Each change of the switch is also reported to CommerceTracker with its new state.
            CommerceTracker.trackNetworkAcceleration(isChecked)
        }
    }

    override fun onDestroy() {
        // The listener is removed before the base teardown, which drops the lambda that captures
        // this activity.
        switchNetworkAcceleration?.setOnCheckedChangedListener(null)
        super.onDestroy()
    }

    /**
     * Unlike the nullable override elsewhere, this returns a non-null type and caches a
     * UTPageTrackInfo on first call.
     */
    override fun getPageInfo(): PageTrackInfo {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = UTPageTrackInfo("Page_About")
        }
        return mPageTrackInfo
    }

    companion object {
        /**
         * Fixed document URLs used only by the CN privacy list rows.
         */
        private const val PRIVACY_COLLECTION_LIST_URL =
            "https://legal.example/terms/privacy_other/20260713153001556/20260713153001556.html"
        private const val PRIVACY_SHARE_LIST_URL =
            "https://legal.example/terms/privacy_description_of_sharing/20260713200231789/20260713200231789.html"
    }
}
