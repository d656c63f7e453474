/*
 * Builds the view holder for artifact cards. It inflates the artifact card layout, then hands the
 * view, the page tracking info and the four optional callbacks to an ArtifactImagesViewHolder,
 * which does the binding and handles taps.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator

class ArtifactCardCreator(
    private val onArtifactTapped: ((ArtifactRef) -> Unit)?,
    private val onShowAllTapped: ((ArtifactCardItem) -> Unit)?,
    // Optional per-image thumbnail resolver, passed through to [ArtifactImagesViewHolder].
    private val onThumbnail: ((ArtifactRef) -> MarkdownImageSource)? = null,
    private val onImageTapped: ((ArtifactRef, ArtifactCardItem) -> Unit)? = null,
) : ViewHolderCreator {

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*> {
        // Passing the parent with attachToRoot false gives the view the parent's layout params
        // without adding the view to the parent.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.layout_item_artifact_card, parent, false)
        return ArtifactImagesViewHolder(
            itemView,
            pageInfo,
            onArtifactTapped,
            onShowAllTapped,
            onThumbnail,
            onImageTapped,
        )
    }
}
