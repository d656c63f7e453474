/*
 * Declares a factory that builds a bindable view holder from a context, the parent view group and
 * page tracking info.
 */
package com.galnetra.android.recyclerview.base

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import unnamed.BindableViewHolder

interface ViewHolderCreator {
    fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*>
}
