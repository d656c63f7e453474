/*
 * Draws a dark guide bubble with message text, a close button and an upward pointer. The view
 * draws its own background: a rounded rectangle below an 8dp top band and a triangle rising into
 * that band. The host aims the pointer with pointerX, sets text and width limits with bind, and
 * receives taps through onBodyClick and onClose.
 */
package com.galnetra.work.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import kotlin.math.max
import kotlin.math.min

/**
 * 工作环境引导气泡：顶部画一个向上的小尖角，右侧是关闭按钮。点击正文和关闭按钮
 * 分别通过 [onBodyClick]、[onClose] 抛给宿主处理。
 */
internal class WorkEnvironmentGuideView(context: Context) : LinearLayout(context) {

    var onClose: (() -> Unit)? = null
    var onBodyClick: (() -> Unit)? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(40, 44, 48) }
    private val path = Path()
    private val label = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setPadding(dp(16), dp(12), 0, dp(12))
    }

    /**
     * 尖角顶点的 x 坐标（本视图坐标系），绘制时会夹在气泡宽度范围内。
     */
    var pointerX: Float = dp(28).toFloat()
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The 8dp top padding keeps the children below the band that onDraw uses for the pointer.
        setPadding(0, dp(8), dp(4), 0) // 顶部留出给尖角的空间
        // LinearLayout skips onDraw by default, so without this the bubble background would never
        // be painted.
        setWillNotDraw(false)
        setOnClickListener { onBodyClick?.invoke() }

        addView(label, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_work_sheet_close)
            setColorFilter(Color.WHITE)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            contentDescription = context.getString(R.string.work_agent_install_close)
            setOnClickListener { onClose?.invoke() }
        }, LayoutParams(dp(44), dp(44)).apply { gravity = Gravity.TOP })
    }

    /**
     * Rounds half up, e.g. 28 at density 2.625 is 73.5, plus 0.5 gives 74 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun bind(text: String, maxWidth: Int) {
        if (label.text != text) label.text = text
        // Reserves 48dp for the 44dp close button plus 4dp end padding, with a 32dp floor: 300dp
        // gives 252dp, and 60dp gives 32dp.
        val labelMaxWidth = max(maxWidth - dp(48), dp(32))
        if (label.maxWidth != labelMaxWidth) label.maxWidth = labelMaxWidth
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until the view is taller than the pointer band.
        if (width <= 0 || height <= dp(8)) return
        val bodyBottom = height.toFloat() - dp(8)
        // The radius is capped at 12dp, half the width and half the body height, so a short or
        // narrow bubble still gets a valid rounded shape.
        val radius = min(dp(12).toFloat(), min(width / 2f, bodyBottom / 2f))
        canvas.drawRoundRect(0f, dp(8).toFloat(), width.toFloat(), height.toFloat(), radius, radius, fill)
        // 尖角中心夹在离左右边缘至少 cornerHalfWidth 的范围内
        val cornerHalfWidth = min(dp(20).toFloat(), width / 2f)
        // Because cornerHalfWidth is at most half the width, the range is never inverted; on a
        // 200dp-wide bubble a pointerX of 5dp is drawn at 20dp.
        val pointerCenterX = pointerX.coerceIn(cornerHalfWidth, width - cornerHalfWidth)
        val cornerHeight = min(dp(8).toFloat(), cornerHalfWidth)
        path.reset()
        // The base sits 1px below the rectangle's top edge so the triangle overlaps the body and
        // leaves no visible seam.
        path.moveTo(pointerCenterX - cornerHeight, dp(8) + 1f)
        path.lineTo(pointerCenterX, 0f)
        path.lineTo(pointerCenterX + cornerHeight, dp(8) + 1f)
        path.close()
        canvas.drawPath(path, fill)
    }
}
