/*
 * Contract for the home screen controller: back handling returns whether the press was consumed,
 * plus account, sidebar and agent-sync callbacks; visibility and unread hooks default to no-ops.
 */
package com.galnetra.work.home

internal interface AccioWorkHomeController {
    fun handleBackPressed(): Boolean
    fun bindSidebarOpener(opener: Runnable?)
    fun onAccountLogin(accountId: String)
    fun onAccountLogout(accountId: String?)
    fun syncSelectedAgent()
    fun onHomeVisibilityChanged(visible: Boolean) = Unit
    fun refreshUnreadIndicators() = Unit
}
