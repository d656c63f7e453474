/*
 * Lets sidebar code open, close or collapse the sidebar, navigate home, and query unread badge and
 * notification counts.
 */
package com.galnetra.work.sidebar

interface SidebarHost {
    fun closeSidebar()
    fun closeSidebarImmediately()
    fun collapseSidebarToHome()
    fun refreshSidebarNotificationUnread()
    fun sidebarUnreadBadgeCount(): Int
    fun sidebarNotificationUnreadCount(): Int
    fun openSidebar()
    fun openSidebarMessenger()
    fun openHome()
}
