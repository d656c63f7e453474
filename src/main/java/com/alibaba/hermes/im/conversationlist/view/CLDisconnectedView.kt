/*
 * Shows a colored banner with an info icon and one of two underlined messages, depending on
 * whether the IM link or the network is lost. Both messages are built once, at construction, from
 * string resources, and show picks the one for the given type. A click runs the login listener in
 * the IM case or shows a short error toast in the network case. Before show is first called, a
 * click does nothing.
 */
package com.alibaba.hermes.im.conversationlist.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.header.utils.ScreenUtils

import unnamed.ToastHelper

/**
 * 断链提示条：IM 断链时点击重新登录，无网络时点击弹出提示
 */
class CLDisconnectedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * This is null until show is first called. It also lets show skip resetting the text when the
     * type is unchanged.
     */
    private var mCLDisconnectedType: CLDisconnectedType? = null

    private val BG_COLOR = ContextCompat.getColor(getContext(), R.color.accio_functional_error_container)

    /**
     * Both texts are built during construction, so the strings and their placeholder check are
     * read once for each view instance.
     */
    private val mNetworkDisconnectText: CharSequence = buildNetworkDisconnectText()
    private val mIMDisconnectText: CharSequence = buildIMDisconnectText()

    /**
     * This must be set through setOnLoginIMListener before the banner is clicked in the IM state,
     * since reading an unset lateinit throws.
     */
    private lateinit var mLoginIMListener: () -> Unit

    init {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setBackgroundColor(BG_COLOR)
        setPadding(PADDING_HORIZONTAL, PADDING_VERTICAL, PADDING_HORIZONTAL, PADDING_VERTICAL)
        gravity = Gravity.CENTER_VERTICAL
        // This is paired with a transparent highlight color so that touching the text does not
        // tint it.
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT

        // setCompoundDrawables
        val drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_cl_info)
        if (drawable != null) {
            // Drawables passed to setCompoundDrawables need explicit bounds, so the icon is given
            // its intrinsic size here.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            setCompoundDrawables(drawable, null, null, null)
            compoundDrawablePadding = DRAWABLE_PADDING
        }

        setOnClickListener {
            when (mCLDisconnectedType) {
                null -> {
                    // none to do
                }
                CLDisconnectedType.IM -> {
                    mLoginIMListener()
                }
                CLDisconnectedType.NETWORK -> {
                    showNoNetworkToast()
                }
            }
        }
    }

    private fun buildIMDisconnectText(): CharSequence {
        val mainString = resources.getString(R.string.cl_im_disconnect_main)
        val extraString = resources.getString(R.string.cl_im_disconnect_extra)
        // The main string must contain {{0}}. A debug build fails at once; otherwise the banner
        // text becomes empty.
        if (!mainString.contains("{{0}}")) {
            return if (SourcingBase.getInstance().runtimeContext.isDebug) {
                throw RuntimeException("cl_im_disconnect_main mast has placeHolder {{0}}!")
            } else {
                ""
            }
        }
        val mergeString = mainString.replace("{{0}}", extraString)
        // This underlines the first occurrence of the inserted text. For example, main "Tap {{0}}
        // now" with extra "here" gives "Tap here now", with the span covering indices 4 to 8.
        val start = mergeString.indexOf(extraString)
        val end = start + extraString.length
        val spanString = SpannableString(mergeString)
        spanString.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return spanString
    }

    /**
     * This does the same placeholder merge and underline as buildIMDisconnectText, using the
     * network strings.
     */
    private fun buildNetworkDisconnectText(): CharSequence {
        val mainString = resources.getString(R.string.cl_network_disconnect_main)
        val extraString = resources.getString(R.string.cl_network_disconnect_extra)
        if (!mainString.contains("{{0}}")) {
            return if (SourcingBase.getInstance().runtimeContext.isDebug) {
                throw RuntimeException("cl_network_disconnect_main mast has placeHolder {{0}}!")
            } else {
                ""
            }
        }
        val mergeString = mainString.replace("{{0}}", extraString)
        val start = mergeString.indexOf(extraString)
        val end = start + extraString.length
        val spanString = SpannableString(mergeString)
        spanString.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return spanString
    }

    private fun showNoNetworkToast() {
        ToastHelper.showToast(context, resources.getString(R.string.common_error), Toast.LENGTH_SHORT)
    }

    fun setOnLoginIMListener(listener: () -> Unit) {
        mLoginIMListener = listener
    }

    fun show(type: CLDisconnectedType) {
        visibility = View.VISIBLE
        // The text is replaced only when the type changes, while visibility is set on every call.
        if (mCLDisconnectedType != type) {
            val content = when (type) {
                CLDisconnectedType.IM -> mIMDisconnectText
                CLDisconnectedType.NETWORK -> mNetworkDisconnectText
            }
            setText(content)
            mCLDisconnectedType = type
        }
    }

    companion object {
        private val PADDING_HORIZONTAL = ScreenUtils.dp2px(16f)
        private val PADDING_VERTICAL = ScreenUtils.dp2px(11f)
        private val DRAWABLE_PADDING = ScreenUtils.dp2px(8f)
    }
}
