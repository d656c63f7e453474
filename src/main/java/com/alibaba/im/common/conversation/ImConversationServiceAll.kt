/*
 * Wraps another ImConversationService and passes each call straight to it, except the three list
 * queries: listConversationAliIds, listConversations and listConversationsSample. Those go through
 * performSyncOrAsync. It reads the listConversationsAsyncEnabled flag from the ImSDKInitConfigs
 * entry of OrangeCache on every call, and then either queues the query as a TaskFactory job or
 * runs it on the caller's thread. List results reach the caller only through the ImCallback passed
 * in, so on the job path the public method returns before any data exists. The wrapper keeps no
 * state of its own, so calls need no particular order beyond what the wrapped service requires.
 */
package com.alibaba.im.common.conversation

import android.alibaba.track.base.model.TrackFrom
import android.nirvana.core.async.TaskFactory

import androidx.annotation.VisibleForTesting

import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam
import com.alibaba.dingpaas.aim.AIMConversation
import com.alibaba.im.common.conversation.model.RecentContactConv
import com.alibaba.im.common.utils.OrangeCache
import com.alibaba.openatm.callback.ImCallback
import com.alibaba.openatm.callback.ImInputStatusChangedListener
import com.alibaba.openatm.callback.ImUnreadChangeListener
import com.alibaba.openatm.model.ImConversation
import com.alibaba.openatm.openim.model.AllConvUnread
import com.alibaba.openatm.openim.model.InputContent

import java.util.ArrayList
import java.util.HashMap

/**
 * Delegates to the wrapped conversation service; list queries may be moved to a background task.
 */
class ImConversationServiceAll(private val conversationService: ImConversationService): ImConversationService {

    /**
     * Listener registration is passed through unchanged, so the wrapped service owns the listener
     * list and decides how duplicates are handled; removeConversationListener below goes to the
     * same service.
     */
    override fun addConversationListener(callback: ImCallback<List<ConversationUpdateEvent>>) {
        conversationService.addConversationListener(callback)
    }

    override fun addInputStatusChangeListener(
        conversationId: String?,
        listener: ImInputStatusChangedListener?
    ) {
        conversationService.addInputStatusChangeListener(conversationId, listener)
    }

    override fun createConversation(
        chatParam: BaseChatParam?,
        callback: ImCallback<ImConversation>?,
        trackFrom: TrackFrom?
    ) {
        conversationService.createConversation(chatParam, callback, trackFrom)
    }

    override fun createConversationDraft(
        conversationId: String?,
        content: InputContent?,
        callback: ImCallback<Boolean>?
    ) {
        conversationService.createConversationDraft(conversationId, content, callback)
    }

    override fun deleteConversation(
        cId: String?,
        callback: ImCallback<Boolean>?,
        trackFrom: TrackFrom?
    ) {
        conversationService.deleteConversation(cId, callback, trackFrom)
    }

    override fun deleteConversationDraft(conversationId: String?, callback: ImCallback<Boolean>?) {
        conversationService.deleteConversationDraft(conversationId, callback)
    }

    /**
     * Lookups that return a value synchronously are never moved to a job, because their result is
     * the return value itself and the caller must wait for it.
     */
    override fun findConversationById(cId: String?): ImConversation? {
        return conversationService.findConversationById(cId)
    }

    override fun findConversationByTargetAliId(targetAliId: String?): ImConversation? {
        return conversationService.findConversationByTargetAliId(targetAliId)
    }

    override fun getConversationById(
        cId: String?,
        callback: ImCallback<ImConversation>,
        trackFrom: TrackFrom?
    ) {
        conversationService.getConversationById(cId, callback, trackFrom)
    }

    override fun getConversationDraft(conversationId: String?, callback: ImCallback<com.alibaba.openatm.openim.model.InputContent>?) {
        conversationService.getConversationDraft(conversationId, callback)
    }

    override fun getConversationsUnreadCount(
        callback: ImCallback<AllConvUnread>?,
        trackFrom: TrackFrom?
    ) {
        conversationService.getConversationsUnreadCount(callback, trackFrom)
    }

    /**
     * The value comes straight from the wrapped service; this class adds no caching or conversion.
     */
    override fun getLatestEventTime(): Long {
        return conversationService.getLatestEventTime()
    }

    override fun getRemoteConversations(
        cIds: ArrayList<String?>?,
        callback: ImCallback<List<ImConversation>>?,
        trackFrom: TrackFrom?
    ) {
        conversationService.getRemoteConversations(cIds, callback, trackFrom)
    }

    override fun getTotalUnReadNum(): AllConvUnread {
        return conversationService.getTotalUnReadNum()
    }

    override fun getUnreadNum(conversationId: String?): Int {
        return conversationService.getUnreadNum(conversationId)
    }

    /**
     * The return here returns the Unit result of the delegate, so the method still gives its
     * answer only through the callback.
     */
    override fun isMute(conversationId: String?, callback: ImCallback<Boolean>?) {
        return conversationService.isMute(conversationId, callback)
    }

    override fun isP2pConversationExist(targetAliId: String?): Boolean {
        return conversationService.isP2pConversationExist(targetAliId)
    }

    /**
     * Count and trackFrom are captured by both lambdas, so the job path sees the same values as
     * the direct path even though it runs later.
     */
    override fun listConversationAliIds(
        count: Int,
        callback: ImCallback<List<RecentContactConv>>?,
        trackFrom: TrackFrom?
    ) {
        // Both lambdas make the identical call; the flag only decides which thread runs it and
        // whether this method waits for it.
        performSyncOrAsync({
            conversationService.listConversationAliIds(count, callback, trackFrom)
        }, {
            conversationService.listConversationAliIds(count, callback, trackFrom)
        })
    }

