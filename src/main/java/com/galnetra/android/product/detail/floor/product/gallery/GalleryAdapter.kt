/*
 * Shows a product gallery of image and video pages in a RecyclerView, picking the holder layout
 * from the MediaItem subtype. setData replaces the list and rebuilds a list of image-only
 * CacheFile entries. Tapping an image opens an external gallery browser over those entries,
 * starting at that image's index among images only. Each video holder adds itself to a shared set
 * when bound and creates its own DXASCVideoView inside its container, so pauseVideo,
 * pauseIfNotVideo and reset can reach every bound player.
 */
package com.galnetra.android.product.detail.floor.product.gallery

import android.alibaba.image.base.ImageRouteInterface
import android.alibaba.image.sdk.pojo.CacheFile
import android.alibaba.image.sdk.pojo.GalleryBrowserParam
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.product.detail.video.VideoFullScreenActivity
import com.alibaba.intl.android.picture.widget.LoadableImageView
import com.alibaba.sdk.android.mediaplayer.model.DXRenderingData
import com.alibaba.sdk.android.mediaplayer.videoview.DXASCVideoView

/**
 * Adapter for a mixed list of image and video pages; every bound video holder is tracked, so all
 * of them are paused or released from outside.
 */
class GalleryAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list in adapter order, mixing images and videos.
     */
    private val items = mutableListOf<MediaItem>()
    /**
     * Holds only the images, in their order in items, so an image's index here equals the number
     * of images before it in items.
     */
    private val cacheFiles = ArrayList<CacheFile>()
    /**
     * Every VideoViewHolder bound since the last reset; being a set, rebinding the same holder
     * adds no duplicate.
     */
    private val videoHolders = mutableSetOf<VideoViewHolder>()

    /**
     * The type returned here must match the holder cast in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is MediaItem.Image -> TYPE_IMAGE
        is MediaItem.Video -> TYPE_VIDEO
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than TYPE_VIDEO gets the image layout.
        return when (viewType) {
            TYPE_VIDEO -> {
                VideoViewHolder(inflater.inflate(R.layout.item_product_gallery_video, parent, false))
            }

            else -> {
                ImageViewHolder(inflater.inflate(R.layout.item_product_gallery_image, parent, false))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts depend on Image always pairing with ImageViewHolder and Video with
        // VideoViewHolder through the view type; a mismatch throws ClassCastException.
        when (val item = items[position]) {
            is MediaItem.Image -> (holder as ImageViewHolder).bindImage(item, position)
            is MediaItem.Video -> (holder as VideoViewHolder).bind(item)
        }
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("NotifyDataSetChanged")
    fun setData(dataList: List<MediaItem>) {
        items.clear()
        items.addAll(dataList)
        // Must run after items is replaced, because it reads items, and before the refresh so taps
        // see the new list.
        rebuildCacheFiles()
        notifyDataSetChanged()
    }

    fun reset() {
        // A holder bound again afterwards re-registers and creates a fresh player, because
        // releasePlayer cleared its URL.
        videoHolders.forEach { it.releasePlayer() }
        videoHolders.clear()
    }

    fun pauseVideo() {
        // Holders that are not playing are left unchanged by pausePlayer.
        videoHolders.forEach { it.pausePlayer() }
    }

    // Playback is not resumed automatically.
    fun resumeVideo() {}

    /**
     * Out-of-range positions are ignored; a valid position that is not a video pauses every video
     * player.
     */
    fun pauseIfNotVideo(position: Int) {
        if (position >= 0 && position < items.size && items[position] !is MediaItem.Video) {
            videoHolders.forEach { it.pausePlayer() }
        }
    }

    /**
     * Example: items [Video, Image A, Image B] gives cacheFiles [A, B].
     */
    private fun rebuildCacheFiles() {
        cacheFiles.clear()
        for (item in items) {
            if (item is MediaItem.Image) {
                val cacheFile = CacheFile()
                cacheFile.uri = item.imageUrl
                cacheFiles.add(cacheFile)
            }
        }
    }

    /**
     * Counts images strictly before adapterPosition, giving the index into cacheFiles; for items
     * [Image, Video, Image] and position 2 the result is 1, the second CacheFile.
     */
    private fun countImagesBefore(adapterPosition: Int): Int {
        var count = 0
        for (index in 0 until adapterPosition) {
            if (items[index] is MediaItem.Image) {
                count++
            }
        }
        return count
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: LoadableImageView = itemView
            .findViewById<LoadableImageView>(R.id.iv_gallery_image)
            .apply {
                // Loading, broken and empty states all show the same loading drawable.
                setDefaultImage(R.drawable.bg_product_img_loading)
                setBrokenImage(R.drawable.bg_product_img_loading)
                setEmptyImage(R.drawable.bg_product_img_loading)
            }

        init {
            imageView.setOnClickListener(::onItemClick)
        }

        fun bindImage(item: MediaItem.Image, position: Int) {
            imageView.load(item.imageUrl)
        }

        private fun onItemClick(view: View) {
            openGallery()
        }

        private fun openGallery() {
            // With no images in the list there is nothing to browse.
            if (cacheFiles.isEmpty()) return

            // absoluteAdapterPosition is read at tap time, so the start index follows the holder's
            // current position; editing and the indicator are turned off.
            val param = GalleryBrowserParam.Builder()
                .position(countImagesBefore(absoluteAdapterPosition))
                .showEdit(false)
                .showIndicator(false)
                .build()

            ImageRouteInterface.getInstance().startGalleryBrowserExtWithParam(imageView.context, cacheFiles, null, param)

        }
    }

    /**
     * Holds at most one player, created on bind and replaced when the bound video URL changes.
     */
    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val playerContainer: FrameLayout = itemView.findViewById(R.id.video_container)
        private val coverImage: LoadableImageView =
            itemView.findViewById<LoadableImageView>(R.id.iv_video_cover)
                .apply {
                    setDefaultImage(R.drawable.bg_product_img_loading)
                    setBrokenImage(R.drawable.bg_product_img_loading)
                    setEmptyImage(R.drawable.bg_product_img_loading)
                }
        private val coverOverlay: View = itemView.findViewById(R.id.video_cover_overlay)
        private val clickOverlay: View = itemView.findViewById(R.id.video_click_overlay)
        private val playButton: ImageView = itemView.findViewById(R.id.iv_play_button)

        /**
         * Null until createPlayer runs and again after releasePlayer.
         */
        private var player: DXASCVideoView? = null
        private var videoUrl: String? = null
        private var coverUrl: String? = null
        /**
         * True only between a start in playVideo and the next pause or release.
         */
        private var isPlaying: Boolean = false

        init {
            playButton.setOnClickListener(::onPlayButtonClick)
            clickOverlay.setOnClickListener(::onOverlayClick)
        }

        fun bind(item: MediaItem.Video) {
            // Registers first so outside pause and reset reach this holder even if later steps
            // change nothing.
            videoHolders.add(this)
            coverImage.load(item.coverUrl)
            setControlsVisible(true)
            // On first bind videoUrl is null, so this branch also runs then; rebinding the same
            // URL keeps the existing player.
            if (item.videoUrl != videoUrl) {
                releasePlayer()
                videoUrl = item.videoUrl
                coverUrl = item.coverUrl
            }
            if (player == null) {
                createPlayer(item.videoUrl, item.coverUrl)
            }
        }

        private fun onPlayButtonClick(view: View) {
            togglePlayback()
        }

        private fun onOverlayClick(view: View) {
            openFullScreen()
        }

        private fun togglePlayback() {
            if (isPlaying) {
                pausePlayer()
            } else {
                playVideo()
            }
        }

        private fun openFullScreen() {
            // Nothing opens without a bound URL; the inline player is paused so it does not keep
            // playing behind the full-screen screen.
            val url = videoUrl ?: return
            pausePlayer()
            VideoFullScreenActivity.start(itemView.context, url, coverUrl)
        }

        fun pausePlayer() {
            // Shows the play button again but leaves the cover hidden.
            if (isPlaying) {
                player?.pause()
                isPlaying = false
                playButton.visibility = View.VISIBLE
            }
        }

        private fun createPlayer(videoUrl: String, coverUrl: String) {
            val videoView = DXASCVideoView(itemView.context)
            val renderingData = DXRenderingData().apply {
                this.videoUrl = videoUrl
                this.coverUrl = coverUrl
                // With autoStart off, playback starts only from the start call in playVideo.
                autoStart = false
                loopPlay = false
                isMute = false
                uiMode = UI_MODE
                scaleType = 2
                scenarioType = 0
                preLoadStrategy = DXRenderingData.VideoPreLoadStrategy.AUTO
            }
            videoView.render(renderingData)
            // The view fills the container, which releasePlayer empties again.
            playerContainer.addView(
                videoView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            player = videoView
        }

        /**
         * Works without a player, since player is null-checked; clearing the URLs makes the next
         * bind treat any item as new.
         */
        fun releasePlayer() {
            player?.release()
            playerContainer.removeAllViews()
            player = null
            videoUrl = null
            coverUrl = null
            isPlaying = false
        }

        private fun playVideo() {
            // Recreates a missing player from the stored URLs, or returns without change when no
            // URL is bound.
            if (player == null) {
                val url = videoUrl ?: return
                createPlayer(url, coverUrl ?: "")
            }
            // Cover, overlay and play button are hidden before playback starts.
            setControlsVisible(false)
            playButton.visibility = View.GONE
            player?.start()
            isPlaying = true
        }

        /**
         * Cover, overlay and play button always change visibility together.
         */
        private fun setControlsVisible(show: Boolean) {
            val visibility = if (show) View.VISIBLE else View.GONE
            coverImage.visibility = visibility
            coverOverlay.visibility = visibility
            playButton.visibility = visibility
        }
    }

    companion object {
        /**
         * The two view types must stay distinct for the holder mapping to work.
         */
        const val TYPE_IMAGE = 0
        const val TYPE_VIDEO = 1
        private const val UI_MODE = "common3"
    }
}
