/*
 * Plays one video full screen from a URL passed in the launching intent. Launcher.start stores the
 * video URL and an optional cover URL as extras. onCreate inflates the layout, places the back
 * button, styles the status bar and then calls loadVideo, which builds a DoveVideoView driven by a
 * CompleteUIControllerAdapter and adds it to the container. The lifecycle callbacks pause, resume
 * and finally release that single player, and the adapter's screen-switch callbacks hide or show
 * the back button.
 */
package com.galnetra.android.product.detail.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.intl.android.header.utils.ScreenUtils
import com.alibaba.intl.android.material.bar.ImmersionBar
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.CompleteUIControllerAdapter
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio
import com.alibaba.sdk.android.mediaplayer.model.VideoTrackParams
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil
import com.alibaba.sdk.android.mediaplayer.videoview.DoveVideoView
import unnamed.ProductVideoFullscreenBinding

class VideoFullScreenActivity : AppCompatActivity(), CompleteUIControllerAdapter.OnScreenSwitchListener {

    private lateinit var binding: ProductVideoFullscreenBinding
    private var doveVideoView: DoveVideoView? = null
    private var isUserPaused = false

    companion object Launcher {
        private const val EXTRA_VIDEO_URL  = "extra_video_url"
        private const val EXTRA_COVER_URL  = "extra_cover_url"

        /**
         * A null coverUrl is still stored as an extra, so getStringExtra returns null later and no
         * cover image is set.
         */
        fun start(context: Context, videoUrl: String, coverUrl: String? = null) {
            val intent = Intent(context, VideoFullScreenActivity::class.java).apply {
                putExtra(EXTRA_VIDEO_URL, videoUrl)
                putExtra(EXTRA_COVER_URL, coverUrl)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ProductVideoFullscreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The order matters because initViews and loadVideo both read views from the binding,
        // which only exists after the inflate above.
        initViews()
        setupImmersionBar()
        loadVideo()
    }

    private fun initViews() {
        // The top margin equals the status bar height because fitsSystemWindows(false) lets
        // content draw under the status bar, and this keeps the back button below it.
        val statusBarHeight = ScreenUtils.getStatusBarHeight(this)
        (binding.ivBack.layoutParams as FrameLayout.LayoutParams).topMargin = statusBarHeight
        binding.ivBack.setOnClickListener { finish() }
    }

    private fun loadVideo() {
        val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)
        val coverUrl = intent.getStringExtra(EXTRA_COVER_URL)

        // A null or empty URL closes the screen at once, and the return stops a player from being
        // built for it.
        if (videoUrl.isNullOrEmpty()) {
            finish()
            return
        }

        val uiAdapter = CompleteUIControllerAdapter(this).apply {
            if (!coverUrl.isNullOrEmpty()) setCoverImageUrl(coverUrl)
            setNeedLoadingProgress(true)
            setOnScreenSwitchListener(this@VideoFullScreenActivity)
        }

        // The URL is used as both the video id and the source; playback starts on its own and
        // stops at the end instead of looping.
        doveVideoView = DoveVideoView.Builder(
            this,
            VideoTrackParams("detail-fullscreen")
        )
            .setVideoId(videoUrl)
            .setVideoUrl(videoUrl)
            .setAutoStart(true)
            .setLazyLoading(true)
            .setAspectRatio(VideoAspectRatio.FIT_CENTER)
            .setUIControllerAdapter(uiAdapter)
            .setLoopPlay(false)
            .build()

        binding.videoContainer.addView(
            doveVideoView,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
    }

    private fun setupImmersionBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarColor(android.R.color.black)
            .statusBarDarkFont(false)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is stopped before it is released, then nulled so the safe calls in onPause
        // and onResume do nothing afterwards.
        doveVideoView?.stop()
        doveVideoView?.release()
        doveVideoView = null
    }

    override fun onPause() {
        super.onPause()
        doveVideoView?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Playback restarts on resume unless isUserPaused is true.
        if (!isUserPaused) doveVideoView?.start()
    }

    /**
     * Fullscreen mode hides the back button with an animation, and returning to normal screen
     * shows it again.
     */
    override fun onToFullScreen() {
        MediaLibUtil.showViewByAnimation(binding.ivBack, false)
    }

    override fun onToNormalScreen() {
        MediaLibUtil.showViewByAnimation(binding.ivBack, true)
    }
}
