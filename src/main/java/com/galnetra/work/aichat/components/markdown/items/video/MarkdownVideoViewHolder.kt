/*
 * Binds a markdown video item: it shows a cover image, opens full-screen playback on a tap and
 * saves the video on the save button. onBind cancels the pending frame job and resets the save
 * state, then picks a cover in this order: an OSS snapshot URL for aliyuncs.com hosts, then a
 * bitmap from the cache shared by all holders, then a frame decoded on the IO dispatcher. The
 * decoded frame is cached and shown only while the same URL is still bound. Clicks go through
 * companion functions that read the model bound at click time. The saving flag, changed only
 * through setSaving, stops a second save from starting while one runs.
 */
package com.galnetra.work.aichat.components.markdown.items.video

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.galnetra.android.image.RoundImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AnalyticsReporter
import unnamed.BindableViewHolder
import kotlinx.coroutines.Dispatchers
import unnamed.ImagePermissionRequester
import kotlinx.coroutines.SupervisorJob
import unnamed.MarkdownVideoItem

class MarkdownVideoViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val rootView: FrameLayout,
    private val coverView: RoundImageView,
    private val saveButton: ImageView,
    private val saveSpinner: ProgressBar
) : BindableViewHolder<MarkdownVideoItem>(rootView, pageTrackInfo) {

    /**
     * SupervisorJob keeps one failed frame job from cancelling the scope's other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var saveJob: Job? = null
    private var saving: Boolean = false

    init {
        // The holder is handed over rather than a model, so each click acts on whatever item is
        // bound at that moment.
        rootView.setOnClickListener { view -> openFullScreen(this, view) }
        saveButton.setOnClickListener { view -> onSaveClick(this, view) }
    }

    override fun onBind(model: MarkdownVideoItem) {
        // The job from the previous bind is cancelled, because a recycled holder would otherwise
        // keep decoding the old video.
        saveJob?.cancel()
        setSaving(false)
        // Clears the previous item's cover so it is not shown while the new one loads.
        coverView.setImageBitmap(null)

        val videoUrl = model.videoUrl
        buildSnapshotUrl(videoUrl)?.let { snapshotUrl ->
            coverView.load(snapshotUrl)
            // Snapshot URLs skip both the cache and local decoding.
            return
        }

        val cachedBitmap = bitmapCache.get(videoUrl)
        if (cachedBitmap != null) {
            coverView.setImageBitmap(cachedBitmap)
            return
        }

        saveJob = scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                extractFrame(videoUrl)
            } ?: return@launch
            bitmapCache.put(videoUrl, bitmap)
            // A job that finishes after a rebind still fills the cache, but it draws only if the
            // current model has the URL it decoded.
            if (model?.videoUrl == videoUrl) {
                coverView.setImageBitmap(bitmap)
            }
        }
    }

    private fun setSaving(saving: Boolean) {
        this.saving = saving
        // INVISIBLE keeps the button's space, so the row does not shift while the spinner shows.
        saveButton.visibility = if (saving) View.INVISIBLE else View.VISIBLE
        saveSpinner.visibility = if (saving) View.VISIBLE else View.GONE
    }

    private fun saveVideo(url: String) {
        if (saving) return
        setSaving(true)
        // The button stays hidden until VideoSaveHelper invokes this callback.
        VideoSaveHelper.saveVideoToAlbum(rootView.context.applicationContext, url) {
            setSaving(false)
        }
    }

    private fun requestSaveVideo(url: String) {
        // On API 29 and above the save starts straight away; lower levels ask for permission
        // first.
        if (Build.VERSION.SDK_INT >= 29) {
            saveVideo(url)
        } else {
            try {
                ImagePermissionRequester.requestPermissions(rootView.context) {
                    saveVideo(url)
                }
            } catch (e: Throwable) {
                // If the permission request throws, the save still goes ahead.
                e.message
                saveVideo(url)
            }
        }
    }

    // 阿里云 OSS 上的视频直接拼接截帧参数作为封面地址
    private fun buildSnapshotUrl(videoUrl: String): String? {
        // If the URL does not parse or has no host, the result is null and onBind falls back to
        // the cache or decoding.
        val host = runCatching {
            Uri.parse(videoUrl).host
        }.getOrNull() ?: return null
        if (!host.endsWith(".aliyuncs.com")) return null
        val separator = if (videoUrl.contains('?')) '&' else '?'
        return "$videoUrl${separator}x-oss-process=video/snapshot,t_100,f_jpg,m_fast"
    }

    // 本地解码视频 100ms 处的一帧作为封面，尺寸不超过当前视图
    private fun extractFrame(videoUrl: String): Bitmap? {
        // An unmeasured view (width 0) uses the screen width, and a missing height becomes 16:9 of
        // the width: 1080 gives 607.
        val thumbnailWidth = rootView.width.takeIf { it > 0 } ?: rootView.resources.displayMetrics.widthPixels
        val thumbnailHeight = rootView.height.takeIf { it > 0 } ?: thumbnailWidth.coerceAtLeast(1) * 9 / 16
        val targetWidth = thumbnailWidth.coerceAtLeast(1)
        val targetHeight = thumbnailHeight.coerceAtLeast(1)
        val retriever = MediaMetadataRetriever()
        return runCatching {
            // The header map is empty; this form of setDataSource accepts remote URLs.
            retriever.setDataSource(videoUrl, emptyMap())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The time is in microseconds, so 100 ms. The closest sync frame is returned,
                // scaled to fit the target box.
                retriever.getScaledFrameAtTime(
                    100_000,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    targetWidth,
                    targetHeight
                )
            } else {
                // Below API 27 the frame is decoded at full size, then shrunk by scaleBitmap.
                retriever.getFrameAtTime(
                    100_000
                )?.let { bitmap -> scaleBitmap(bitmap, targetWidth, targetHeight) }
            }
        }.getOrNull().also {
            // release runs whether decoding succeeded or failed, and any error from it is ignored.
            runCatching { retriever.release() }
        }
    }

    private fun scaleBitmap(source: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        // A bitmap that already fits is returned as the same instance and is not recycled.
        if (source.width <= maxWidth && source.height <= maxHeight) return source
        val widthRatio = maxWidth / source.width.toFloat()
        val heightRatio = maxHeight / source.height.toFloat()
        // The smaller ratio keeps the aspect ratio: 1920×1080 into 1080×607 gives ratio 0.562 and
        // a 1079×607 bitmap.
        val ratio = minOf(widthRatio, heightRatio)
        val scaledBitmap = Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).toInt().coerceAtLeast(1),
            (source.height * ratio).toInt().coerceAtLeast(1),
            true
        )
        // createScaledBitmap can return the source itself, so the source is recycled only when a
        // new bitmap was made.
        if (scaledBitmap != source) {
            source.recycle()
        }
        return scaledBitmap
    }

    private class BitmapCache : LruCache<String, Bitmap>(CACHE_SIZE_BYTES) {
        /**
         * Sizes are counted in bytes, so the 32 MiB limit applies to pixel memory.
         */
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    companion object {
        const val TAG = "AccioWork-MarkdownVideoVH"

        const val CACHE_SIZE_BYTES = 32 * 1024 * 1024

        /**
         * Lives in the companion, so all holders share one cache across binds.
         */
        private val bitmapCache = BitmapCache()

        private fun openFullScreen(holder: MarkdownVideoViewHolder, v: View) {
            // A click before any bind is ignored.
            val item = holder.model ?: return
            val videoUrl = item.videoUrl
            AnalyticsReporter.reportVideoPreviewOpen(item.itemContext.conversationId)
            WorkVideoFullScreenActivity.start(holder.rootView.context, videoUrl)
        }

        private fun onSaveClick(holder: MarkdownVideoViewHolder, v: View) {
            val videoUrl = holder.model?.videoUrl ?: return
            // This check sits in front of the same check in saveVideo, so a click during a save
            // does not reach the permission request.
            if (holder.saving) return
            holder.requestSaveVideo(videoUrl)
        }

    }
}
