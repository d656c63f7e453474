/*
 * Finds the sidebar drawer by its view tag, attaches the sidebar fragment, and opens, closes or
 * queries that drawer, always at the same gravity value. It also tracks how each drawer open began
 * for analytics and keeps a weak host reference for unread counts. A shared flow relays sidebar
 * events to collectors. setSettingsPresenter must run before showSettings.
 */
package unnamed

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.galnetra.android.sliding.CustomDrawerLayout
import com.galnetra.work.sidebar.SidebarFragment
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsPresenter
import com.galnetra.work.sidebar.SidebarVideoTutorials
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 侧边栏管理器。
 *
 * 管理侧边栏的显示/隐藏及生命周期。
 *
 * 使用方式：
 * 1. 在 Activity 中放置 `<com.galnetra.android.sliding.CustomDrawerLayout tag="accio_sidebar_drawer_layout">`
 * 2. 调用 `SidebarManager.showSidebar(activity, containerViewId)` 初始化侧边栏
 * 3. 调用 `SidebarManager.closeSidebar(activity)` 关闭侧边栏
 */
object SidebarManager {

    const val sidebarFragmentTag = "accio_sidebar_fragment"

    const val drawerLayoutTag = "accio_sidebar_drawer_layout"
    /**
     * Keys are held weakly, so a drawer can be collected with its activity; an entry only means a
     * listener was already added to that drawer.
     */
    private val drawerStates = WeakHashMap<CustomDrawerLayout, Boolean>()

    /**
     * Weak, so a host that is gone reads as null, and hasUnread then counts its badges as zero.
     */
    private var hostRef: WeakReference<SidebarHost?> = WeakReference<SidebarHost?>(null)

    /**
     * Reading this before setSettingsPresenter throws UninitializedPropertyAccessException, so
     * showSettings depends on that call order.
     */
    private lateinit var settingsPresenter: SidebarSettingsPresenter

    /**
     * No replay, one extra slot: tryEmit succeeds with no collectors (the event is dropped), and
     * while a collector has not taken the buffered event a further tryEmit returns false and is
     * lost.
     */
    private val sidebarEvents: MutableSharedFlow<UnitValue> = MutableSharedFlow(extraBufferCapacity = 1)

    val eventFlow: SharedFlow<UnitValue> = sidebarEvents.asSharedFlow()

    @JvmStatic
    fun setHost(host: SidebarHost) {
        hostRef = WeakReference(host)
    }

    val host: SidebarHost?
        get() = hostRef.get()

    @JvmStatic
    fun setSettingsPresenter(presenter: SidebarSettingsPresenter) {
        settingsPresenter = presenter
    }

    @JvmStatic
    fun notifySidebarEvent() {
        sidebarEvents.tryEmit(UnitValue)
    }

    fun hasUnread(): Boolean {
        val h = host
        // A missing host yields 0, so only the tutorial check can make this true.
        val accioUnread = (h?.sidebarUnreadBadgeCount() ?: 0) > 0
        val notificationUnread = (h?.sidebarNotificationUnreadCount() ?: 0) > 0
        return notificationUnread || accioUnread || SidebarVideoTutorials.shouldShowTutorial()
    }

