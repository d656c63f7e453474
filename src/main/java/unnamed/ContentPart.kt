package unnamed

import com.galnetra.work.aichat.components.query.UserInlineReferenceType

/** One inline reference a user's query carried (a quoted content or session), with its decoded body. */
data class ContentPart(
    val type: UserInlineReferenceType,
    val body: String,
)
