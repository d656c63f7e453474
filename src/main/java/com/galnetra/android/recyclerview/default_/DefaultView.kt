/*
 * Provides a fallback item view: an empty frame layout that accepts every chat item it is checked
 * against, draws nothing on refresh, and hands page info to the shared default handler, which does
 * nothing.
 */
package com.galnetra.android.recyclerview.default_

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.galnetra.android.recyclerview.base.ItemViewInterface
import unnamed.ChatItem2

class DefaultView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ItemViewInterface<ChatItem2> {
    override fun checkModel(model: ChatItem2): Boolean {
        return true
    }

    override fun refresh(model: ChatItem2) {

    }

    override fun setPageInfo(info: PageTrackInfo) {
        ItemViewInterface.PageInfoDefaults.setPageInfoDefault(this, info)
    }

}
