/*
 * A text bar that asks the account's IM login service whether to show, and with which text: hidden
 * with no account or when signed in, the connecting text while a sign-in is under way (if
 * enabled), the failure text otherwise. refresh makes that choice; it runs when settings change,
 * on resume, on each login status change and when a sign-in started here ends, the last two posted
 * to the main thread. setContextOnResume and setContextOnPause must be paired to add and remove
 * the status listener. Tapping the bar starts a new sign-in.
 */
package com.alibaba.hermes.im.login;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.login.ConnectionStatus;
import com.alibaba.im.common.login.ImLoginService;
import com.alibaba.im.common.login.OnLoginStatusChangeListener;
import com.alibaba.openatm.callback.AtmCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.util.ImUtils;
import com.galnetra.android.app.R;

/**
 * The bar a chat page shows while its account is not signed in to IM: "connecting" while a
 * sign-in runs (when asked to show that), otherwise the failure with a tap to sign in again. It
 * follows the account's sign-in state between the page's resume and pause.
 */
public class ImLoginFailedTipsView extends TextView {

    public interface OnShowHideListener {
        void onShowHide(boolean toShow);
    }

    /**
     * Service callbacks may come from other threads, and views may be changed only on the main
     * thread, so refreshes are posted here.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mSelfAliId;
    private boolean mShowConnecting = true;
    private String mImTrackFrom = "";
    @Nullable
    private OnShowHideListener mOnShowHideListener;
    /**
     * Whether the status listener is registered, so a second resume does not add it twice.
     */
    private boolean mListening;

    /**
     * Any status change just triggers a refresh, which reads the current state again instead of
     * using the passed values.
     */
    private final OnLoginStatusChangeListener mStatusListener =
            (status, errorCode, aliId, userId) -> mMainHandler.post(this::refresh);

    public ImLoginFailedTipsView(Context context) {
        this(context, null);
    }

    public ImLoginFailedTipsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
        // A tap signs in again with the stored ali id and shows the connecting text, tagging the
        // source with "LoginTips".
        setOnClickListener(v -> loginIm(mSelfAliId, true, new TrackFrom(mImTrackFrom + "LoginTips")));
    }

    public void setSelfInfo(String selfAliId) {
        mSelfAliId = selfAliId;
        refresh();
    }

    public void setShowConnecting(boolean showConnecting) {
        mShowConnecting = showConnecting;
        refresh();
    }

    public void setImTrackFrom(String imTrackFrom) {
        mImTrackFrom = imTrackFrom == null ? "" : imTrackFrom;
    }

    public void setOnShowHideListener(@Nullable OnShowHideListener listener) {
        mOnShowHideListener = listener;
    }

    /**
     * Called from the page's resume; registers once and refreshes, since the state may have
     * changed while paused.
     */
    public void setContextOnResume() {
        ImLoginService service = loginService();
        if (service != null && !mListening) {
            service.addLoginStatusChangeListener(mStatusListener);
            mListening = true;
        }
        refresh();
    }

    public void setContextOnPause() {
        ImLoginService service = loginService();
        if (service != null && mListening) {
            service.removeLoginStatusChangeListener(mStatusListener);
        }
        mListening = false;
        // Drops refreshes still queued, so none runs after pause.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Signs the account in to IM unless it is signed in or signing in already. With showTips the
     * bar shows while the sign-in runs.
     */
    public void loginIm(String selfAliId, boolean showTips, TrackFrom trackFrom) {
        if (TextUtils.isEmpty(selfAliId)) {
            return;
        }
        // Uses the ali id passed in, which may differ from the one set by setSelfInfo.
        ImLoginService service = ImEngine.withAliId(selfAliId).getLoginService();
        if (service.isLogin() || service.isLoggingIn()) {
            return;
        }
        if (showTips) {
            show(getContext().getString(R.string.im_login_tips_connecting));
        }
        ImUtils.monitorUT("ImLoginTipsLogin", new TrackMap("from", mImTrackFrom));
        service.login(new AtmCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean result, @Nullable String curImChannel) {
                // Success and failure both just refresh; the bar then reads the new state.
                mMainHandler.post(ImLoginFailedTipsView.this::refresh);
            }

            @Override
            public void onError(@Nullable ImException exception, @Nullable String curImChannel) {
                mMainHandler.post(ImLoginFailedTipsView.this::refresh);
            }
        }, trackFrom);
    }

    @Nullable
    private ImLoginService loginService() {
        return TextUtils.isEmpty(mSelfAliId) ? null : ImEngine.withAliId(mSelfAliId).getLoginService();
    }

    private void refresh() {
        ImLoginService service = loginService();
        // No account set, or already signed in: the bar hides.
        if (service == null || service.isLogin()) {
            hide();
            return;
        }
        ConnectionStatus status = service.getLoginStatus();
        // Any state still on its way to signed in counts as linking, including CONNECTED and
        // AUTHING.
        boolean linking = service.isLoggingIn() || status == ConnectionStatus.CONNECTING
                || status == ConnectionStatus.CONNECTED || status == ConnectionStatus.AUTHING;
        if (linking) {
            if (mShowConnecting) {
                show(getContext().getString(R.string.im_login_tips_connecting));
            } else {
                hide();
            }
        } else {
            show(getContext().getString(R.string.im_login_tips_failed));
        }
    }

    private void show(String text) {
        setText(text);
        // The listener hears only a change of visibility; going from the failed text to the
        // connecting text while visible only changes the text.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            if (mOnShowHideListener != null) {
                mOnShowHideListener.onShowHide(true);
            }
        }
    }

    private void hide() {
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
            if (mOnShowHideListener != null) {
                mOnShowHideListener.onShowHide(false);
            }
        }
    }
}
