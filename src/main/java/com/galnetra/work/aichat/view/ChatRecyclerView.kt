package com.galnetra.work.aichat.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * Message list of the chat screen. Besides the plain list it can draw a page transition: a
 * snapshot of the outgoing page (captureMessagePage) slides up by pageTransitionProgress of the
 * list height while the new content follows from below.
 */
class ChatRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    /** Snapshot of the page being left; null when no transition is drawn. */
    var outgoingPage: Bitmap? = null

    /** 0 = the outgoing page fills the list, 1 = the new content fills it. */
    var pageTransitionProgress: Float = 0f

    /** Draws the list as it is now into a bitmap, or null before it has a size. */
    fun captureMessagePage(): Bitmap? {
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    override fun dispatchDraw(canvas: Canvas) {
        val page = outgoingPage
        if (page == null || page.isRecycled) {
            super.dispatchDraw(canvas)
            return
        }
        val shift = height * pageTransitionProgress
        var save = canvas.save()
        canvas.translate(0f, -shift)
        canvas.drawBitmap(page, 0f, 0f, null)
        canvas.restoreToCount(save)
        save = canvas.save()
        canvas.translate(0f, height - shift)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }
}
