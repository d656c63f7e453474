/*
 * Inflates the empty-list layout into this vertical LinearLayout, pads it by 40dp on every side
 * and centers its children horizontally. The search button opens a route through the app router.
 */
package com.alibaba.hermes.im.conversationlist.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import android.nirvana.core.bus.route.RouteConfig

import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils

class CLEmptyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Inflating with this as the parent makes the layout's views children of this
        // LinearLayout, so initChildren can find the button.
        LayoutInflater.from(context).inflate(R.layout.layout_cl_empty, this)
        initSelf()
        initChildren()
    }

    private fun initChildren() {
        findViewById<View>(R.id.btn_start_search).setOnClickListener {
            RouteConfig.getInstance().getRouter().jumpPage(context, "enalibaba://sc-home?frag=Home&action=openInputInH5")
        }
    }

    private fun initSelf() {
        orientation = VERTICAL
        val padding = ScreenUtils.dp2px(40f)
        setPadding(padding, padding, padding, padding)
        gravity = Gravity.CENTER_HORIZONTAL
    }
}
