/*
 * Binds a structured chat message to its view holder, together with an optional translation panel
 * and a long-press action menu. onBindView looks up a cached translation, or failing that the
 * "inputTranslateSource" local extra, and turns it into a numeric state. That state drives the
 * panel's label, its text and whether it is shown at all, and the method records the result in
 * mTranslatedContent, mInputTranslateSource and mIsTranslatedTextShown. displayActionMenu, copy
 * and forward later read those fields, so they describe whichever message was bound last. A long
 * press on the message opens the menu in normal mode, and a long press on the translation panel
 * opens it in translation mode, which copies or forwards the translated or source text instead.
 */
package com.alibaba.hermes.im.model.impl

import android.alibaba.image.base.ImageRouteInterface
import android.alibaba.image.sdk.pojo.CacheFile
import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.galnetra.android.app.R
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam
import com.alibaba.hermes.im.FullTextActivity
import com.alibaba.hermes.im.control.translate.model.ChatMessageMenuItem
import com.alibaba.hermes.im.control.translate.utils.TranslateCacheManager
import com.alibaba.hermes.im.control.translate.utils.TranslateUtil
import com.alibaba.hermes.im.presenter.PresenterChat
import com.alibaba.hermes.im.service.ImBizProvider
import com.alibaba.hermes.im.util.HtmlUtil
import com.alibaba.hermes.im.view.ChatMessageMenuDialog
import com.alibaba.hermes.im.view.EmojiTextView
import com.alibaba.hermes.im.view.StructMessageView
import com.alibaba.im.common.message.ForwardMessage
import com.alibaba.im.common.utils.HermesUtils
import com.alibaba.openatm.model.ImMessage
import com.alibaba.openatm.model.ImMessageElement
import com.alibaba.openatm.openim.model.IMsgStructElement
import com.alibaba.openatm.openim.model.MsgStructElementAt
import com.alibaba.openatm.openim.model.MsgStructElementImage
import com.alibaba.openatm.openim.model.MsgStructElementVideo
import unnamed.ColorHelper
import unnamed.ColorResolver

class StructChattingItem : ContactsChattingItem {
    /**
     * Holds the cached translation text for state 2, or an empty string for states 3 and 4. It is
     * cleared to null at the start of every bind.
     */
    private var mTranslatedContent: String? = null
    /**
     * Set by onBindView to record whether the translation panel is visible. When the message has
     * no input translation source, it decides whether the menu offers TRANSLATE or HIDE_TRANSLATE.
     */
    private var mIsTranslatedTextShown: Boolean = false
    /**
     * Holds the message's input translation source, but it is filled only when no translation
     * cache entry exists. Otherwise it stays null after the reset in onBindView.
     */
    private var mInputTranslateSource: String? = null

    constructor(
        context: Context?,
        message: ImMessage?,
        type: Int,
        chatPresenter: PresenterChat?,
        pageInfo: PageTrackInfo?,
        showAvatar: Boolean
    ) : super(context, message, type, chatPresenter, pageInfo, showAvatar)

