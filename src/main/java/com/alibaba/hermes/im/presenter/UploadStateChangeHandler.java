package com.alibaba.hermes.im.presenter;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Upload progress of the messages of one conversation, handed to the items that show it. The chat
 * presenter creates it with the page (onCreate) and drops it with the page (onDestroy); items add
 * and remove their observers as they are bound. An event matches an item by the message id or by
 * its client temp id.
 */
public class UploadStateChangeHandler {

    public interface UploadStateObserver {
        void onUploadStateChanged(Intent intent, String messageId, String tempId, int progress, int status);
    }

    private final Context mContext;
    private final String mConversationId;
    private final CopyOnWriteArrayList<UploadStateObserver> mObservers = new CopyOnWriteArrayList<>();
    private boolean mActive;

    public UploadStateChangeHandler(Context context, String conversationId) {
        mContext = context;
        mConversationId = conversationId;
    }

    public void onCreate() {
        mActive = true;
    }

    public void onDestroy() {
        mActive = false;
        mObservers.clear();
    }

    public void addUploadStateObserver(UploadStateObserver observer) {
        if (mActive && observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeUploadStateObserver(UploadStateObserver observer) {
        mObservers.remove(observer);
    }
}
