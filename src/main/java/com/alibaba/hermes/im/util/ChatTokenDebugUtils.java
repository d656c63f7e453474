/*
 * Debug-only helpers that show dialogs or toasts about chat routes and chat-token failures. Each
 * public method returns early unless HermesBizUtil.debugEnv() is true, except
 * showOpenChatOldSchemaForDebug, which checks ImLog.debug(). Most dialogs are posted to the main
 * looper with a delay and look up the top activity only when they run, so they land on whatever
 * screen is in front by then, and are skipped if there is none. The dialogs show the route text
 * with a button that copies it. Two scenes can also be switched off through the "sp_debug_im"
 * preference file, read by hideDialog.
 */
package com.alibaba.hermes.im.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import com.galnetra.android.dialog.AccioConfirmDialog;
import com.alibaba.android.intl.imbase.chat.token.model.ChatTokenResult;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.intl.android.toastcompat.ToastCompat;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import unnamed.PreferenceHelper;
import unnamed.ToastHelper;

public class ChatTokenDebugUtils {

    private static final String TAG = "ChatTokenDebugUtils";

    /**
     * Scene numbers become the suffix of the preference key read in hideDialog.
     */
    private static final int SCENE_OPEN_SELLER_PROFILE_BY_H5 = 1;

    private static final int SCENE_NO_TOKEN_AND_COMPAT = 3;

    /**
     * Caches the result for a single scene; null means nothing is cached yet.
     */
    private static Boolean sHideDialog = null;

    private static int sHideDialogScene;

    /**
     * The preference stores "enabled", so the result is its negation. For example, scene 3 with
     * default true and no stored value gives hide = false, so the dialog shows. Only the last
     * scene is cached: asking for another scene rereads the file and replaces the cache, and while
     * the same scene stays cached, later preference changes are not seen.
     */
    private static boolean hideDialog(int scene, boolean defaultValue) {
        if (sHideDialog != null && sHideDialogScene == scene) {
            return sHideDialog;
        }
        boolean hideDialog = !PreferenceHelper.getBooleanFromFile(SourcingBase.getInstance().getApplicationContext(), "sp_debug_im",
                "im_enableLowLevelDialog_" + scene, defaultValue);
        sHideDialog = hideDialog;
        sHideDialogScene = scene;
        return hideDialog;
    }

    @VisibleForTesting
    public static void showFullChatTokenForDebug(final String schema) {
        if (!HermesBizUtil.debugEnv()) {
            return;
        }
        // Falls back to the application context when no activity is on top.
        Context c = ImUtils.getTopActivity();
        if (c == null) {
            c = SourcingBase.getInstance().getApplicationContext();
        }
        final Context finalC = c;
        final AccioConfirmDialog d = new AccioConfirmDialog(finalC);
        d.setPositiveText("复制路由并关闭");
        d.setDialogTitle("(DEBUG) 完整路由信息");
        d.setContent(schema);
        // The listener copies the route on any button press.
        d.setOnDialogClickListener(which -> {
            HermesUtils.copyText(finalC, schema);
            ToastHelper.showToastText(finalC, "已复制");
        });
        d.show();
    }

