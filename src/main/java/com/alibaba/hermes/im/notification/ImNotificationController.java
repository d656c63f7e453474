package com.alibaba.hermes.im.notification;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.openatm.util.ImUtils;

/**
 * Knows which IM page the user is on, so chat notifications are not shown on top of the chat
 * (the chat page sets {@link #stayInChattingPage} while resumed) or the conversation list.
 */
public class ImNotificationController {

    /** AB experiment of the in-app notification strategy; the name is this build's own. */
    private static final String AB_NOTIFICATION_STRATEGY_V3 = "buyer_im_inapp_notification_v3";

    /** True while the chat page is resumed. */
    public static volatile boolean stayInChattingPage = false;

    /** On the chat page or the conversation list, where IM notifications are not wanted. */
    public static boolean stayInNoNotificationPage() {
        return stayInChattingPage || stayInConversationPage();
    }

    /** The top activity shows the conversation list. */
    public static boolean stayInConversationPage() {
        Activity top = ImUtils.getTopActivity();
        if (!(top instanceof FragmentActivity)) {
            return false;
        }
        for (Fragment fragment : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed() && fragment.isVisible()
                    && "ConversationListFragment".equals(fragment.getClass().getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    public static String getBucketV3() {
        return ABTestInterface.getInstance().getBucket(AB_NOTIFICATION_STRATEGY_V3);
    }

    /** Name of the page on top, or null when the app has none. */
    public static String getNotifyPage() {
        Activity top = ImUtils.getTopActivity();
        return top != null ? top.getClass().getSimpleName() : null;
    }
}
