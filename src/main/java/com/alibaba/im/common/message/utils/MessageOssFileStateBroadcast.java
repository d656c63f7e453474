/*
 * Sends a message's upload progress and its end as local broadcasts inside this app, so chat
 * screens can follow an upload without holding a reference to it. Both carry the message id and
 * the client id, so a receiver can match the message.
 */
package com.alibaba.im.common.message.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * Tells the chat screens, by local broadcast, how the upload of a message's file goes: its progress
 * (percent, file size, video length) and when it is over.
 */
public class MessageOssFileStateBroadcast {

    /**
     * Receivers register for these action strings and must read the extras below under the same
     * keys.
     */
    public static final String ACTION_MSG_STATE_CHANGE = "com.alibaba.im.action.OSS_FILE_MSG_STATE_CHANGE";
    public static final String ACTION_MSG_STATE_OVER = "com.alibaba.im.action.OSS_FILE_MSG_STATE_OVER";

    /**
     * Each progress update is a fresh intent carrying every figure, so a receiver needs no earlier
     * state.
     */
    public static void sendMsgStateChangeBroadcast(String messageId, String clientId, int percent, long fileSize, long duration) {
        Intent intent = new Intent(ACTION_MSG_STATE_CHANGE)
                .putExtra("messageId", messageId)
                .putExtra("clientId", clientId)
                .putExtra("percent", percent)
                .putExtra("fileSize", fileSize)
                .putExtra("duration", duration);
        send(intent);
    }

    public static void sendMsgStateOverBroadcast(String messageId, String clientId) {
        send(new Intent(ACTION_MSG_STATE_OVER).putExtra("messageId", messageId).putExtra("clientId", clientId));
    }

    private static void send(Intent intent) {
        Context context = SourcingBase.getInstance().getApplicationContext();
        // With no application context the broadcast is dropped silently.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