    public static void showOpenChatCreateConvFailedForDebug(Activity activity, int errorCode, String errorMsg) {
        if (!HermesBizUtil.debugEnv()) {
            return;
        }
        // The route is read from the given activity's intent now, but the dialog is shown a second
        // later on whatever activity is on top then.
        Intent intent = activity.getIntent();
        final String schema = intent.getDataString();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Context activity1 = ImUtils.getTopActivity();
            if (activity1 == null) {
                return;
            }
            AccioConfirmDialog dialog = new AccioConfirmDialog(activity1);
            dialog.setPositiveText("复制路由并关闭");
            dialog.setDialogTitle("(DEBUG)创建会话失败 errorCode=" + errorCode + ",errorMsg=" + errorMsg);
            dialog.setContent(schema);
            dialog.setOnDialogClickListener(which -> {
                HermesUtils.copyText(activity1, schema);
                ToastHelper.showToastText(activity1, "已复制");
            });
            dialog.show();
        }, 1000L);
    }

    public static void showOpenChatOldSchemaForDebug(Uri uri) {
        if (!ImLog.debug()) {
            return;
        }
        final Uri finalUri = uri;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Context activity = ImUtils.getTopActivity();
            if (activity == null) return;
            AccioConfirmDialog dialog = new AccioConfirmDialog(activity);
            dialog.setPositiveText("复制路由并关闭");
            dialog.setDialogTitle("(DEBUG)参数不规范！请确定 targetAliId、fromPage 是否缺失");
            dialog.setContent(finalUri.toString());
            dialog.setOnDialogClickListener(which -> {
                HermesUtils.copyText(activity, finalUri.toString());
                ToastHelper.showToastText(activity, "已复制");
            });
            dialog.show();
        }, 1500L);
    }

    /**
     * Scene 3 defaults to shown; see hideDialog.
     */
    public static void showOpenChatTokenCompatDebugDialog(Uri uri, boolean isDegrade) {
        if (!HermesBizUtil.debugEnv() || hideDialog(SCENE_NO_TOKEN_AND_COMPAT, true)) {
            // test 环境才弹出
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Context activity = ImUtils.getTopActivity();
            if (activity == null) return;
            // The title tells a server-side degrade response apart from a failed request that
            // switched to client compatibility mode.
            String title = isDegrade ? "(DEBUG) 当前服务端返回降级模式" : "(DEBUG) 当前服务端返回失败，客户的开启兼容模式";
            String schema = uri.toString();
            AccioConfirmDialog dialog = new AccioConfirmDialog(activity);
            dialog.setNegativeText("好的");
            dialog.setPositiveText("查看完整路由");
            dialog.setDialogTitle(title);
            dialog.setOnDialogClickListener(which -> {
                HermesUtils.copyText(activity, schema);
                ToastHelper.showToastText(activity, "已复制");
            });
            // A positive press closes this dialog and opens showFullChatTokenForDebug with the
            // full route, where it can be copied.
            dialog.setOnDialogClickListener(which -> {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    showFullChatTokenForDebug(schema);
                }
            });
            dialog.show();
        }, 1000L);
    }

    /**
     * Unlike the others, this dialog is built and shown at once on the caller's thread, with no
     * delay.
     */
    public static void showOpenChatWhenTokenDecodeFailedForDebug(Uri uri, ChatTokenResult result) {
        if (!HermesBizUtil.debugEnv()) {
            return;
        }
        Context activity = ImUtils.getTopActivity();
        if (activity == null) return;
        String title = result.isDegrade ? "(DEBUG)解析 chatToken 服务端返回降级. errorMsg=" + result.errorCode + ",errorMsg=" + result.errorMsg
                : "(DEBUG)解析 chatToken 失败. errorCode=" + result.errorCode + ",errorMsg=" + result.errorMsg;
        String schema = uri.toString();
        AccioConfirmDialog dialog = new AccioConfirmDialog(activity);
        dialog.setPositiveText("复制路由并关闭");
        dialog.setDialogTitle(title);
        dialog.setContent(schema);
        dialog.setOnDialogClickListener(which -> {
            HermesUtils.copyText(activity, schema);
            ToastHelper.showToastText(activity, "已复制");
        });
        dialog.show();
    }

    /**
     * Scene 1 defaults to hidden unless the preference enables it; shown after a 2-second delay.
     */
    public static void showOpenSellerProfileByH5LowLevelDialog(String schema) {
        if (!HermesBizUtil.debugEnv() || hideDialog(SCENE_OPEN_SELLER_PROFILE_BY_H5, false)) {
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            final Context activity = ImUtils.getTopActivity();
            if (activity == null) {
                return;
            }
            AccioConfirmDialog d = new AccioConfirmDialog(activity);
            d.setPositiveText("复制路由并关闭");
            d.setDialogTitle("完整链接");
            d.setContent(schema);
            d.setOnDialogClickListener(which -> {
                HermesUtils.copyText(activity, schema);
                ToastHelper.showToastText(activity, "已复制");
            });
            d.show();
        }, 2000L);

    }

    public static void showToastForDebug(String msg) {
        if (!HermesBizUtil.debugEnv()) {
            return;
        }
        Context activity = ImUtils.getTopActivity();
        // Uses the application context when no activity is on top, so the toast still appears.
        ToastCompat.showToastMessage(activity == null ? SourcingBase.getInstance().getApplicationContext() : activity, msg, 0);
    }

}