    /**
     * 初始化侧边栏 Fragment 并注册抽屉监听。
     *
     * @param activity 宿主 Activity（需要是 FragmentActivity）
     * @param sidebarContainerId 侧边栏 Fragment 容器的 View ID
     * @return 创建或已存在的 SidebarFragment 实例
     */
    @JvmStatic
    fun showSidebar(activity: FragmentActivity, @IdRes sidebarContainerId: Int): SidebarFragment? {
        val fm = activity.supportFragmentManager
        // Reusing the tagged fragment keeps repeated calls from stacking a second sidebar fragment
        // in the container.
        val cachedFragment = fm.findFragmentByTag(sidebarFragmentTag) as? SidebarFragment
        val fragment = cachedFragment
            ?: SidebarFragment().also { newFragment ->
                fm.beginTransaction()
                    .replace(
                        sidebarContainerId,
                        newFragment,
                        sidebarFragmentTag
                    )
                    .commitAllowingStateLoss()
            }

        findDrawerLayout(activity)?.let { drawer ->
            if (drawerStates.put(drawer, true) == null) {
                // Weak so the listener held by the drawer does not keep the fragment alive.
                val weakFragment = WeakReference(fragment)
                // For example, an activity class named ChatActivity reports "chat"; any name
                // without "Chat" reports "home".
                val screenName = if (activity.javaClass.simpleName.contains("Chat")) "chat" else "home"

                drawer.addDrawerListener(object : CustomDrawerLayout.DrawerListener() {
                    // 记录本次打开方式："menu" 或 "swipe"
                    var openSource = "menu"

                    // Reset after closing so a later programmatic open reports "menu" unless a
                    // drag starts first.
                    override fun onDrawerClosed(drawerView: View) {
                        weakFragment.get()?.trackCompletedClose()
                        openSource = "menu"
                    }

                    override fun onDrawerOpened(drawerView: View) {
                        weakFragment.get()?.trackCompletedOpen(screenName, openSource)
                    }

                    override fun onDrawerStateChanged(newState: Int) {
                        // A drag (state 1) starting while not fully open means this open is a
                        // swipe.
                        if (newState == 1 && !drawer.isDrawerOpen(8388611)) {
                            openSource = "swipe"
                        }
                        // Settling at state 0 with nothing visible, as after an abandoned swipe,
                        // resets the source.
                        if (newState == 0 && !drawer.isDrawerVisible(8388611)) {
                            openSource = "menu"
                        }
                    }
                })
            }
        }

        return fragment
    }

    /**
     * 显示侧边栏设置页。
     */
    @JvmStatic
    fun showSettings(activity: FragmentActivity) {
        settingsPresenter.show(activity)
    }

    /**
     * 关闭侧边栏（如果已打开）。
     */
    @JvmStatic
    fun closeSidebar(activity: Activity) {
        findDrawerLayout(activity)?.closeDrawer(8388611)
    }

    /**
     * 立即关闭侧边栏（无动画）。
     */
    @JvmStatic
    fun closeSidebarImmediately(activity: Activity) {
        findDrawerLayout(activity)?.closeDrawer(8388611, false)
    }

    /**
     * 打开侧边栏。
     */
    @JvmStatic
    fun openSidebar(activity: Activity) {
        findDrawerLayout(activity)?.openDrawer(8388611)
    }

    /**
     * 侧边栏是否完全打开。
     */
    @JvmStatic
    fun isSidebarOpen(activity: Activity): Boolean {
        return findDrawerLayout(activity)?.isDrawerOpen(8388611) == true
    }

    /**
     * 侧边栏是否可见（包括正在滑动的）。
     */
    @JvmStatic
    fun isSidebarVisible(activity: Activity): Boolean {
        return findDrawerLayout(activity)?.isDrawerVisible(8388611) == true
    }

    /**
     * 启用/禁用侧边栏滑动。
     */
    @JvmStatic
    fun setSidebarEnabled(activity: Activity, enabled: Boolean) {
        val drawer = findDrawerLayout(activity) ?: return
        // The lock mode is reset to 0 both ways; enabling or disabling is done only through
        // setSlideEnabled.
        drawer.setDrawerLockMode(0, 8388611)
        drawer.setSlideEnabled(enabled)
    }

    /**
     * 按 tag 查找侧边栏 DrawerLayout。
     */
    @JvmStatic
    fun findDrawerLayout(activity: Activity): CustomDrawerLayout? {
        // Searches the whole window view tree, so any layout using this tag is found and null
        // comes back when none is attached.
        return activity.window.decorView.findViewWithTag(drawerLayoutTag)
    }

    /**
     * 查找 SidebarFragment。
     */
    @JvmStatic
    fun findSidebarFragment(fm: FragmentManager): SidebarFragment? {
        return fm.findFragmentByTag(sidebarFragmentTag) as? SidebarFragment
    }
}
