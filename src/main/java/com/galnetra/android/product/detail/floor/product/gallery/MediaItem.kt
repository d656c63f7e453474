/*
 * A gallery entry is either an image URL or a video URL with its cover image URL.
 */
package com.galnetra.android.product.detail.floor.product.gallery

sealed class MediaItem {
    data class Image(val imageUrl: String) : MediaItem()

    data class Video(
        val videoUrl: String,
        val coverUrl: String,
    ) : MediaItem()
}
