/*
 * Plays a muted video from a URL on a TextureView, scaling it horizontally so it fills the height
 * at its own aspect ratio. prepare stores the URL, and the player opens once both the URL and the
 * surface texture exist, whichever arrives last. Callbacks report the first rendered frame,
 * completion and failure. The failed flag is never cleared, so after one failure this instance
 * will not open another player.
 */
package com.galnetra.work.home.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout

internal class WorkAgentAvatarVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var videoUrl: String? = null
    private var failed = false
    private var videoWidth = 0
    private var videoHeight = 0
    var onFirstFrame: (() -> Unit)? = null
    var onFinished: (() -> Unit)? = null
    var onFailure: (() -> Unit)? = null

    init {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        surfaceTextureListener = this
        // Kept just above zero. The timeout in openPlayer treats any alpha below 1 as not yet
        // shown.
        alpha = 0.01f
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateCrop() }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = openPlayer()

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = updateCrop()

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        stop()
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    fun prepare(url: String) {
        videoUrl = url
        if (isAvailable) openPlayer()
    }

    /**
     * Also clears videoUrl, so a later surface does not reopen playback until prepare is called
     * again. reset sits in runCatching so a throwing reset does not stop release.
     */
    fun stop() {
        player?.run {
            runCatching { reset() }
            release()
        }
        player = null
        surface?.release()
        surface = null
        videoUrl = null
    }

    private fun openPlayer() {
        val url = videoUrl ?: return
        val surfaceTexture = surfaceTexture ?: return
        // Prevents a second player while one exists, and any retry after a failure.
        if (player != null || failed) return
        try {
            surface = Surface(surfaceTexture)
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            mediaPlayer.apply {
                setSurface(surface)
                setVolume(0f, 0f)
                setDataSource(url)
                setOnVideoSizeChangedListener { _, newWidth, newHeight ->
                    this@WorkAgentAvatarVideoView.videoWidth = newWidth
                    this@WorkAgentAvatarVideoView.videoHeight = newHeight
                    updateCrop()
                }
                setOnInfoListener { _, what, _ ->
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) onFirstFrame?.invoke()
                    false
                }
                setOnCompletionListener { onFinished?.invoke() }
                setOnErrorListener { _, _, _ -> fail(); true }
                // Playback starts only after asynchronous preparation completes.
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
            // Give up if this player has not become visible within the timeout.
            postDelayed({ if (player === mediaPlayer && alpha < 1f) fail() }, 12_000)
        } catch (e: Exception) {
            fail()
        }
    }

    private fun updateCrop() {
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return
        // TextureView stretches the video to the view. For a 400x300 view and 1920x1080 video,
        // 300*1920/1080/400 ≈ 1.33, which restores 16:9 at full height, cropping the sides around
        // the centre.
        val scaleX = height.toFloat() * videoWidth / videoHeight / width
        val matrix = Matrix()
        matrix.setScale(scaleX, 1f, width / 2f, height / 2f)
        setTransform(matrix)
    }

    private fun fail() {
        // The guard makes onFailure fire at most once. The callback runs before stop releases the
        // player.
        if (failed) return
        failed = true
        onFailure?.invoke()
        stop()
    }
}
