/*
 * Full-screen activity that plays one video URL taken from the launching intent, started through
 * the companion start method. onCreate builds the view tree in code (a black root, a full-size
 * container and a back button below the status bar), styles the status bar, then creates the
 * player view and puts it in the container. A missing URL finishes the activity before any player
 * exists. The controller's screen-switch events hide or show the back button, and the lifecycle
 * callbacks pause, restart, and finally stop and release the player.
 */
package com.galnetra.work.aichat.components.markdown.items.video

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils
import com.alibaba.intl.android.material.bar.ImmersionBar
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.CompleteUIControllerAdapter
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio
import com.alibaba.sdk.android.mediaplayer.model.VideoTrackParams
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil
import com.alibaba.sdk.android.mediaplayer.videoview.DoveVideoView
import unnamed.ColorResolver

/**
 * 视频全屏播放页
 */
class WorkVideoFullScreenActivity : AppCompatActivity(), CompleteUIControllerAdapter.OnScreenSwitchListener {

    companion object {
        private const val EXTRA_VIDEO_URL = "extra_video_url"
        private const val EXTRA_COVER_URL = "extra_cover_url"

        /**
         * A null coverUrl is stored as a null extra, which loadVideo treats the same as an empty
         * one and sets no cover image.
         */
        fun start(context: Context, videoUrl: String, coverUrl: String? = null) {
            val intent = Intent(context, WorkVideoFullScreenActivity::class.java).apply {
                putExtra(EXTRA_VIDEO_URL, videoUrl)
                putExtra(EXTRA_COVER_URL, coverUrl)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Nullable because it is created only after a non-empty URL is found and cleared in onDestroy;
     * every lifecycle call uses ?. so they do nothing while it is absent.
     */
    private var doveVideoView: DoveVideoView? = null
    private lateinit var videoContainer: FrameLayout
    private lateinit var ivBack: ImageView
    private var isUserPaused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must come first, because loadVideo adds the player into videoContainer,
        // which is assigned here.
        setContentView(buildContentView())
        setupImmersionBar()
        loadVideo()
    }

    private fun buildContentView(): FrameLayout {
        return FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)

            // 视频容器：占满全屏
            videoContainer = FrameLayout(this@WorkVideoFullScreenActivity)
            addView(videoContainer, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))

            // 返回按钮（与控制条事件同步显示/隐藏）
            ivBack = ImageView(this@WorkVideoFullScreenActivity).apply {
                setImageResource(R.drawable.ic_back)
                setColorFilter(Color.WHITE)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setOnClickListener { finish() }
            }
            // Gives a 44dp square button 8dp from the left; the top margin is the status bar
            // height because the status bar is set not to fit system windows and overlays the
            // content.
            val backSize = ColorResolver.dpToPx(44).toInt()
            addView(ivBack, FrameLayout.LayoutParams(backSize, backSize).apply {
                gravity = Gravity.START or Gravity.TOP
                leftMargin = ColorResolver.dpToPx(8).toInt()
                topMargin = ScreenUtils.getStatusBarHeight(this@WorkVideoFullScreenActivity)
            })
        }
    }

    private fun loadVideo() {
        val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)
        val coverUrl = intent.getStringExtra(EXTRA_COVER_URL)
        // Finishing here leaves doveVideoView null, so onResume, onPause and onDestroy skip the
        // player.
        if (videoUrl.isNullOrEmpty()) {
            finish()
            return
        }

        val adapter = CompleteUIControllerAdapter(this).apply {
            if (!coverUrl.isNullOrEmpty()) {
                setCoverImageUrl(coverUrl)
            }
            setNeedLoadingProgress(true)

            setOnScreenSwitchListener(this@WorkVideoFullScreenActivity)
        }

        // The URL serves as both video id and source; playback starts automatically, does not
        // loop, and is fitted centered in the container.
        doveVideoView = DoveVideoView.Builder(this, VideoTrackParams("accio_work_chat_video"))
            .setVideoId(videoUrl)
            .setVideoUrl(videoUrl)
            .setAutoStart(true)
            .setAspectRatio(VideoAspectRatio.FIT_CENTER)
            .setUIControllerAdapter(adapter)
            .setLoopPlay(false)
            .build()

        videoContainer.addView(doveVideoView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * False here and true in onToNormalScreen, so the back button's visibility follows the
     * controller's screen mode.
     */
    override fun onToFullScreen() {
        MediaLibUtil.showViewByAnimation(ivBack, false)
    }

    override fun onToNormalScreen() {
        MediaLibUtil.showViewByAnimation(ivBack, true)
    }

    private fun setupImmersionBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarColor(android.R.color.black)
            .statusBarDarkFont(false)
            .init()
    }

    /**
     * This activity does not release the player here because it may be resumed again; releasing
     * happens only in onDestroy.
     */
    override fun onPause() {
        super.onPause()
        // Activity 进入后台时暂停，不调用 release()（Activity 可能被再次唤醒）
        // release() 统一放在 onDestroy 里处理
        doveVideoView?.pause()
    }

    /**
     * Also runs right after the first onCreate, so start is called on top of the builder's auto
     * start.
     */
    override fun onResume() {
        super.onResume()
        if (!isUserPaused) {
            doveVideoView?.start()
        }
    }

    /**
     * Stops before releasing, then drops the reference so no later callback reaches a released
     * player.
     */
    override fun onDestroy() {
        super.onDestroy()
        doveVideoView?.stop()
        doveVideoView?.release()
        doveVideoView = null
    }
}
