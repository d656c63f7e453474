/*
 * Turns an image or video that already has server addresses into a message for a target chat,
 * without uploading anything. The conversation is created through the sender account's
 * conversation service, and its id is written into the target. The new message is then handed to
 * the callback together with that id. Every outcome after the null check, bad arguments included,
 * is reported through that one callback.
 */
package com.alibaba.im.common.message.utils;

import android.alibaba.track.base.model.TrackFrom;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.im.common.ImEngine;
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.MessageCompat;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.openim.service.PaasMessageFactory;

/**
 * Builds messages for forwarding files that are already uploaded: the conversation with the
 * target is created first (as {@link PaasMessageFactory#createTextMessage(ImTarget, String,
 * ImCallback, TrackFrom)} does), then an image message, or a video message when a video address is
 * given.
 */
public class ForwardUtils {

    public static void createImageOrVideoMessage(final ImTarget imTarget, final String thumbnailUrl,
                                                 @Nullable final String videoUrl, final int width, final int height,
                                                 final long duration, final long size,
                                                 final ImCallback<MessageCompat> imCallback, TrackFrom trackFrom) {
        // Without a callback there is nowhere to report to, so nothing is created at all.
        if (imCallback == null) {
            return;
        }
        // Both the sender and the target account ids are required; a missing one fails at once
        // with "ArgsEmpty", and no conversation is created.
        if (imTarget == null || TextUtils.isEmpty(imTarget.getSelfAliId()) || TextUtils.isEmpty(imTarget.getTargetAliId())) {
            imCallback.onError(new ImException("ArgsEmpty"), "ArgsEmpty");
            return;
        }
        ChatCoreParam chatCoreParam = new ChatCoreParam.Builder().selfAliId(imTarget.getSelfAliId())
                .targetAliId(imTarget.aliId).chatToken(imTarget.chatToken).build();
        // The conversation is created with the sender's own engine and its result arrives through
        // the inner callback; errors are passed on to the caller's callback unchanged.
        ImEngine.withAliId(imTarget.getSelfAliId()).getImConversationService().createConversation(chatCoreParam,
                new ImCallback<ImConversation>() {
                    @Override
                    public void onError(Throwable throwable, String errorMsg) {
                        imCallback.onError(throwable, errorMsg);
                    }

                    @Override
                    public void onSuccess(@Nullable ImConversation conversation) {
                        if (conversation == null || TextUtils.isEmpty(conversation.getId())) {
                            imCallback.onError(new ImException("createConversationError"), "createConversationError");
                            return;
                        }
                        // The caller's target object is changed here, before the message is built
                        // from it, so the factory sees the new conversation id.
                        imTarget.setCId(conversation.getId());
                        PaasImMessage message;
                        if (TextUtils.isEmpty(videoUrl)) {
                            // An empty video address picks the image message, with the thumbnail
                            // address passed in both address slots.
                            message = PaasMessageFactory.createImageMessage(null, imTarget, thumbnailUrl, thumbnailUrl,
                                    width, height, size, null, null, null);
                        } else {
                            message = PaasMessageFactory.createVideoMessage(null, imTarget, thumbnailUrl, videoUrl,
                                    width, height, duration, size, 0, null, null);
                        }
                        // The message is wrapped with the conversation id it was built for.
                        imCallback.onSuccess(new MessageCompat(message, conversation.getId()));
                    }
                }, trackFrom);
    }
}