    /**
     * Builds the menu items in a fixed order: copy, forward, one translate item, reply, recall,
     * delete. normalAction is true when the message itself was long-pressed and false when the
     * translation panel was.
     */
    private fun displayActionMenu(normalAction: Boolean) {
        if (mMessage == null) {
            return
        }
        val items = ArrayList<ChatMessageMenuItem>()
        // copy
        items.add(ChatMessageMenuItem.COPY)

        // forward
        if (supportForward()) {
            items.add(ChatMessageMenuItem.FORWARD)
        }

        // translate action
        if (!TextUtils.isEmpty(getInputTranslateSource(mMessage))) {
            val showTranslateBefore = TranslateUtil.isSendTranslateUseSourceContent(mMessage)
            if (TranslateUtil.inputTranslateShowSourceOpen()) {
                items.add(if (showTranslateBefore) ChatMessageMenuItem.TRANSLATE_RESULT_HIDE else ChatMessageMenuItem.TRANSLATE_ORI_HIDE)
            } else {
                items.add(if (showTranslateBefore) ChatMessageMenuItem.TRANSLATE_RESULT_SHOW else ChatMessageMenuItem.TRANSLATE_ORI_SHOW)
            }
        } else if (mIsTranslatedTextShown) {
            items.add(ChatMessageMenuItem.HIDE_TRANSLATE)
        } else {
            items.add(ChatMessageMenuItem.TRANSLATE)
        }

        // reply
        if (supportReply(this)) {
            items.add(ChatMessageMenuItem.REPLY)
        }

        // recall
         if (supportRecall()) {
             items.add(ChatMessageMenuItem.RECALL)
         }

        // delete
        if (supportDelete()) {
            items.add(ChatMessageMenuItem.DELETE)
        }

        val actionDialog = ChatMessageMenuDialog(mContext, items)
        // The clicked position indexes the same items list, so that list must match the order of
        // the dialog's entries.
        actionDialog.setOnItemClickListener { adapterView, view, position, l ->
            when (items[position]) {
                ChatMessageMenuItem.COPY -> {
                    copy(normalAction)
                }
                ChatMessageMenuItem.FORWARD -> {
                    forward(normalAction)
                }
                ChatMessageMenuItem.REPLY -> {
                    mPresenterChat.replyMessage(mMessage, false)
                    BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "ReplyWithType", TrackMap("replyType", "text"))
                }
                ChatMessageMenuItem.RECALL -> {
                    recall()
                }
                ChatMessageMenuItem.DELETE -> {
                    deleteMessage()
                }
                ChatMessageMenuItem.TRANSLATE -> {
                    translateMessage()
                    val contentMap = TrackMap("messageId", mMessage.id)
                    contentMap.addMap("dstLang", mPresenterTranslate!!.targetLangCode)
                    BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "SingleTranslate", contentMap)
                }
                ChatMessageMenuItem.HIDE_TRANSLATE -> {
                    if (mPresenterTranslate != null) {
                        // Clears the flag that keeps a failed translation visible, then resets the
                        // message's translation state.
                        mPresenterTranslate!!.removeShowTranslatedMessageWhenFailed(mMessage.id)
                        mPresenterTranslate!!.resetTranslate(mMessage)
                    }

                    val contentMap = TrackMap("messageId", mMessage.id)
                    BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "SingleUndoTranslate", contentMap)
                }
                // Both hide variants call toggleSource(false) and both show variants call
                // toggleSource(true); the menu label differs only in its wording.
                ChatMessageMenuItem.TRANSLATE_RESULT_HIDE, ChatMessageMenuItem.TRANSLATE_ORI_HIDE -> {
                    if (mPresenterTranslate != null) {
                        mPresenterTranslate!!.toggleSource(false)
                    }
                    BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "TranslatedMessageHideOriginal")
                }
                ChatMessageMenuItem.TRANSLATE_RESULT_SHOW, ChatMessageMenuItem.TRANSLATE_ORI_SHOW -> {
                    if (mPresenterTranslate != null) {
                        mPresenterTranslate!!.toggleSource(true)
                    }
                    BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "TranslatedMessageShowOriginal")
                }
                else -> {}
            }
        }
        actionDialog.show()
        BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "MessagePress")
    }

    /**
     * Used only when the translation panel is shown. It gives the translated text, its links, the
     * state label and that label's drawable tint the send or receive text color, and it colors the
     * divider line with the adjusted tertiary color.
     */
    private fun setItemAppearance(holder: StructChattingType.StructViewHolder, isSend: Boolean) {
        // text color
        val textColor = if (isSend) getDefaultSendTextColor() else getDefaultRecTextColor()
        holder.translatedText?.setTextColor(textColor)
        holder.translatedText?.setLinkTextColor(textColor)
        holder.stateText?.setTextColor(textColor)

        // status icon tint
        holder.stateText?.let { it ->
            TextViewCompat.setCompoundDrawableTintList(it, ColorStateList.valueOf(textColor))
        }

        // source line
        val themeColor = ColorHelper.adjustColor(ContextCompat.getColor(context!!, R.color.text_chat_item_tertiary))
        holder.sourceLine?.setBackgroundColor(themeColor)
    }

    private fun translateMessage() {
        // Marks the message so its translation stays shown even if the request fails, and then
        // posts the translation request through the presenter.
        mPresenterTranslate!!.setShowTranslatedMessageWhenFailed(mMessage.id)
        mPresenterTranslate!!.post(mMessage, mPresenterChat)
    }

    @VisibleForTesting
    fun copy(normalAction: Boolean) {
        // Normal mode copies the message's own text. Translation mode copies the translated
        // content, or the input translation source when the translated content is empty or null.
        if (normalAction) {
            HermesUtils.copyMsgText(context, mMessage)
        } else {
            val copyContent = if (!TextUtils.isEmpty(mTranslatedContent)) mTranslatedContent else mInputTranslateSource
            HermesUtils.copyText(context, copyContent)
        }
        BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "Copy", TrackMap("msgId", mMessage.id).addMap("normalAction", normalAction))
    }

    @VisibleForTesting
    fun forward(normalAction: Boolean) {
        var item: ForwardMessage? = null
        // Normal mode forwards the message by its id and conversation id. Translation mode
        // forwards plain text, using the same translated-content-then-source fallback as copy.
        // Both modes set selfAliId before calling forwardCheckUser.
        if (normalAction) {
            item = ForwardMessage(mMessage.id, mMessage.conversationId)
        } else {
            val content = if (!TextUtils.isEmpty(mTranslatedContent)) mTranslatedContent else mInputTranslateSource
            item = ForwardMessage(content)
        }
        item.selfAliId = mSelfAliId
        mPresenterChat.forwardCheckUser(item)

        BusinessTrackInterface.getInstance().onClickEvent(mPageTrackInfo, "Forward", TrackMap("msgId", mMessage.id).addMap("normalAction", normalAction))
    }

    override fun onBindView(container: View, msg: ImMessage, isSend: Boolean) {
        val holder = container.tag as StructChattingType.StructViewHolder

        // Reset on every bind so that no translation from a previously bound message carries over.
        mTranslatedContent = null

        // process translation
        var state: Int
        var inputTransStr: String? = null
        mInputTranslateSource = null
        // The cache is scoped to mSelfAliId, and when it has an entry, that entry's state takes
        // priority over the local extra.
        var cacheInfo = TranslateCacheManager.getInstance(mSelfAliId).getCache(msg)
        // without a cached translation, state 5 marks a message that carries an input translation source
        state = if (cacheInfo != null) {
            cacheInfo.state
        } else if (!TextUtils.isEmpty(getInputTranslateSource(msg).also { mInputTranslateSource = it })) {
            5
        } else {
            0
        }

        // State 1 labels the panel as translating. State 2 keeps the cached text, states 3 and 4
        // keep an empty string, and state 5 labels the input source. For state 0 or any other
        // value, inputTransStr stays null and no drawable is set.
        when (state) {
            1 -> {
                holder.stateText?.apply {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_translate_small, 0, 0, 0)
                }
                inputTransStr = mContext.getString(R.string.im_translation_message_translating)
            }
            2 -> {
                checkNotNull(cacheInfo)
                mTranslatedContent = cacheInfo.content
                holder.stateText?.apply {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_translate_small, 0, 0, 0)
                }
                inputTransStr = mContext.getString(R.string.im_translation_message_translate_source)
            }
            3, 4 -> {
                mTranslatedContent = ""
                holder.stateText?.apply {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_translate_small, 0, 0, 0)
                }
                inputTransStr = mContext.getString(R.string.im_translation_message_translate_source)
            }
            5 -> {
                holder.stateText?.apply {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_translate_small, 0, 0, 0)
                }
                inputTransStr = mContext.getString(R.string.im_translation_message_translate_source)
            }
        }

        holder.mStructView?.setTextColor(if (isSend) getDefaultSendTextColor() else getDefaultRecTextColor())

        holder.mStructView?.setActionColor(getDefaultSystemActionColor())
        holder.mStructView?.setHighlightBgColor(getDefaultSystemActionColor())
        holder.mStructView?.setHighlightTextColor(ColorResolver.getColorSafe(R.color.accio_inverse_on))
        holder.mStructView?.setTextSize(holder.mStructView!!.resources.getDimensionPixelSize(R.dimen.hermes_chart_text).toFloat())
        holder.mStructView?.setMessage(msg)
        // A long press on any element opens the normal-mode menu through onItemLongClick. A tap on
        // an @ element opens the target's profile, but only when it is not an @all mention and a
        // chat action service exists. A tap on an image opens the gallery at index 0 with that
        // single image.
        holder.mStructView?.setActionCallback(object : StructMessageView.ActionCallback {
            override fun onAction(element: IMsgStructElement, isLongClick: Boolean) {
                if (isLongClick) {
                    onItemLongClick(holder.mStructView, 0)
                } else if (element is MsgStructElementAt) {
                    if (!element.atAll) {
                        val coreParam = ChatCoreParam.Builder()
                            .selfAliId(mSelfAliId)
                            .targetAliId(element.atAliId)
                            .conversationId(mPresenterChat.conversationId)
                            .chatToken(mPresenterChat.getChatToken())
                            .fromPage(fromPageForNextFromChatting)
                            .fromBizType("StructItemAtClick")
                            .build()
                        if (ImBizProvider.getInstance().chatActionService != null) {
                            ImBizProvider.getInstance().chatActionService!!.onChatProfileAction(context, coreParam)
                        }
                    }
                } else if (element is MsgStructElementImage) {
                    ImageRouteInterface.getInstance().startGalleryBrowserExtFromContext(context, arrayListOf(CacheFile().apply { uri = element.url }), 0, false)
                } else if (element is MsgStructElementVideo) {
                    // video elements have no action
                }
            }
        })

        // The panel stays hidden unless the state is 1 or translated text or an input source
        // exists. For example, state 3 leaves mTranslatedContent as "" and mInputTranslateSource
        // as null, so the panel is hidden. State 1 shows the panel even though it has no text yet.
        if (state != 1 && TextUtils.isEmpty(mTranslatedContent) && TextUtils.isEmpty(mInputTranslateSource)) {
            mIsTranslatedTextShown = false
            holder.translatedContentView!!.visibility = View.GONE
            holder.sourceLine!!.visibility = View.GONE
            return
        }

        mIsTranslatedTextShown = true
        setItemAppearance(holder, isSend)
        holder.translatedContentView!!.visibility = View.VISIBLE
        holder.sourceLine!!.visibility = View.VISIBLE
        // Translated text takes precedence over the input source. The source is shown only while
        // the show-source switch is on. Otherwise only the state label remains visible in the
        // panel.
        if (!TextUtils.isEmpty(mTranslatedContent)) {
            holder.translatedText?.visibility = View.VISIBLE
            holder.translatedText?.setText(EmojiTextView.getSmilySpan(mContext, HtmlUtil.removePTag(mTranslatedContent)))
        } else {
            if (TranslateUtil.inputTranslateShowSourceOpen() && !TextUtils.isEmpty(mInputTranslateSource)) {
                holder.translatedText?.visibility = View.VISIBLE
                holder.translatedText?.setText(EmojiTextView.getSmilySpan(mContext, HtmlUtil.removePTag(mInputTranslateSource)))
            } else {
                holder.translatedText?.visibility = View.GONE
                holder.translatedText?.setText("")
            }
        }
        holder.stateText?.setText(inputTransStr)

        // Reassigned on each bind that shows the panel, and it opens the menu in translation mode.
        holder.translatedContentView!!.setOnLongClickListener {
            displayActionMenu(false)
            true
        }
    }

    override fun onDoubleTap(view: View?) {
        super.onDoubleTap(view)
        // Opens the full text of the message element after the base class has handled the double
        // tap.
        FullTextActivity.start(context, mMessage.messageElement.content(), false)
    }

    override fun onItemLongClick(view: View?, position: Int) {
        super.onItemLongClick(view, position)

        displayActionMenu(true)
    }

    companion object {
        /**
         * Returns the "inputTranslateSource" local extra only for struct-type messages that have
         * local extras. A null message, any other message type or missing extras give null.
         */
        fun getInputTranslateSource(message: ImMessage?): String? {
            if (message != null
                && message.messageElement.type == ImMessageElement.MessageType._TYPE_STRUCT) {

                val localExtra = message.messageElement.localExtra ?: return null
                return localExtra["inputTranslateSource"]
            }

            return null
        }
    }
}
