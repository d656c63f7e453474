/*
 * Drives the chat conversation list screen: the fragment builds its views, sends user actions
 * (pin, unpin, remove, mute, unmute, mark all read, retry IM login) to a
 * ConversationListPresenter, and applies that presenter's results through the ConversationListView
 * callbacks. The presenter is created and its lifecycle observer registered in onAttach, so it
 * already exists when onViewCreated runs initView, which reads login and network state from it.
 * resetView sets every banner and panel for the current login state and installs a fresh adapter
 * with the list hidden. The list is shown again only when refreshConversationList delivers data.
 */
package com.alibaba.hermes.im.fragment

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.base.fragment.HomeBaseFragment
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.alibaba.hermes.im.adapter.ConversationListAdapter
import com.alibaba.hermes.im.conversationlist.diff.CLDiffCallback
import com.alibaba.hermes.im.conversationlist.model.CLItemDisplayModel
import com.alibaba.hermes.im.conversationlist.view.CLDisconnectedType
import com.alibaba.hermes.im.conversationlist.view.CLDisconnectedView
import com.alibaba.hermes.im.conversationlist.view.CLEmptyView
import com.alibaba.hermes.im.conversationlist.view.CLNotificationView
import com.alibaba.hermes.im.conversationlist.view.CLSyncView
import com.alibaba.hermes.im.conversationlist.view.CLTitleView
import com.alibaba.hermes.im.conversationlist.view.CLUnloginView
import com.alibaba.hermes.im.presenter.ConversationListPresenter
import com.alibaba.hermes.im.presenter.ConversationListView
import com.alibaba.im.common.api.BizSyncStatus
import com.alibaba.intl.android.kpswitch.util.StatusBarHeightUtil
import com.alibaba.intl.android.material.bar.ImmersionBar
import com.alibaba.intl.android.msgbox.base.MsgBoxInterface
import unnamed.PreferenceHelper
import unnamed.ThemeUtils
import unnamed.ViewLoadStateHelper

class ConversationListFragment : HomeBaseFragment(), ConversationListView {
    companion object {
        const val PAGE_TAG = "ConversationListFragment-log"

        /**
         * Picks the page name by whether a cloud account exists, the same test that getPageInfo
         * and getAnalyticsTrackPageEnterParams use.
         */
        @JvmStatic
        fun getCurrentPageName() = if (MemberInterface.getInstance().cloudAccountExist()) {
            "Messengerchatlist"
        } else {
            "MessagerNotSign"
        }
    }

    private lateinit var mRVConversationList: RecyclerView
    private lateinit var mPbLoading: ProgressBar
    private lateinit var mLoginContainer: ViewGroup
    private lateinit var mCLTitleView: CLTitleView
    private lateinit var mCLDisconnectView: CLDisconnectedView
    private lateinit var mNotificationView: CLNotificationView
    private lateinit var mCLUnloginView: CLUnloginView
    private lateinit var mCLEmptyView: CLEmptyView
    private lateinit var mCLSyncView: CLSyncView

    /**
     * Assigned in onAttach, so reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: ConversationListPresenter
    /**
     * Replaced on every resetView call, so a login change drops the previously shown list until
     * new data is submitted.
     */
    private lateinit var mCLAdapter: ConversationListAdapter
    private lateinit var mLayoutManager: LinearLayoutManager

    /**
     * Created on the first renderImmersionState call and reused after that.
     */
    private var immersionBar: ImmersionBar? = null

