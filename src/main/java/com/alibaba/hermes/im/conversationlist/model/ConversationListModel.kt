/*
 * Turns IM SDK conversation, user and message objects into conversation-list models.
 * buildCLItemBasicModelByImConversation copies conversation fields and builds a last-message
 * preview through buildCLLastMsgModel. That function filters out unsupported messages and strips
 * HTML from the element content. It then picks a CLMessageType with localized placeholder text,
 * and overrides the result for card and system messages. Stripped text is kept in a file-level map
 * shared by all calls and keyed by message id, so a given id is parsed once.
 */
package com.alibaba.hermes.im.conversationlist.model

import android.alibaba.member.base.MemberInterface
import android.content.Context

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.im.common.utils.BusinessCardUtil
import com.alibaba.im.common.utils.HermesAtmUtils
import com.alibaba.im.common.utils.UrlCardUtil
import com.alibaba.openatm.model.ImConversation
import com.alibaba.openatm.model.ImMessage
import com.alibaba.openatm.model.ImMessageElement
import com.alibaba.openatm.model.ImUser
import com.alibaba.openatm.model.ImUserProfile
import com.alibaba.openatm.util.MessageUtils

import java.util.regex.Pattern

const val CONTACT_SOURCE_ACCIO = "0"
const val CONTACT_SOURCE_ALIBABA = "1"

/**
 * A missing peer user gives an empty peer id and a missing draft gives an empty string, while the
 * extension tag stays nullable; the preview is null when the latest message is absent or not
 * displayable.
 */
fun buildCLItemBasicModelByImConversation(imConv: ImConversation): CLItemBasicModel {
    val latestMessage = imConv.latestMessage
    return CLItemBasicModel(
        imConv.id,
        imConv.selfAliId,
        imConv.user?.aliId ?: "",
        imConv.extension?.get("accioSyncTag"),
        imConv.modifyTime,
        imConv.isTop,
        imConv.isMute,
        imConv.unreadNum,
        imConv.draftContent ?: "",
        buildCLLastMsgModel(latestMessage),
    )
}

/**
 * A null user is accepted and yields a model whose four fields are all empty strings.
 */
fun buildCLItemContactModelByImUser(imUser: ImUser?): CLItemContactModel {
    val userProfile: ImUserProfile? = imUser?.userProfile
    return CLItemContactModel(
        nickName = imUser?.displayName ?: "",
        avatarUrl = userProfile?.avatar ?: "",
        companyName = userProfile?.companyName ?: "",
        contactSource = userProfile?.contactSource ?: ""
    )
}

/**
 * Returns null for a null message, an unsupported message, or an element type outside the six
 * handled ones, and that early return also skips the card and system checks below.
 */
