/*
 * Implements ImMessageService by passing every call, unchanged, to the ImMessageService given to
 * the constructor. Behaviour, threading and callback delivery are therefore all those of the
 * wrapped instance. Each override passes its arguments in the same order and hands back the
 * wrapped result as is. There are no null checks, caching or state of its own, so any change to
 * message behaviour belongs in the wrapped implementation or in a new override here.
 */
package com.alibaba.im.common.message

import android.alibaba.track.base.model.TrackFrom

import com.alibaba.dingpaas.aim.AIMMessage
import com.alibaba.dingpaas.aim.AIMMsgBizUpdateInfo
import com.alibaba.im.common.message.model.load.LoadMessageArgs
import com.alibaba.im.common.message.model.load.LoadMessageResult
import com.alibaba.im.common.model.im.ChatSearchArgs
import com.alibaba.openatm.callback.ImCallback
import com.alibaba.openatm.callback.ImListMessageCallback
import com.alibaba.openatm.model.ImConversation
import com.alibaba.openatm.model.ImMessage
import com.alibaba.openatm.model.ImMsgSearchRemoteParams
import com.alibaba.openatm.model.ImMsgSearchRemoteResult
import com.alibaba.openatm.model.ImSearchMessageModel
import com.alibaba.openatm.model.ImTarget
import com.alibaba.openatm.openim.model.IMsgStructElement

/**
 * messageService is the only delegate and is fixed at construction; nothing here replaces it, so
 * each instance routes all calls to one service for its whole life.
 */
class ImMessageServiceAll(private val messageService: ImMessageService) : ImMessageService {
    override fun addMessageChangedListener(conversationId: String?, listener: MessageChangeListener?) {
        // Paired with removeMessageChangedListener below, which forwards to the same delegate, so
        // an add and its matching remove always reach one service.
        messageService.addMessageChangedListener(conversationId, listener)
    }

    override fun deleteMessage(message: ImMessage?, callback: ImCallback<*>?) {
        messageService.deleteMessage(message, callback)
    }

    override fun forwardMessage(
        msg: ImMessage?,
        target: ImTarget?,
        sendCallback: MessageSendCallback?,
        trackFrom: TrackFrom?
    ) {
        // Reports through MessageSendCallback, while forwardMessageWithCallback below reports
        // through ImCallback<ImMessage>; both pass trackFrom through untouched.
        messageService.forwardMessage(msg, target, sendCallback, trackFrom)
    }

    override fun forwardMessageWithCallback(
        source: ImMessage?,
        target: ImTarget?,
        callback: ImCallback<ImMessage>?,
        trackFrom: TrackFrom?
    ) {
        messageService.forwardMessageWithCallback(source, target, callback, trackFrom)
    }

    override fun getAllLoadMessages(conversationId: String?): ArrayList<ImMessage>? {
        // Returns whatever the delegate returns, including null; the list is not copied here, so
        // callers get the delegate's own instance.
        return messageService.getAllLoadMessages(conversationId)
    }

    override fun getMessage(messageId: String?, conversationId: String?): ImMessage? {
        // Synchronous lookup by message and conversation id; the four-argument overload near the
        // end takes a clientId as well and answers through a callback instead.
        return messageService.getMessage(messageId, conversationId)
    }

    override fun listNextMessagesForSyncRemote(
        cId: String?,
        cursor: Long,
        count: Int,
        callback: ImListMessageCallback?,
        trackFrom: TrackFrom
    ) {
        // The return yields Unit, so this behaves like the other forwards; paging by cursor and
        // count is left entirely to the delegate.
        return messageService.listNextMessagesForSyncRemote(cId, cursor, count, callback, trackFrom)
    }

    override fun listPreviousMessagePure(
        cId: String?,
        num: Int,
        listener: ImMessageServiceDT.OnPaasMessageResultListener?,
        trackFrom: TrackFrom
    ) {
        // Results arrive through ImMessageServiceDT.OnPaasMessageResultListener rather than an
        // ImCallback, unlike the other list and load calls.
        messageService.listPreviousMessagePure(cId, num, listener, trackFrom)
    }

