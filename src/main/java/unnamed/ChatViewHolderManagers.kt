package unnamed

import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.model.UserFeedback

/**
 * The chat list's view-holder registry: every chat item class with its row creator. The chat hands in what a tapped
 * link, an answer's share and its like/dislike, a sourcing card's AI deal, the user's own message's copy/retry and an
 * artifact card's taps do, and where a sourcing card's chosen channel is kept.
 */
fun createChatViewHolderManager(
    onLinkClick: ((String, ChatItem?) -> Unit)? = null,
    onProductInquiryClick: ((ProductCardData) -> Unit)? = null,
    onSupplierInquiryClick: ((SupplierCard) -> Unit)? = null,
    onWidgetSendMessage: ((String) -> Unit)? = null,
    onSlotRequest: ((RpcResponder) -> Unit)? = null,
    onShareClick: ((String, (Boolean) -> Unit) -> Unit)? = null,
    onFeedbackClick: ((MessageToolbarItem, UserFeedback) -> Unit)? = null,
    onUserQueryCopy: ((String, String) -> Unit)? = null,
    onUserQueryRequestIdCopy: ((String) -> Unit)? = null,
    onUserQueryRetry: ((UserQuery) -> Unit)? = null,
    onArtifactTapped: ((ArtifactRef) -> Unit)? = null,
    onShowAllTapped: ((ArtifactCardItem) -> Unit)? = null,
    onArtifactThumbnail: ((ArtifactRef) -> MarkdownImageSource)? = null,
    onArtifactImageTapped: ((ArtifactRef, ArtifactCardItem) -> Unit)? = null,
    sourcingChannelSelectionProvider: ((SourcingSelectionKey) -> String?)? = null,
    onSourcingChannelSelected: ((SourcingSelectionKey, String) -> Unit)? = null,
): ViewHolderManager = ViewHolderManagerFactory.create(
    onLinkClick, onShareClick = onShareClick, onFeedbackClick = onFeedbackClick,
    onWidgetSendMessage = onWidgetSendMessage, onSlotRequest = onSlotRequest,
    onProductInquiryClick = onProductInquiryClick, onSupplierInquiryClick = onSupplierInquiryClick,
    onUserQueryCopy = onUserQueryCopy, onUserQueryRequestIdCopy = onUserQueryRequestIdCopy, onUserQueryRetry = onUserQueryRetry,
    onArtifactTapped = onArtifactTapped, onShowAllTapped = onShowAllTapped,
    onArtifactThumbnail = onArtifactThumbnail, onArtifactImageTapped = onArtifactImageTapped,
    sourcingChannelSelectionProvider = sourcingChannelSelectionProvider, onSourcingChannelSelected = onSourcingChannelSelected,
)
