/*
 * An ImageView that clips its content to a rounded rectangle whose corner radius is half its
 * width, which makes a circle when the view is square. It shows either a bitmap or, through
 * setDefaultAvatar, a CLAvatarDefaultDrawable background carrying the uppercased nickname and no
 * image.
 */
package com.alibaba.hermes.im.conversationlist.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import java.util.Locale

/**
 * 圆角矩形
 */
class CLRoundAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val mDefaultDrawable: CLAvatarDefaultDrawable = CLAvatarDefaultDrawable(context)

    private val mPath: Path = Path()

    private fun clipRound(canvas: Canvas) {
        val radius = width / 2

        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        mPath.reset()
        mPath.addRoundRect(rect, radius.toFloat(), radius.toFloat(), Path.Direction.CW)
        canvas.clipPath(mPath)
    }

    override fun onDraw(canvas: Canvas) {
        // The clip is applied before super.onDraw, so it limits only the image; View draws the
        // background before onDraw.
        clipRound(canvas)
        super.onDraw(canvas)
    }

    fun setAvatar(bitmap: Bitmap) {
        setBackgroundDrawable(null)
        setImageBitmap(bitmap)
    }

    fun setDefaultAvatar(nickName: String) {
        setBackgroundDrawable(mDefaultDrawable)
        // Locale.ROOT keeps the uppercasing the same whatever the device's locale is.
        val text = nickName.uppercase(Locale.ROOT)
        mDefaultDrawable.setText(text)
        setImageBitmap(null)
    }
}