    override fun listPreviousMessagesForSyncRemote(
        cId: String?,
        cursor: Long,
        count: Int,
        callback: ImListMessageCallback?,
        trackFrom: TrackFrom
    ) {
        // Same parameter shape as listNextMessagesForSyncRemote; only the delegate method differs,
        // so the paging direction is decided there.
        messageService.listPreviousMessagesForSyncRemote(cId, cursor, count, callback, trackFrom)
    }

    override fun loadMessageList(
        cId: String?,
        chatConv: ImConversation?,
        args: ChatSearchArgs?,
        callback: ImCallback<ArrayList<ImMessage>>?,
        trackFrom: TrackFrom?
    ) {
        messageService.loadMessageList(cId, chatConv, args, callback, trackFrom)
    }

    override fun loadMessagesContinuously(
        args: LoadMessageArgs?,
        callback: ImCallback<LoadMessageResult>?
    ) {
        // The only load call here without a TrackFrom; the paging state travels inside
        // LoadMessageArgs and comes back in LoadMessageResult.
        messageService.loadMessagesContinuously(args, callback)
    }

    override fun loadMoreMessages(
        cId: String?,
        callback: ImCallback<ArrayList<ImMessage>>?,
        trackFrom: TrackFrom?
    ) {
        messageService.loadMoreMessages(cId, callback, trackFrom)
    }

    override fun loadNewMessage(
        cId: String?,
        callback: ImCallback<ArrayList<ImMessage>>?,
        trackFrom: TrackFrom?
    ) {
        messageService.loadNewMessage(cId, callback, trackFrom)
    }

    override fun loadNextMessage(
        cId: String?,
        cursor: Long,
        count: Int,
        callback: ImCallback<ArrayList<ImMessage>>?,
        trackFrom: TrackFrom
    ) {
        // Takes a non-null TrackFrom, like the list calls above, whereas loadMessageList,
        // loadMoreMessages and loadNewMessage accept null.
        messageService.loadNextMessage(cId, cursor, count, callback, trackFrom)
    }

    override fun markMessageRead(
        conversationId: String?,
        message: ImMessage?,
        callback: ImCallback<*>?
    ) {
        // Marks a single ImMessage; the overload near the end marks a list of message ids in the
        // same conversation.
        messageService.markMessageRead(conversationId, message, callback)
    }

    override fun onMsgAdded(aimMessages: MutableList<AIMMessage>?) {
        // Raw AIMMessage objects are handed on as is, without conversion to ImMessage.
        messageService.onMsgAdded(aimMessages)
    }

    override fun recallMessage(message: ImMessage?, callback: ImCallback<*>?) {
        messageService.recallMessage(message, callback)
    }

    override fun removeMessageChangedListener(conversationId: String?, listener: MessageChangeListener?) {
        messageService.removeMessageChangedListener(conversationId, listener)
    }

    override fun resendMessage(
        messageId: String?,
        target: ImTarget?,
        sendCallback: MessageSendCallback?,
        trackFrom: TrackFrom?
    ) {
        // Resends by message id rather than by ImMessage, so the delegate must find the message
        // itself.
        messageService.resendMessage(messageId, target, sendCallback, trackFrom)
    }

    override fun searchMessage(
        keyword: String?,
        conversationId: String?,
        callback: ImCallback<ArrayList<ImMessage>>?
    ) {
        messageService.searchMessage(keyword, conversationId, callback)
    }

    override fun searchMessages(
        keyword: String?,
        cId: String?,
        callback: ImCallback<ArrayList<ImSearchMessageModel>>?
    ) {
        // searchMessage above yields plain ImMessage results, while this variant yields
        // ImSearchMessageModel items.
        messageService.searchMessages(keyword, cId, callback)
    }

    override fun searchNetworkMessages(
        params: ImMsgSearchRemoteParams,
        callback: ImCallback<ImMsgSearchRemoteResult>
    ) {
        // Unlike the other methods, both parameters are non-null types, so Kotlin callers must
        // supply real params and a callback.
        messageService.searchNetworkMessages(params, callback)
    }