    /**
     * The trailing comma after trackFrom is allowed Kotlin syntax and changes nothing at call
     * sites.
     */
    override fun listConversations(
        count: Int,
        dataType: Int,
        callback: ImCallback<List<ImConversation>>?,
        trackFrom: TrackFrom?,
    ) {
        performSyncOrAsync({
                               conversationService.listConversations(count, dataType, callback, trackFrom)
                           }, {
                               conversationService.listConversations(count, dataType, callback, trackFrom)
                           })
    }

    override fun listConversationsSample(
        count: Int,
        dataType: Int,
        callback: ImCallback<List<ImConversation>>?,
        trackFrom: TrackFrom?
    ) {
        // Same pattern as listConversations; on the job path the callback may run on a background
        // thread, so callers that touch UI must switch threads themselves.
        performSyncOrAsync({
                               conversationService.listConversationsSample(count, dataType, callback, trackFrom)
                           }, {
                               conversationService.listConversationsSample(count, dataType, callback, trackFrom)
                           })
    }

    override fun markAllReaded(callback: ImCallback<*>?) {
        conversationService.markAllReaded(callback)
    }

    override fun markConversationRead(conversationId: String?) {
        conversationService.markConversationRead(conversationId)
    }

    override fun mute(conversationId: String?, callback: ImCallback<Boolean>?) {
        return conversationService.mute(conversationId, callback)
    }

    /**
     * 判断哪种方式
     */
    @VisibleForTesting
    fun performSyncOrAsync(asyncCall: () -> Unit, syncCall: () -> Unit) {
        // The config is loaded on each call, not cached in a field, so a changed remote value
        // applies to the next list query without rebuilding the wrapper.
        val context = OrangeCache.load("ImSDKInitConfigs")
        // The flag defaults to true when the key is absent. For example, with no value set,
        // listConversations(20, …) is queued as a job and returns at once; with the flag set to
        // false, it runs inline and returns only after the wrapped call returns.
        if (context.getBoolean("listConversationsAsyncEnabled", true)) {
            // execute() starts the job, and this method does not wait for it; any exception thrown
            // inside the lambda surfaces on the job's thread, not on the caller's.
            TaskFactory.forJob {
                asyncCall.invoke()
            }.execute()
        } else {
            syncCall.invoke()
        }
    }

    override fun pinConversation(
        conversationId: String?,
        callback: ImCallback<Boolean>?
    ) {
        conversationService.pinConversation(conversationId, callback)
    }

    override fun registerUnreadChangeListener(listener: ImUnreadChangeListener?) {
        conversationService.registerUnreadChangeListener(listener)
    }

    override fun removeConversationListener(callback: ImCallback<List<ConversationUpdateEvent>>) {
        conversationService.removeConversationListener(callback)
    }

    override fun removeInputStatusChangeListener(
        conversationId: String?,
        listener: ImInputStatusChangedListener?
    ) {
        conversationService.removeInputStatusChangeListener(conversationId, listener)
    }

    override fun removeLocalConversation(cId: String?, callback: ImCallback<Boolean>?) {
        conversationService.removeLocalConversation(cId, callback)
    }

    override fun unmute(conversationId: String?, callback: ImCallback<Boolean>?) {
        return conversationService.unmute(conversationId, callback)
    }

    override fun unpinConversation(conversationId: String?, callback: ImCallback<Boolean>?) {
        conversationService.unpinConversation(conversationId, callback)
    }

    override fun unregisterUnreadChangeListener(listener: ImUnreadChangeListener?) {
        conversationService.unregisterUnreadChangeListener(listener)
    }

    /**
     * Unlike most methods here, this one takes a non-null AIMConversation, so Kotlin callers
     * cannot pass null.
     */
    override fun updateCacheConversation(conversation: AIMConversation) {
        conversationService.updateCacheConversation(conversation)
    }

    override fun updateLocalExtension(cId: String?, extensions: HashMap<String?, String?>?) {
        conversationService.updateLocalExtension(cId, extensions)
    }

    /**
     * This overload adds useCache and takes a nullable callback, while the three-argument
     * getConversationById above requires a non-null one.
     */
    override fun getConversationById(
        cId: String?,
        useCache: Boolean,
        callback: ImCallback<ImConversation>?,
        trackFrom: TrackFrom?
    ) {
        conversationService.getConversationById(cId, useCache, callback, trackFrom)
    }

    /**
     * countBlock and countMute are forwarded unchanged; which conversations they include is
     * decided by the wrapped service.
     */
    override fun getConversationsUnreadCount(
        countBlock: Boolean,
        countMute: Boolean,
        callback: ImCallback<AllConvUnread>?,
        trackFrom: TrackFrom?
    ) {
        conversationService.getConversationsUnreadCount(countBlock, countMute, callback, trackFrom)
    }

    /**
     * This asynchronous overload reports the count through the callback, while
     * getUnreadNum(conversationId) returns it directly.
     */
    override fun getUnreadNum(
        cId: String?,
        useCache: Boolean,
        callback: ImCallback<Int>?,
        trackFrom: TrackFrom?
    ) {
        conversationService.getUnreadNum(cId, useCache, callback, trackFrom)
    }
}