private fun buildCLLastMsgModel(message: ImMessage?): CLMessageModel? {
    message ?: return null
    val isSupport = MessageUtils.isSupportDisplayMessage(message)
    if (!isSupport) return null
    val element = message.messageElement
    var display = element?.content() ?: ""
    val msgId = message.id
    // Stripping runs before the type switch, but only TEXT and SYSTEM keep the stripped text; the
    // other types overwrite it with a placeholder.
    display = parseWithOriginString(display, msgId)
    val fromAliId = message.author?.aliId
    // The sender is compared with the current account to pick the recall wording and to set
    // isSendByMySelf.
    val isSelf = fromAliId == MemberInterface.getInstance().getCurrentAccountAliId()
    val context = SourcingBase.getInstance().applicationContext
    var type = when(element.type) {
        ImMessageElement.MessageType._TYPE_TEXT -> CLMessageType.TEXT
        ImMessageElement.MessageType._TYPE_IMAGE -> {
            display = context.getString(R.string.cl_content_image)
            CLMessageType.IMAGE
        }
        ImMessageElement.MessageType._TYPE_AUDIO -> {
            display = context.getString(R.string.cl_content_audio)
            CLMessageType.VOICE
        }
        ImMessageElement.MessageType._TYPE_VIDEO -> {
            display = context.getString(R.string.cl_content_video)
            CLMessageType.VIDEO
        }
        ImMessageElement.MessageType._TYPE_RECALL -> {
            display = if (isSelf) context.getString(R.string.cl_recall_msg_by_myself) else context.getString(R.string.cl_recall_msg_by_other)
            CLMessageType.RECALL
        }
        ImMessageElement.MessageType._TYPE_SYSTEM -> {
            display = HermesAtmUtils.getLocalSystemActionShowContent(context, display)
            CLMessageType.SYSTEM
        }
        else -> return null
    }

    // The card check runs after the type mapping, so a card overrides whatever type the switch
    // chose.
    val isBizCardMsg = BusinessCardUtil.isBusinessCard(message)
    val isUrlCard = UrlCardUtil.matchUrl(message)
    if (isBizCardMsg || isUrlCard) {
        type = CLMessageType.CARD
        display = buildCardContent(message,isUrlCard,context)
    }
    // This runs last, so a message that is both a card and a system message ends up as SYSTEM; its
    // card text survives unless the resource lookup below yields text.
    if (isSystemMsg(message)) {
        type = CLMessageType.SYSTEM
        val extraInfo = message.messageElement.extraInfo
        val messageDisplayInfo = extraInfo.messageDisplayInfo
        val key = messageDisplayInfo.contentMcmsKey
        val temp = messageDisplayInfo.contentMcmsParams

        // The display is replaced only when the resource string is non-empty; otherwise the
        // earlier text stays.
        val old = MessageUtils.getResString(context, key)
        if (old != null && old.isNotEmpty()) {
            val display2 = if (extraInfo.basicMessageInfo.isTransferReceipt) {
                buildTransferReceiptDisplayText(old, temp)
            } else {
                old
            }
            display = display2
        }
    }

    return CLMessageModel(
        id = message.id,
        isSendByMySelf = isSelf,
        timeStamp = message.sendTimeInMillisecond,
        sendStatus = message.sendStatus,
        readStatus = message.readStatus,
        type = type,
        content = display,
    )
}

/**
 * The type comes from BusinessCardUtil, except that msgType 10010 with originalData takes the
 * "cardType" entry instead. A missing entry becomes the string "null" and gets the generic label.
 * A URL card forces "0", which also gets the generic label. Example: cardType 13 gives the image
 * label.
 */
private fun buildCardContent(
    message: ImMessage,
    isUrlCard: Boolean,
    context: Context
): String {
    var bizCardType = BusinessCardUtil.getBizCardType(message)
    if (message.msgType == 10010) {
        val data = message.originalData
        if (data != null) {
            bizCardType = data["cardType"].toString()
        }
    }
    if (isUrlCard) {
        bizCardType = "0"
    }

    val result = when (bizCardType) {
        // 文件
        CARD_TYPE_YUNPAN_FILE -> {
            context.getString(R.string.cl_content_file) // 文件
        }
        // 图片
        CARD_TYPE_YUNPAN_IMAGE -> {
            context.getString(R.string.cl_content_image) // 图片
        }
        // 视频
        CARD_TYPE_YUNPAN_VIDEO -> {
            context.getString(R.string.cl_content_video) // 视频
        }
        else -> {
            context.getString(R.string.cl_content_card) // 卡片
        }
    }
    return result
}

// 每个参数依次替换下一个 {{0}} 占位符
private fun buildTransferReceiptDisplayText(
    text: String,
    hashMap: Map<String, String>
): String {
    // Substitution follows the map's iteration order: "Paid {{0}} to {{0}}" with entries a=5 then
    // b=Tom gives "Paid 5 to Tom", leftover placeholders stay and surplus values are ignored.
    return hashMap.entries.fold(text) { ac, (_, v) ->
        ac.replaceFirst("{{0}}", v)
    }
}

/**
 * Any one of the three flags is enough, so a TEXT element flagged in its extra info still counts
 * as a system message.
 */
