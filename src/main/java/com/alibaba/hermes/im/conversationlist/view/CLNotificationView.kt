/*
 * Builds a dismissible horizontal banner from a layout, with a close button and a content line
 * whose inserted phrase is underlined. Tapping the content opens the settings route through the
 * app router. Tapping close hides the whole banner with GONE. The padding comes from standard
 * dimension resources.
 */
package com.alibaba.hermes.im.conversationlist.view

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import android.nirvana.core.bus.route.RouteConfig

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase

class CLNotificationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cl_notification, this)
        initSelf()
        initChildren()
    }

    private fun initChildren() {
        // GONE removes the banner from layout, and nothing here makes it visible again.
        findViewById<View>(R.id.iv_close).setOnClickListener { visibility = View.GONE }

        initContent()
    }

    private fun initContent() {
        val mainString = resources.getString(R.string.im_cl_notify_setting_content_main)
        val extraString = resources.getString(R.string.im_cl_notify_setting_content_extra)
        // Without {{0}}, a debug build throws. A release build returns early, leaving tv_content
        // with the text and click behavior from the layout.
        if (!mainString.contains("{{0}}")) {
            if (SourcingBase.getInstance().runtimeContext.isDebug) {
                throw RuntimeException("im_cl_notify_setting_content_main mast has placeHolder {{0}}!")
            } else {
                return
            }
        }
        val mergeString = mainString.replace("{{0}}", extraString)
        // indexOf finds the first match. For example, main "Turn on {{0}}" with extra
        // "notifications" underlines indices 8 to 21.
        val start = mergeString.indexOf(extraString)
        val end = start + extraString.length
        val spanString = SpannableString(mergeString)
        spanString.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        findViewById<TextView>(R.id.tv_content).run {
            text = spanString
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            // The whole TextView is clickable, not just the underlined phrase, because no
            // ClickableSpan is attached.
            setOnClickListener {
                RouteConfig.getInstance().getRouter().jumpPage(context, "enalibaba://settings")
            }
        }
    }

    private fun initSelf() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.bg_cl_notification)

        // The s4 dimension gives the horizontal padding and s3 the vertical padding.
        context.resources.getDimensionPixelSize(R.dimen.dimen_standard_s4).run {
            val vHorizontal = context.resources.getDimensionPixelSize(R.dimen.dimen_standard_s3)
            setPadding(this, vHorizontal, this, vHorizontal)
        }
    }
}
