/*
 * Opens the order-confirm page shortly after the chat's messages first load, when the chat was
 * opened for a draft order and the page has not been shown before. A preference flag records that
 * first showing, and a main-thread handler delays the jump by 500 ms. Page destroy cancels a
 * pending jump and drops the context.
 */
package com.alibaba.hermes.im.businesssupport;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.hermes.im.presenter.PresenterChat;

import unnamed.PreferenceHelper;

/**
 * 订单聊天支持
 *
 */

public class OrderChatSupportBusiness extends ChatLifecycleObserver {

    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Clears the flag after jumping, so needShowDialog returns false for later draft-order chats.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // Covers a run after onChatPageDestroy has already cleared the context.
            if (mContext == null) {
                return;
            }
            RouteConfig.getInstance().getNavigator().jumpPage(mContext, "enalibaba://chatOrderConfirm");
            PreferenceHelper.putBoolean(mContext, "OrderDialogFirstShow", false);
        }
    };

    /**
     * 是否需要弹出订单确认页：草稿订单场景且首次展示
     *
     * @param context 上下文
     * @param uri     聊天页入参
     * @return 是否需要弹出
     */
    public static boolean needShowDialog(Context context, Uri uri) {
        if (context != null && uri != null && "DraftOrder".equals(uri.getQueryParameter("bizType"))) {
            // The flag defaults to true, so a user who has never seen the page gets it.
            return PreferenceHelper.getBoolean2(context, "OrderDialogFirstShow", true);
        }
        return false;
    }

    @Override
    public void onChatPageDestroy(PresenterChat presenterChat) {
        // Removing the pending runnable keeps a delayed jump from starting off a destroyed page.
        mHandler.removeCallbacks(showDialogRunnable);
        mContext = null;
    }

    @Override
    public void onMessagesFirstLoad(Uri uri, Context context, PresenterChat presenterChat) {
        mContext = context;
        // The jump is scheduled only for an Activity context.
        if (uri != null && context != null && context instanceof Activity) {
            if (needShowDialog(context, uri)) {
                mHandler.postDelayed(showDialogRunnable, 500);
            }
        }
    }
}
