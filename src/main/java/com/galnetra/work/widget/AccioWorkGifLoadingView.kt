/*
 * Shows a GIF loading indicator that starts hidden. startLoading makes it visible, asks
 * ScrawlerManager to load the GIF into this view once, and starts the drawable if it is
 * Animatable. stopLoading stops playback and hides the view. The loading flag lets
 * onAttachedToWindow restart playback after a detach has stopped it.
 */
package com.galnetra.work.widget

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.alibaba.intl.android.picture.ScrawlerManager

/**
 * GIF 加载动画组件，直接继承 AppCompatImageView。
 */
class AccioWorkGifLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var loading = false
    /**
     * Set by the first startLoading call, so later calls only restart the current drawable and do
     * not issue another load.
     */
    private var loadRequested = false

    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
        this.visibility = GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loading) {
            (drawable as? Animatable)?.start()
        }
    }

    override fun onDetachedFromWindow() {
        (drawable as? Animatable)?.stop()
        super.onDetachedFromWindow()
    }

    /**
     * 显示 GIF 加载动画。
     */
    fun startLoading() {
        loading = true
        visibility = VISIBLE
        if (!loadRequested) {
            loadRequested = true
            ScrawlerManager.load(LOADING_GIF_URL, this)
        }
        (drawable as? Animatable)?.start()
    }

    /**
     * 停止 GIF 播放并隐藏控件。
     */
    fun stopLoading() {
        loading = false
        (drawable as? Animatable)?.stop()
        visibility = GONE
    }

    companion object {
        const val LOADING_GIF_URL =
            "https://cdn.example/images/loading-160.gif"
    }
}
