package com.galnetra.android.recyclerview.base

import android.alibaba.support.analytics.PageTrackInfo
import unnamed.ChatItem2

/**
 * 页面必须实现的一个view拓展卡片接口.
 * @param <T> ChatModel base 的子类
 */
interface ItemViewInterface<T : ChatItem2> {
    /**
     * 检测model类，是否能被本itemviw消化
     * @param model
     */
    fun checkModel(model: ChatItem2): Boolean

    /**
     * 更新卡片内容
     */
    fun refresh(model: T)

    /**
     * 设置页面信息，方便埋点数据获取
     * @param pageTrackInfo pageInfo对象
     */
    fun setPageInfo(pageTrackInfo: PageTrackInfo)


    /**
     * Shared no-op for setPageInfo; views that delegate here ignore the page info.
     */
    object PageInfoDefaults {
        @JvmStatic
        fun <T : ChatItem2> setPageInfoDefault(targetView: ItemViewInterface<T>, pageTrackInfo: PageTrackInfo) {
            //nothing
        }
    }
}
