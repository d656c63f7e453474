package com.galnetra.android.part

import android.alibaba.support.base.activity.ParentBaseActivity
import android.os.Bundle
import androidx.lifecycle.ViewModel

/** A page built of parts: it hands them its arguments, shared view models and activity, and relays their actions. */
interface IPartHost {
    val hostArguments: Bundle?
    val hostActivity: ParentBaseActivity?

    /** Tells every part of the page about an action. */
    fun broadcast(action: String, data: Any?)

    /** The page's view model of this class (shared by all its parts). */
    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T?
}
