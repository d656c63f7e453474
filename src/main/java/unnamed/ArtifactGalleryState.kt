package unnamed

/** The artifact image gallery, opened at [initialIndex] of [items]. */
internal data class ArtifactGalleryState(
    val items: List<GalleryLauncher.Image>,
    val initialIndex: Int,
) : ArtifactState()