    // 是否显示过消息同步对话框
    private val mSyncSpKey: String
        get() = "hasShowConversationsSyncedDialog" + MemberInterface.getInstance().memberSeq

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val presenter = ConversationListPresenter(this, context)
        // The observer follows the fragment's own lifecycle, not the view lifecycle, so view
        // creation is reported to it separately in onViewCreated.
        lifecycle.addObserver(presenter.clFragmentLifecycleObserver)
        mPresenter = presenter
    }

    override fun getLayoutContent() = R.layout.fragment_hermes_conversation_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        // Runs after initView so that any presenter callback it triggers finds every lateinit view
        // already assigned.
        mPresenter.clFragmentLifecycleObserver.onViewCreated(this)
        // Top padding equal to the status bar height keeps the content below the status bar,
        // because renderImmersionState turns fitsSystemWindows off.
        view.setPadding(0, StatusBarHeightUtil.getStatusBarHeight(activity), 0, 0)
    }

    override fun onResume() {
        super.onResume()
        // The notification banner shows only while the chat message switch is off; checking again
        // on every resume applies a change made while the page was paused.
        mNotificationView.visibility =
            if (MsgBoxInterface.getInstance().isChatMsgSwitchOn) View.GONE else View.VISIBLE
    }

    override fun isAlive() = isAdded && !isDetached

    private fun initView(rootView: View) {
        initViewInstance(rootView)
        resetView(mPresenter.isLogin())
    }

    private fun initViewInstance(rootView: View) {
        mCLTitleView = rootView.findViewById<CLTitleView>(R.id.cl_title).apply {
            setOnBackClickListener {
                // Sends back through the activity's dispatcher, so any registered back callbacks
                // run before the default handling.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            setOnClearUnreadListener {
                mPresenter.markAllRead()
            }
        }

        mLoginContainer = rootView.findViewById(R.id.login_container)

        mCLDisconnectView = rootView.findViewById<CLDisconnectedView>(R.id.cl_disconnect).apply {
            setOnLoginIMListener {
                mPresenter.tryLoginIM()
            }
        }

        mNotificationView = rootView.findViewById<CLNotificationView>(R.id.notification_view)

        mRVConversationList = rootView.findViewById<RecyclerView>(R.id.rv_conversation_list).apply {
            // With no item animator, diff updates from submitList show at once without change
            // animations.
            itemAnimator = null
            mLayoutManager = LinearLayoutManager(context)
            layoutManager = mLayoutManager
        }

        mPbLoading = rootView.findViewById(R.id.pb_loading)

        mCLUnloginView = rootView.findViewById(R.id.cl_unlogin_view)

        mCLEmptyView = rootView.findViewById(R.id.cl_empty_view)

        mCLSyncView = rootView.findViewById<CLSyncView>(R.id.cl_sync_view).apply {
            setOnAcceptClickListener {
                // Saving true under the member-specific key makes showConversationsSyncedView hide
                // this notice for this member from then on.
                PreferenceHelper.putBoolean(context, mSyncSpKey, true)
                BusinessTrackInterface.getInstance().onClickEvent(
                    pageInfo,
                    "AccioImSyncedNoticeAccept",
                    TrackMap()
                )
                visibility = View.GONE
            }
        }
    }

    /**
     * Called once from initView and again whenever the presenter reports a login change, so it
     * must set every panel itself and must not rely on earlier state.
     */
    private fun resetView(isLogin: Boolean) {
        mCLTitleView.showClearUnread(isLogin)
        mCLUnloginView.visibility = if (isLogin) View.GONE else View.VISIBLE
        mLoginContainer.visibility = if (isLogin) View.VISIBLE else View.GONE
        mPbLoading.visibility = View.GONE
        mCLEmptyView.visibility = View.GONE
        mNotificationView.visibility =
            if (MsgBoxInterface.getInstance().isChatMsgSwitchOn) View.GONE else View.VISIBLE

        // When the network is up the banner is hidden here, even if it was showing an IM kick-off
        // before; refreshDisconnectStatus can show it again later.
        if (mPresenter.isNetworkAvailable()) {
            mCLDisconnectView.visibility = View.GONE
        } else {
            mCLDisconnectView.show(CLDisconnectedType.NETWORK)
        }
        mRVConversationList.visibility = View.GONE
        // The adapter reports a row action and its conversation id, and each action type maps to
        // one presenter call.
        mCLAdapter = ConversationListAdapter(
            requireContext(),
            CLDiffCallback()
        ) { actionType, conversationId ->
            when (actionType) {
                ConversationListAdapter.ActionType.PIN -> mPresenter.pinConversation(
                    conversationId
                )
                ConversationListAdapter.ActionType.UNPIN -> mPresenter.unpinConversation(
                    conversationId
                )
                ConversationListAdapter.ActionType.REMOVE -> mPresenter.removeConversation(
                    conversationId
                )
                ConversationListAdapter.ActionType.MUTE -> mPresenter.muteConversation(
                    conversationId
                )
                ConversationListAdapter.ActionType.UNMUTE -> mPresenter.unmuteConversation(
                    conversationId
                )
            }
        }
        mRVConversationList.adapter = mCLAdapter

        // Runs last so the sync notice is decided after the other panels are reset.
        showConversationsSyncedView(isLogin)
    }


    private fun showConversationsSyncedView(isLogin: Boolean) {
        // The checks run in order: signed-out users, any local sync status other than -2, and a
        // notice already accepted each hide the view. Only when all three pass is it shown.
        if (!isLogin) {
            mCLSyncView.visibility = View.GONE
            return
        }

        // 仅在本地同步状态为 -2 时显示
        if (BizSyncStatus.loadSyncStatusFromLocal(MemberInterface.getInstance().memberSeq) != -2) {
            mCLSyncView.visibility = View.GONE
            return
        }

        // 已经显示过了
        if (PreferenceHelper.getBoolean2(context, mSyncSpKey, false)) {
            mCLSyncView.visibility = View.GONE
            return
        }

        // The exposure event fires every time this point is reached, so each resetView that shows
        // the notice records another exposure.
        mCLSyncView.visibility = View.VISIBLE
        BusinessTrackInterface.getInstance().onExposureEvent(
            pageInfo,
            "AccioImSyncedNoticeExpose",
            "1",
            TrackMap()
        )
    }


    override fun getAnalyticsTrackPageEnterParams(): TrackMap {
        // Signed-in users get the base class parameters. Signed-out users get isTab=true and
        // isLogin=false.
        return if (MemberInterface.getInstance().cloudAccountExist()) {
            super.getAnalyticsTrackPageEnterParams()
        } else {
            TrackMap(
                "isTab",
                "true"
            ).apply { this.put("isLogin", "false") }
        }
    }

    override fun isNeedImmersive() = false

    override fun renderImmersionState() {
        if (immersionBar == null) {
            immersionBar = ImmersionBar.with(this)
        }
        // isNeedImmersive returns false, so this branch always runs: the status bar gets the
        // surface_1 color, with dark icons in light mode and light icons in dark mode.
        if (!isNeedImmersive()) {
            immersionBar?.fitsSystemWindows(false)
                ?.statusBarColor(R.color.accio_surface_1)
                ?.statusBarDarkFont(!ThemeUtils.isDarkMode())
        }
        immersionBar?.init()
    }

    override fun showLoading() {
        // The list and the empty view are hidden together so only the progress bar is visible
        // until the next refresh.
        mPbLoading.visibility = View.VISIBLE
        mRVConversationList.visibility = View.GONE
        mCLEmptyView.visibility = View.GONE
    }

    override fun refreshConversationList(conversations: List<CLItemDisplayModel>?) {
        mRVConversationList.visibility = View.VISIBLE

        // 保存滚动位置，在数据更新后恢复
        val firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition()
        val firstVisibleView = mLayoutManager.findViewByPosition(firstVisiblePosition)
        // Position and pixel offset are taken before submitting. For example, if item 3 is first
        // visible with its top at -40px, the callback scrolls back to item 3 at -40px after
        // diffing, so new rows inserted above do not shift what the user sees.
        val topOffset = firstVisibleView?.top ?: 0

        // 使用submitList更新数据，更新完成后恢复滚动位置
        mCLAdapter.submitList(conversations) {
            // 数据更新完成后，恢复滚动位置
            mLayoutManager.scrollToPositionWithOffset(firstVisiblePosition, topOffset)
        }

        // A null list and an empty list are treated the same: the empty view is shown and
        // clear-unread is hidden.
        if (!conversations.isNullOrEmpty()) {
            mCLEmptyView.visibility = View.GONE
            mCLTitleView.showClearUnread(true)
        } else {
            mCLEmptyView.visibility = View.VISIBLE
            mCLTitleView.showClearUnread(false)
        }
        // The loading indicator is hidden on every refresh, whatever the content.
        mPbLoading.visibility = View.GONE
        ViewLoadStateHelper.markLoaded(view)
    }

    override fun refreshDisconnectStatus(networkDisconnected: Boolean, imKickOff: Boolean) {
        // A network outage takes priority over an IM kick-off, and the banner is hidden only when
        // neither applies.
        if (networkDisconnected) {
            mCLDisconnectView.show(CLDisconnectedType.NETWORK)
            return
        }
        if (imKickOff) {
            mCLDisconnectView.show(CLDisconnectedType.IM)
            return
        }
        mCLDisconnectView.visibility = View.GONE
    }

    override fun refreshMemberLoginStatus(isLogin: Boolean) {
        // The whole view is rebuilt, including a new adapter, rather than toggling a few panels.
        resetView(isLogin)
    }

    /**
     * The signed-out page name here is Messengerchatlist_unlogin, while getCurrentPageName returns
     * MessagerNotSign for the same case.
     */
    override fun getPageInfo() =
        if (MemberInterface.getInstance().cloudAccountExist()) {
            PageTrackInfo("Messengerchatlist")
        } else {
            PageTrackInfo("Messengerchatlist_unlogin")
        }

}
