/*
 * Bottom action bar for a detail page that holds a chat button and a visit-site button, inflated
 * into this horizontal LinearLayout. Callers attach click listeners and then call
 * setVisibilityByDataSource. That method shows exactly one button for the given source string and
 * restyles the visit-site button when it is the one shown.
 */
package com.galnetra.android.product.detail.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R

class DetailBottomActionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val btnChatNow: TextView
    private val btnVisitSite: TextView
    private var dataSource: String? = null

    init {
        orientation = HORIZONTAL
        setBackgroundResource(R.color.accio_surface_1)
        val pad = resources.getDimensionPixelOffset(R.dimen.dimen_standard_s3)
        setPadding(pad, pad, pad, pad)
        // Passing this as the root attaches the inflated children, so findViewById can only run
        // after this call.
        inflate(context, R.layout.layout_detail_bottom_action_view, this)
        btnChatNow = findViewById(R.id.btn_chat_now)
        btnVisitSite = findViewById(R.id.btn_visit_site)
    }

    private fun applyMajorStyle(btn: TextView) {
        btn.setBackgroundResource(R.drawable.accio_dpl_selector_btn_major)
        btn.setTextColor(context.getColor(R.color.accio_inverse_on))
    }

    private fun applyMinorStyle(btn: TextView) {
        btn.setBackgroundResource(R.drawable.accio_dpl_selector_btn_minor)
        btn.setTextColor(context.getColor(R.color.accio_on_primary))
    }

    fun setOnChatNowClickListener(listener: OnClickListener) {
        btnChatNow.setOnClickListener(listener)
    }

    fun setOnVisitSiteClickListener(listener: OnClickListener) {
        btnVisitSite.setOnClickListener(listener)
    }

    /**
     * The match is exact and case-sensitive. "Alibaba.com" shows only chat and leaves the
     * visit-site style unchanged. "1688.com" shows visit-site with the minor style, and any other
     * value shows visit-site with the major style.
     */
    fun setVisibilityByDataSource(dataSource: String) {
        this.dataSource = dataSource
        if (dataSource == "Alibaba.com") {
            btnChatNow.visibility = VISIBLE
            btnVisitSite.visibility = GONE
        } else if (dataSource == "1688.com") {
            btnChatNow.visibility = GONE
            btnVisitSite.visibility = VISIBLE
            applyMinorStyle(btnVisitSite)
        } else {
            btnChatNow.visibility = GONE
            btnVisitSite.visibility = VISIBLE
            applyMajorStyle(btnVisitSite)
        }
    }

}
