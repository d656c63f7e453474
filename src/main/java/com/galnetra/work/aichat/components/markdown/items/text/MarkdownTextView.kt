package com.galnetra.work.aichat.components.markdown.items.text

import android.content.Context
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.style.UpdateAppearance
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.galnetra.android.markdown.span.LinkSpan
import unnamed.Fade

/**
 * Text view for rendered markdown: shows a spanned text, hands tapped links to a listener
 * instead of opening them, reports the start and end of a text selection, and draws the
 * typewriter fades over the newest characters.
 */
class MarkdownTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    /** Called with the tapped link's url; without it the span's own click runs. */
    var onLinkClickListener: ((View?, String) -> Unit)? = null

    /** Called when a text selection starts, before the selection menu shows. */
    var beforeTextSelection: (() -> Unit)? = null

    /** Called when the selection menu closes. */
    var onTextSelectionFinished: (() -> Unit)? = null

    private var fades: List<Fade> = emptyList()
    private var fadeSpans: List<FadeSpan> = emptyList()

    private class FadeSpan(val fade: Fade) : CharacterStyle(), UpdateAppearance {
        var opacity = 1f
        override fun updateDrawState(tp: TextPaint) {
            tp.alpha = (tp.alpha * opacity).toInt()
        }
    }

    init {
        setTextIsSelectable(true)
        customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                beforeTextSelection?.invoke()
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

            override fun onDestroyActionMode(mode: ActionMode?) {
                onTextSelectionFinished?.invoke()
            }
        }
    }

    fun setOnLinkClickListener(listener: LinkSpan.OnLinkClickListener?) {
        onLinkClickListener = listener?.let { l -> { view, url -> l.onLinkClick(view, url) } }
    }

    /** Shows [text] as a spannable, so fades can be laid over it later; null shows nothing. */
    fun setMarkdownText(text: CharSequence?) {
        fadeSpans = emptyList()
        setText(if (text is Spannable) text else SpannableString(text ?: ""), BufferType.SPANNABLE)
        applyFades(SystemClock.uptimeMillis())
    }

    /** Replaces the fades drawn over the current text; an empty list shows it fully. */
    fun setFadeRanges(fades: List<Fade>) {
        this.fades = fades
        val spannable = text as? Spannable
        fadeSpans.forEach { spannable?.removeSpan(it) }
        fadeSpans = emptyList()
        applyFades(SystemClock.uptimeMillis())
    }

    /** Moves every fade to its opacity at [now]; finished fades draw at full opacity. */
    fun advanceFade(now: Long) {
        val spannable = text as? Spannable ?: return
        var changed = false
        for (span in fadeSpans) {
            val opacity = span.fade.progress(now)
            if (span.opacity != opacity) {
                span.opacity = opacity
                changed = true
            }
        }
        if (changed) {
            // Setting the spans again makes the text redraw with the new opacity.
            fadeSpans.forEach {
                val start = spannable.getSpanStart(it)
                val end = spannable.getSpanEnd(it)
                if (start >= 0) spannable.setSpan(it, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    private fun applyFades(now: Long) {
        val spannable = text as? Spannable ?: return
        fadeSpans = fades
            .filter { it.from >= 0 && it.to <= spannable.length && it.to > it.from }
            .map { fade ->
                FadeSpan(fade).also {
                    it.opacity = fade.progress(now)
                    spannable.setSpan(it, fade.from, fade.to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = onLinkClickListener
        val spannable = text as? Spannable
        if (listener != null && spannable != null && event.action == MotionEvent.ACTION_UP && !hasSelection()) {
            val layout = layout
            if (layout != null) {
                val x = event.x.toInt() - totalPaddingLeft + scrollX
                val y = event.y.toInt() - totalPaddingTop + scrollY
                val line = layout.getLineForVertical(y)
                val offset = layout.getOffsetForHorizontal(line, x.toFloat())
                val link = spannable.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
                if (link != null) {
                    if (link is URLSpan) listener(this, link.url) else link.onClick(this)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
