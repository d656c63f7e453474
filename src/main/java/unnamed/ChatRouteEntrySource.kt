package unnamed

import android.net.Uri
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.Locale

/** Adds the link type the chat is opened under, in the form AIChatRoute parses ("pc" / "vps"). */
fun Uri.Builder.appendEntrySource(linkType: RcLinkType): Uri.Builder =
    appendQueryParameter(AIChatRoute.KEY_LINK_TYPE, linkType.name.lowercase(Locale.ROOT))