private fun isSystemMsg(message: ImMessage): Boolean {
    val result = message.messageElement.type == ImMessageElement.MessageType._TYPE_SYSTEM ||
            HermesAtmUtils.isLocalSystemMessage(message) ||
            message.messageElement.extraInfo.basicMessageInfo.isSystemMessage
    return result
}

/**
 * These are compared as strings against the resolved card type in buildCardContent.
 */
private const val CARD_TYPE_YUNPAN_FILE = "12"
private const val CARD_TYPE_YUNPAN_IMAGE = "13"
private const val CARD_TYPE_YUNPAN_VIDEO = "14"

/**
 * Entries are only ever added, and a hit is returned without checking the content, so the first
 * stripped text for an id wins.
 */
private val removeHtmlContentCache = mutableMapOf<String, String>()

/**
 * Any '<' or '&' triggers stripping, so plain text like "a < b" also goes through the regex
 * passes.
 */
private fun ascdtNeedRemoveHtmlLabel(originalText: String): Boolean {
    val hasHtmlLabel = originalText.contains("<") && (originalText.isNotEmpty())
    val containEncode = originalText.contains("&")
    return hasHtmlLabel || containEncode
}

private fun ascdtRemoveHtmlLabel(originalText: String): String {
    var text = originalText

    text = text.replaceRegex("<\\s*br\\s*/?\\s*>", "\r\n") //把<br/>替换为\r\n
    text = text.replaceRegex("<script[^>]*?>[\\s\\S]*?</script>", "")
    text = text.replaceRegex("<style[^>]*?>[\\s\\S]*?</style>", "")
    text = text.replaceRegex("<title[^>]*?>[\\s\\S]*?</title>", "")
    text = text.replaceRegex("<meta[^>]*?>[\\s\\S]*?</meta>", "")
    text = text.replaceRegex("(\\s*<br/>\\s*)*<br/>", "\r\n")  //把多个<br/>和空格转换为\r\n
    text = text.replaceRegex("<[^<>:]*?>", "") //过滤标签
    val regEx2 = listOf(
        "&nbsp;" to " ",
        "&lt;" to "<",
        "&gt;" to ">",
        "&#39;" to "'",
        "&amp;" to "&",
        "&quot;" to "\"",
        "&copy;" to "",
        "&reg;" to "",
        "&times;" to "",
        "&divide;" to "",
        "&yen;" to ""
    )
    // "&amp;" is decoded after "&lt;" and "&gt;", so "&amp;lt;" becomes "&lt;" here. The pass
    // below then removes that.
    val flatMapEx = regEx2.fold(text) { ac, (k, v) ->
        ac.replace(k, v)
    }

    // Any remaining named or numeric entity, such as "&hellip;", is dropped, ignoring case.
    return flatMapEx.replaceRegex("&#?[a-z0-9]+;", "").trim()
}

/**
 * The pattern is compiled on each call with CASE_INSENSITIVE and DOTALL, and the replacement goes
 * to Matcher.replaceAll, where '$' and '\' would be special.
 */
private fun String.replaceRegex(regex: String, replacement: String): String {
    val pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
    val matcher = pattern.matcher(this)
    return matcher.replaceAll(replacement)
}

/**
 * An empty id bypasses the cache so that messages without an id don't share one entry.
 */
private fun messageTextFromOriginContent(content: String, ext: Map<String, Any>?, msgId: String): String {
    var originContent = content
    if (ascdtNeedRemoveHtmlLabel(originContent)) {
        if (msgId.isEmpty()) {
            originContent = ascdtRemoveHtmlLabel(originContent)
            return originContent
        }
        var content = removeHtmlContentCache[msgId]
        if (content == null) {
            content = ascdtRemoveHtmlLabel(originContent)
            removeHtmlContentCache[msgId] = content
        }
        return content
    }
    return originContent
}

private fun parseWithOriginString(originString: String, messageId: String): String {
    // Text with no '<' or '&' is returned unchanged apart from this replacement.
    val text = messageTextFromOriginContent(originString, null, messageId)
        .replace("&#39;", "'") // 单引号字符实体(ascii 39)
    return text
}
