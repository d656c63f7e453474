package com.alibaba.hermes.im.conversationlist.view

import android.alibaba.member.base.MemberInterface
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils

/**
 * des: conversation list layout
 */
class CLUnloginView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cl_unlogin, this)
        // Runs after inflation, so the layout's children are already attached when padding and
        // gravity are set.
        initSelf()
        initChildren()
    }

    private fun initChildren() {
        val editButton = findViewById<View>(R.id.btn_sign_in_or_up)
        editButton.setOnClickListener {
            MemberInterface.getInstance().startSignIn(Bundle().apply {
                // Tells the sign-in flow it was started from the messenger screen.
                putString("scene", "messenger")
            })
        }
    }

    private fun initSelf() {
        orientation = VERTICAL
        // 40dp padding on every side around the horizontally centred content.
        val padding = ScreenUtils.dp2px(40f)
        setPadding(padding, padding, padding, padding)
        gravity = Gravity.CENTER_HORIZONTAL
    }

}
