package unnamed

import android.alibaba.image.base.ImageRouteInterface
import android.alibaba.image.sdk.pojo.CacheFile
import android.alibaba.image.sdk.pojo.GalleryBrowserParam
import android.content.Context

/**
 * High-level facade for opening the app gallery from any Kotlin caller.
 *
 * ### Local path support
 * Single-image mode accepts a `localPath` as well as a remote URL.
 * For multi-image mode, pass `Image` entries with optional `localPath`/`url`
 * fields (a local path is preferred; otherwise a remote URL is used, and items
 * with neither are skipped).
 */
internal object GalleryLauncher {

    // ================================================================
    // Extra keys passed to the gallery
    // ================================================================

    const val LOAD_AT_SCREEN_SIZE_KEY = "accio_load_at_screen_size"
    const val ORIGINAL_URL_KEY_PREFIX = "accio_original_image_url_"

    // ================================================================
    // Public API – open methods
    // ================================================================

    /**
     * Open a single image.
     *
     * Provide [url] (remote http/https) and/or [localPath]; a usable local path wins.
     */
    fun openSingle(
        context: Context,
        url: String? = null,
        localPath: String? = null,
        isAiGenerated: Boolean = false,
    ) {
        openGallery(
            context,
            listOf(Image(url = url, localPath = localPath, isAiGenerated = isAiGenerated)),
        )
    }

    /**
     * Open multiple images.
     * Each item can carry either a remote [Image.url] and/or a local [Image.localPath].
     * If a usable local path exists, it is passed through directly. Otherwise, if a remote URL
     * is available, the remote URL is used.
     * It only drops items when neither a local path nor a remote URL is available.
     */
    fun openGallery(
        context: Context,
        images: List<Image>,
        startIndex: Int = 0,
    ) {
        if (images.isEmpty()) return

        // 1. Map to CacheFile for the gallery
        val cacheFiles = ArrayList<CacheFile>(images.size)
        val extras = LinkedHashMap<String, String>()
        val aiGeneratedIndices = ArrayList<Int>()
        var adjustedStartIndex = 0

        images.forEachIndexed { originalIndex, image ->
            if (originalIndex == startIndex) {
                // Dropped items shift positions, so the start index is remapped to the filtered
                // list. If the start item itself is dropped, it points at the next kept item.
                // Example: [A, invalid, C] with startIndex 2 gives 1.
                adjustedStartIndex = cacheFiles.size // position in the filtered list
            }

            // A non-remote url, such as a file path, is used as the local path when localPath is
            // missing or unusable.
            val finalLocalPath = image.localPath
                ?.takeIf(::isLocalPath)
                ?: image.url?.takeIf(::isLocalPath)

            val remoteUrl = image.url?.takeIf(::isRemoteUrl)

            if (finalLocalPath != null || remoteUrl != null) {
                // Position in the filtered list, so the extras keys and AI indices match what the
                // gallery shows, not the caller's indices.
                val index = cacheFiles.size
                cacheFiles.add(
                    CacheFile().apply {
                        if (finalLocalPath != null) {
                            localPath = finalLocalPath
                            uri = finalLocalPath
                        } else {
                            // Cannot be null here: the outer check requires one of the two values,
                            // and finalLocalPath is null.
                            uri = remoteUrl!!
                            // fullImageUrl is set only for jpg/jpeg/png links. Other remote URLs
                            // still load through uri.
                            if (isImageUrl(remoteUrl)) fullImageUrl = remoteUrl
                            extras[ORIGINAL_URL_KEY_PREFIX + index] = remoteUrl
                        }
                    },
                )
                if (image.isAiGenerated) {
                    aiGeneratedIndices.add(index)
                }
            }
        }

        // Every item lacked a usable source, so nothing is opened.
        if (cacheFiles.isEmpty()) return

        // Enable screen-size decoding for all loads
        extras[LOAD_AT_SCREEN_SIZE_KEY] = "true"
        // Merge AIGC position params
        extras.putAll(AigcPositionParams.buildPositionParams(aiGeneratedIndices))

        val param = GalleryBrowserParam.Builder()
            .position(adjustedStartIndex.coerceIn(0, cacheFiles.size - 1))
            .showEdit(false)
            .showIndicator(cacheFiles.size > 1)
            .extras(extras)
            .build()

        ImageRouteInterface.getInstance().startGalleryBrowserExtWithParam(context, cacheFiles, null, param)
    }

    // ================================================================
    // Helpers
    // ================================================================

    fun isLocalPath(path: String): Boolean =
        path.isNotBlank() && !isRemoteUrl(path)

    /**
     * Protocol-relative "//host/..." links count as remote, so isLocalPath rejects them.
     */
    fun isRemoteUrl(url: String): Boolean =
        url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true) ||
            url.startsWith("//")

    fun isImageUrl(url: String): Boolean {
        // Query and fragment are stripped before the extension check. Example: "a/b.PNG?x=1#y"
        // becomes "a/b.png" and matches.
        val clean = url.substringBefore('?').substringBefore('#').lowercase()
        return clean.endsWith(".jpg") || clean.endsWith(".jpeg") || clean.endsWith(".png")
    }

    // ================================================================
    // Shared image item descriptor for openGallery(List<Image>)
    // ================================================================

    /**
     * Unified image source descriptor; see [openGallery] for how sources are chosen.
     */
    data class Image(
        val url: String? = null,
        val localPath: String? = null,
        val isAiGenerated: Boolean = false
    )
}
