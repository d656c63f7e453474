package com.galnetra.android.product.detail.contract

import android.app.Activity
import unnamed.FloorKeyItem

/**
 * Product Detail 页面的 MVP 契约
 *
 * 定义 View 和 Presenter 之间的交互接口
 */
interface ProductDetailContract {

    /**
     * View 层接口 - Activity/Fragment 实现
     */
    interface View {
        /**
         * 展示楼层数据列表
         * @param items 楼层数据列表
         */
        fun showData(items: List<FloorKeyItem>)

        /**
         * 展示加载中视图
         */
        fun showLoading()

        /**
         * 隐藏加载中视图
         */
        fun hideLoading()

        /**
         * 获取 Activity 实例
         */
        fun getActivity(): Activity

        /**
         * 关闭页面
         */
        fun close()
    }

    /**
     * Presenter 层接口 - 业务逻辑处理
     */
    interface Presenter {
        /**
         * 处理 SendInquiry 按钮点击事件
         */
        fun handleSendInquiryClick()

        /**
         * 处理 VisitSite 按钮点击事件
         */
        fun handleVisitSiteClick()
    }
}