    override fun sendAssets(
        asset: MediaAsset?,
        compress: Boolean,
        target: ImTarget?,
        msgInfo: ImMsgInfo?,
        sendCallback: MessageSendCallback?
    ) {
        messageService.sendAssets(asset, compress, target, msgInfo, sendCallback)
    }

    override fun sendAtMsg(
        msgStructElements: MutableList<IMsgStructElement>?,
        target: ImTarget?,
        msgInfo: ImMsgInfo?,
        sendCallback: MessageSendCallback?
    ) {
        messageService.sendAtMsg(msgStructElements, target, msgInfo, sendCallback)
    }

    /**
     * Carries the deprecation marker; the sendCard overload taking cardParams and cardType at the
     * end has no such marker.
     */
    @Deprecated("Deprecated in Java")
    override fun sendCard(
        cardUrl: String?,
        target: ImTarget?,
        msgInfo: ImMsgInfo?,
        sendCallback: MessageSendCallback?
    ) {
        messageService.sendCard(cardUrl, target, msgInfo, sendCallback)
    }

    override fun sendLocalMessage(
        localMessage: ImMessage?,
        callback: ImCallback<ImMessage>?,
        trackFrom: TrackFrom?
    ) {
        messageService.sendLocalMessage(localMessage, callback, trackFrom)
    }

    override fun sendMessage(
        message: ImMessage?,
        callback: ImCallback<ImMessage>?,
        trackFrom: TrackFrom?
    ) {
        // Same signature as sendLocalMessage above; the two differ only in which delegate method
        // they call.
        messageService.sendMessage(message, callback, trackFrom)
    }

    override fun sendText(
        text: String?,
        target: ImTarget?,
        msgInfo: ImMsgInfo?,
        sendCallback: MessageSendCallback?
    ) {
        messageService.sendText(text, target, msgInfo, sendCallback)
    }

    override fun setInputStatus(conversationId: String?, targetAliId: String?, status: Int) {
        // status is an Int passed straight through; which values are accepted is up to the
        // delegate.
        messageService.setInputStatus(conversationId, targetAliId, status)
    }

    override fun trackSent(
        msgInfo: ImMsgInfo?,
        message: ImMessage?,
        targetAliId: String?,
        costTime: Long,
        success: Boolean,
        t: Throwable?
    ) {
        // Only forwards the tracking data; costTime, success and a possibly null Throwable reach
        // the delegate exactly as given.
        messageService.trackSent(msgInfo, message, targetAliId, costTime, success, t)
    }

    override fun updateCurrentMessages(conversationId: String?, messages: ArrayList<ImMessage>?) {
        messageService.updateCurrentMessages(conversationId, messages)
    }

    override fun updateLocalMessagesBizInfo(info: AIMMsgBizUpdateInfo?) {
        messageService.updateLocalMessagesBizInfo(info)
    }

    override fun updateMessageLocalExt(
        message: ImMessage?,
        updateLocalExt: HashMap<String, String>?,
        callback: ImCallback<Boolean>?
    ) {
        // The extension map is passed by reference, so later changes to it by the caller are
        // visible to the delegate if it keeps the map.
        messageService.updateMessageLocalExt(message, updateLocalExt, callback)
    }

    override fun getMessage(
        messageId: String?,
        clientId: String?,
        conversationId: String?,
        callback: ImCallback<ImMessage>?
    ) {
        messageService.getMessage(messageId, clientId, conversationId, callback)
    }

    override fun markMessageRead(
        conversationId: String?,
        messageIds: MutableList<String>?,
        callback: ImCallback<*>?
    ) {
        messageService.markMessageRead(conversationId, messageIds, callback)
    }

    override fun sendCard(
        cardParams: MutableMap<String, String>?,
        cardType: Int,
        target: ImTarget?,
        msgInfo: ImMsgInfo?,
        sendCallback: MessageSendCallback?
    ) {
        // Card content is a string map plus an integer card type, in contrast to the deprecated
        // URL form above.
        messageService.sendCard(cardParams, cardType, target, msgInfo, sendCallback)
    }
}
