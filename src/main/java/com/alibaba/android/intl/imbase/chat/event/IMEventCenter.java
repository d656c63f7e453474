package com.alibaba.android.intl.imbase.chat.event;

import android.app.Activity;

import com.alibaba.android.intl.imbase.chat.ChatDelegate;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat's event hub: knows the bound chat and the open chat pages by conversation id, and is
 * asked before a user action sends something. No business of this app checks such actions, so
 * every action goes ahead.
 */
public class IMEventCenter {

    /** Answers whether the action may go ahead. */
    public interface PreSendCallback {
        void onResult(boolean ret);
    }

    private static final Map<String, WeakReference<Activity>> sPages = new ConcurrentHashMap<>();
    private static WeakReference<ChatDelegate> sChat;

    public static void bindChat(ChatDelegate chat) {
        sChat = new WeakReference<>(chat);
    }

    public static void onPageCreated(Activity activity, String conversationId) {
        if (conversationId != null && activity != null) {
            sPages.put(conversationId, new WeakReference<>(activity));
        }
    }

    public static void onPageDestroyed(String conversationId) {
        if (conversationId != null) {
            sPages.remove(conversationId);
        }
    }

    public static void preMsgSend(IMActionScene scene, String conversationId, PreSendCallback callback) {
        callback.onResult(true);
    }
}
