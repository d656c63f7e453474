/*
 * Pairs the account screen with its presenter: the presenter loads, refreshes and updates the
 * name, then reports back through the view's display, result and loading callbacks.
 */
package com.galnetra.android.home.settings.account

import com.galnetra.android.home.settings.biz.NameUpdateRequest
import com.galnetra.android.home.settings.biz.UpdateNameResult

interface AccountContract {

    interface View {
        fun showAccountInfo(displayName: String, email: String, maskedMobile: String?, avatarInitial: String)
        fun onNameUpdateResult(result: UpdateNameResult)
        fun onNameUnchanged()
        fun showLoading()
        fun hideLoading()
    }

    interface Presenter {
        fun loadAccountInfo()
        fun refreshAccountInfo(notifyNameUpdated: Boolean = false)
        fun updateName(request: NameUpdateRequest)
        fun destroy()
    }
}
