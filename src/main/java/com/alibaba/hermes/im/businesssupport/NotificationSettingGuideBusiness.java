/*
 * Decides, per chat scene, whether to show a notification-settings guide, and asks a Flutter
 * container to show it. Chat lifecycle callbacks feed it: the first message load records the
 * user's own id, each sent message checks the "im_chat" scene, and the back key checks "chat_exit"
 * when a remote switch allows it. shouldIntercept gates both check methods. When it passes, the
 * same string arguments, built from the WhatsApp status and the stored ids, go to the Flutter
 * method "checkAndShowNotifyGuide". The variant with a listener also reports whether the guide was
 * shown.
 */
package com.alibaba.hermes.im.businesssupport;

import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.alibaba.android.intl.teldrassil.base.FlutterInterface;
import com.alibaba.android.intl.teldrassil.base.inter.MethodChannelResult;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.notification.NotificationUtil;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImUtils;
import com.taobao.orange.OrangeConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知设置引导业务支持
 *
 */
public class NotificationSettingGuideBusiness extends ChatLifecycleObserver {

    /**
     * WhatsApp binding status codes compared against mWhatsappStatus; they set the
     * hasAttachWhatsapp and hasPhone flags sent to Flutter and decide whether chat_exit is
     * skipped.
     */
    public static final String STATUS_BINDED = "1";
    public static final String STATUS_NOT_BINDED_BUT_HAS_PHONE = "2";
    public static final String STATUS_NOT_BINDED_AND_NO_PHONE = "3";

    /**
     * Starts as bound, which makes shouldIntercept return false for chat_exit while it holds this
     * value.
     */
    private String mWhatsappStatus = STATUS_BINDED;
    private String mTargetPhoneNum;
    private String mSelfAliId;
    private String mToken;
    private boolean mShouldShowWhatsappGuide = true;

    @Override
    public void onChatPageDestroy(PresenterChat presenterChat) {
    }

    @Override
    public void onMessagesFirstLoad(Uri uri, Context context, PresenterChat presenterChat) {
        // The aliId argument sent to Flutter is read from here, so a check made before the first
        // load sends null.
        mSelfAliId = presenterChat.getSelfAliId();
    }

    @Override
    public void onMsgSent(ImMessage message, boolean isSendText) {
        super.onMsgSent(message, isSendText);
        // Uses the variant without a listener, so no result comes back to the send path.
        checkNotificationDialogShow("im_chat");
    }


    /**
     * 返回键点击
     * @return 是否拦截默认的返回操作
     */
    @Override
    public boolean onBackKeyDown() {
        // Runs only when the scene passes and the func_new/close_intercept config reads exactly
        // "false"; since a missing value falls back to "false", the check runs by default.
        if (shouldIntercept("chat_exit") && ("false".equals(OrangeConfig.getInstance().getConfig("func_new", "close_intercept", "false")))) {
            checkNotificationDialogShow("chat_exit", new OnCheckListener() {
                @Override
                public void onCheckResult(boolean isDialogShow) {
                }
            });
        }
        // Returns false on every path, so the default back navigation always proceeds whether or
        // not the guide is shown.
        return false;
    }

    /**
     * 是否需要拦截
     *
     * @param scene 拦截场景
     *              chat_exit：用户从聊天页面返回时引导用户设置消息通知；有Whatsapp绑定的情况下不弹出
     *              im_chat: 用户发出消息后，根据系统通知状态决定是否弹出通知引导
     */
    public boolean shouldIntercept(String scene) {
        // chat_exit is skipped only when WhatsApp is bound, and im_chat only when
        // NotificationUtil.shouldShowGuide returns 0; any other scene string, null included, falls
        // through to true.
        if ("chat_exit".equals(scene) && STATUS_BINDED.equals(mWhatsappStatus)) {
            return false;
        } else if ("im_chat".equals(scene)) {
            if (NotificationUtil.shouldShowGuide(SourcingBase.getInstance().getApplicationContext()) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查通知窗口是否显示
     *
     * @param scene 场景
     */
    public void checkNotificationDialogShow(String scene) {
        // Gate first, so a suppressed scene makes no Flutter call.
        if(!shouldIntercept(scene)) {
            return;
        }

        // 调用flutter弹窗
        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("phoneNum", mTargetPhoneNum);
        // Flags are sent as "1"/"0" strings: status "1" gives hasAttachWhatsapp "1" and hasPhone
        // "0", status "2" gives "0" and "1", status "3" gives "0" for both.
        arguments.put("hasAttachWhatsapp", (mWhatsappStatus.equals(STATUS_BINDED) ? "1" : "0"));
        arguments.put("aliId", mSelfAliId);
        arguments.put("scene", scene);
        arguments.put("text", mToken);
        // The boolean is sent as the text "true" or "false", keeping every argument a string.
        arguments.put("shouldShowWhatsappGuide", String.valueOf(mShouldShowWhatsappGuide));
        arguments.put("hasPhone", STATUS_NOT_BINDED_BUT_HAS_PHONE.equals(mWhatsappStatus) ? "1" : "0");

        FlutterInterface.getInstance().invokeFlutterMethod("asc_flutter_container", "checkAndShowNotifyGuide", arguments);
    }

    /**
     * Receives true only when Flutter answers with a Boolean true.
     */
    public interface OnCheckListener {
        void onCheckResult(boolean isDialogShow);
    }

    /**
     * 检查通知窗口是否显示
     *
     * @param scene                    场景
     * @param listener                 是否弹出的结果回调
     */
    public void checkNotificationDialogShow(String scene, final OnCheckListener listener) {
        // A suppressed scene still answers the listener with false, at once and on the caller's
        // thread.
        if(!shouldIntercept(scene)) {
            if (listener != null) {
                listener.onCheckResult(false);
            }
            return;
        }

        // The tracking event is logged only when the check actually goes on to Flutter.
        ImUtils.monitorUT("ImChatBackNotificationDialogV859", new TrackMap("case", "checkAndShowNotifyGuide"));

        // 调用flutter弹窗
        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("phoneNum", mTargetPhoneNum);
        arguments.put("hasAttachWhatsapp", (mWhatsappStatus.equals(STATUS_BINDED) ? "1" : "0"));
        arguments.put("aliId", mSelfAliId);
        arguments.put("scene", scene);
        arguments.put("text", mToken);
        arguments.put("shouldShowWhatsappGuide", String.valueOf(mShouldShowWhatsappGuide));
        arguments.put("hasPhone", STATUS_NOT_BINDED_BUT_HAS_PHONE.equals(mWhatsappStatus) ? "1" : "0");

        FlutterInterface.getInstance().invokeFlutterMethod("asc_flutter_container", "checkAndShowNotifyGuide", arguments, new MethodChannelResult() {
            @Override
            public void success(@Nullable Object o) {
                // Only a Boolean true counts as shown; null, false or a value of any other type
                // ends in false.
                if (o instanceof Boolean) {
                    if ((Boolean)o == true) {
                        if (listener != null) {
                            listener.onCheckResult(true);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onCheckResult(false);
                }
            }

            // Channel errors and a missing Flutter handler are both reported to the listener as
            // not shown.
            @Override
            public void error(String s, @Nullable String s1, @Nullable Object o) {
                if (listener != null) {
                    listener.onCheckResult(false);
                }
            }

            @Override
            public void notImplemented() {
                if (listener != null) {
                    listener.onCheckResult(false);
                }
            }
        });
    }
}
