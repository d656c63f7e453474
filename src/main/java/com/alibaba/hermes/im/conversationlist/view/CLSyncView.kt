package com.alibaba.hermes.im.conversationlist.view

import android.content.Context
import android.graphics.Color
import android.nirvana.core.bus.route.RouteConfig
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alibaba.android.sourcingbase.SourcingBase

/**
 * des: conversation list layout
 */
class CLSyncView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Marker in the accio_dialog_conv_sync_content string that is replaced by the clickable
         * text. The match is exact and case-sensitive.
         */
        private const val SYNC_CONTENT_CLICK_PLACE_HOLDER = "{{0}}"
    }

    init {
        setBackgroundColor(ContextCompat.getColor(context, com.galnetra.android.app.R.color.color_88000000))
        View.inflate(context, com.galnetra.android.app.R.layout.layout_cl_sync_view, this)
        val syncContent = findViewById<TextView>(com.galnetra.android.app.R.id.tv_sync_content).apply {
            text = createSyncContentSpannable()
            // Without LinkMovementMethod the TextView never passes taps to the ClickableSpan. A
            // transparent highlight hides the press background.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
        }
    }

    fun setOnAcceptClickListener(listener: View.OnClickListener) {
        findViewById<View>(com.galnetra.android.app.R.id.tv_sync_accept).setOnClickListener(listener)
    }


    private fun createSyncContentSpannable(): SpannableString {
        val resources = context.resources
        val contentMain = resources.getString(com.galnetra.android.app.R.string.accio_dialog_conv_sync_content)
        val contentClick = resources.getString(com.galnetra.android.app.R.string.accio_dialog_auth_sync_click)

        // Only debug builds throw when the marker is missing. Other builds go on with the text
        // unchanged.
        validateContentTemplate(contentMain, SYNC_CONTENT_CLICK_PLACE_HOLDER)
        // Every occurrence of the marker is replaced, not only the first.
        val completeContent = contentMain.replace(SYNC_CONTENT_CLICK_PLACE_HOLDER, contentClick, ignoreCase = false)
        val clickSpanRange = getClickSpanRange(completeContent, contentClick)


        return SpannableString(completeContent).apply {
            addUnderlineSpan(this, clickSpanRange)
            addClickableSpan(this, clickSpanRange)
        }
    }


    private fun validateContentTemplate(contentMain: String, placeHolder: String) {
        if (!contentMain.contains(placeHolder, ignoreCase = false)) {
            if (SourcingBase.getInstance().runtimeContext.isDebug()) {
                throw RuntimeException("accio_dialog_conv_sync_content must have placeHolder $placeHolder!")
            }
        }
    }

    /**
     * The start is the first occurrence of contentClick and the end is exclusive. For example,
     * "Read {{0}} now" with "terms" gives "Read terms now" and the range (5, 10).
     */
    private fun getClickSpanRange(completeContent: String, contentClick: String): Pair<Int, Int> {
        val clickStart = completeContent.indexOf(contentClick, 0, ignoreCase = false)
        val clickEnd = clickStart + contentClick.length
        return Pair(clickStart, clickEnd)
    }

    private fun addUnderlineSpan(spannable: SpannableString, range: Pair<Int, Int>) {
        // The inclusive flags only matter if text is inserted at the span edges, and
        // SpannableString text never changes.
        spannable.setSpan(UnderlineSpan(), range.first, range.second, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }

    private fun addClickableSpan(spannable: SpannableString, range: Pair<Int, Int>) {
        val clickableSpan = createTermsClickableSpan()
        spannable.setSpan(clickableSpan, range.first, range.second, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }

    private fun createTermsClickableSpan() = object : ClickableSpan() {
        override fun onClick(widget: View) {
            navigateToTermsPage()
        }

        // Draws the link black instead of the default link colour and keeps it underlined. This
        // matches the UnderlineSpan over the same range.
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }

    private fun navigateToTermsPage() {
        val termsUrl = "https://terms.example/legal-agreement/terms/user_authorization_agreement/20250307164759754/20250307164759754.html"
        // The router opens the fixed terms page in the current context.
        RouteConfig.getInstance().getRouter().jumpPage(context, termsUrl)
    }

}
