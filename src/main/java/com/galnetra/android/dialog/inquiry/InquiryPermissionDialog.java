/*
 * Shows a centered permission dialog whose content is a DialogInquiryPermissionView. It is
 * configured either through its chainable setters or through the nested Builder, which forwards to
 * those same setters. Each setter stores its value in a field and, if the view already exists,
 * pushes it to the view at once. onCreate builds the view, sizes the window and replays the stored
 * values, so calls made before the first show() are kept. show() can block outside-tap dismissal
 * for a while and restores the stored flag later through a main-thread handler; dismiss() cancels
 * that pending restore.
 */
package com.galnetra.android.dialog.inquiry;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.alibaba.intl.android.header.utils.ScreenUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

/**
 * 支持两种构建方式：
 * 1. 构造器 + Setter方法
 * 2. Builder链式调用
 */
public class InquiryPermissionDialog extends Dialog {

    /**
     * Null until onCreate runs; every method that touches it checks for null first, so the state
     * queries return false before the dialog is first created.
     */
    private DialogInquiryPermissionView permissionView;
    /**
     * Read when onCreate builds the view; after that, the show-block setters reach the view
     * directly.
     */
    private boolean initShowGmailAuthBlock = true;
    private boolean initShowAlibabaAuthBlock = true;
    /**
     * Both default to false and are pushed to the view in onCreate through
     * applyAuthorizationState.
     */
    private boolean gmailAuthorized = false;
    private boolean alibabaAuthorized = false;
    /**
     * Defaults are the global source absent and the other source present, until setDataSourceState
     * changes them.
     */
    private boolean hasGlobalDataSource = false;
    private boolean hasAlibabaDataSource = true;
    /**
     * Starting value only: setupWindow replaces it with 32dp from the dialog's display density
     * unless setHorizontalMargin has set customHorizontalMargin.
     */
    private int horizontalMarginPx = ScreenUtils.dp2px(32.0F);
    /**
     * Zero means show() adds no protection window; setTouchOutsideProtectionDuration clamps
     * negative values to zero.
     */
    private long touchOutsideProtectionMs = 0L;
    private boolean customHorizontalMargin = false;
    /**
     * Stored copies of the cancel flags, reapplied in setupWindow and by
     * enableTouchOutsideRunnable, so they must follow every change made through the setters.
     */
    private boolean dialogCancelable = true;
    private boolean dialogCanceledOnTouchOutside = true;
    private Function0<Unit> authorizationCompleteListener;
    private Function2<String, String, Unit> authorizationErrorListener;
    private Function0<Unit> skipAndSendClickListener;
    /**
     * Bound to the main looper, so the delayed restore runs on the UI thread.
     */
    private final Handler protectionHandler = new Handler(Looper.getMainLooper());
    /**
     * Ends the touch-outside protection window started in show(), back to the caller's flag.
     */
    private final Runnable enableTouchOutsideRunnable = () -> {
        setCanceledOnTouchOutside(dialogCanceledOnTouchOutside);
    };

    public InquiryPermissionDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Lets the caller choose which auth blocks the view will show; with the one-argument
     * constructor, both default to shown.
     */
    public InquiryPermissionDialog(@NonNull Context context, boolean showGmailAuthBlock, boolean showAlibabaAuthBlock) {
        super(context);
        this.initShowGmailAuthBlock = showGmailAuthBlock;
        this.initShowAlibabaAuthBlock = showAlibabaAuthBlock;
    }

    /**
     * 创建Builder实例
     */
    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Replays the stored authorization flags into a newly created view; does nothing while the
     * view is null.
     */
    private void applyAuthorizationState() {
        if (permissionView != null) {
            permissionView.setGmailAuthorized(gmailAuthorized);
            permissionView.setAlibabaAuthorized(alibabaAuthorized);
        }
    }

    private void applyDataSourceState() {
        if (permissionView != null) {
            permissionView.setDataSourceState(hasGlobalDataSource, hasAlibabaDataSource);
        }
    }

    /**
     * Close and cancel both go through the overridden dismiss(), so any pending touch-outside
     * restore is removed as well.
     */
    private void setupDefaultListeners() {
        if (permissionView != null) {
            permissionView.setOnCloseClickListener(() -> {
                dismiss();
                return Unit.INSTANCE;
            });
            permissionView.setOnCancelClickListener(() -> {
                dismiss();
                return Unit.INSTANCE;
            });
        }
    }

    private void setupWindow() {
        // getWindow() can return null, in which case no sizing and no cancel flags are applied
        // here.
        Window window = getWindow();
        if (window == null) {
            return;
        }

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // 未自定义边距时在此重置为 32dp
        if (!customHorizontalMargin) {
            horizontalMarginPx = (int) (metrics.density * 32.0F);
        }
        // Example: at density 2.75 with widthPixels 1080, the margin is 88px and the dialog width
        // is 1080 - 176 = 904px.
        int dialogWidth = screenWidth - horizontalMarginPx * 2;
        
        // 高度自适应内容
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = dialogWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent); // 透明背景
        window.setWindowAnimations(android.R.style.Animation_Dialog);

        // This runs inside onCreate, so these reapply the cancelable flags set before the first
        // show().
        setCanceledOnTouchOutside(dialogCanceledOnTouchOutside);
        setCancelable(dialogCancelable);
    }

    @Override
    public void dismiss() {
        // Removing the restore first keeps it from calling setCanceledOnTouchOutside after the
        // dialog is gone; a later show() posts it again.
        protectionHandler.removeCallbacks(enableTouchOutsideRunnable);
        super.dismiss();
    }

    public DialogInquiryPermissionView getPermissionView() {
        return permissionView;
    }

    /**
     * These state queries delegate to the view and answer false until onCreate has created it.
     */
    public boolean hasItemsToAuthorize() {
        return permissionView != null && permissionView.hasItemsToAuthorize();
    }

    public boolean isAlibabaAuthorized() {
        return permissionView != null && permissionView.isAlibabaAuthorized();
    }

    public boolean isAlibabaChecked() {
        return permissionView != null && permissionView.isAlibabaChecked();
    }

    public boolean isGmailAuthorized() {
        return permissionView != null && permissionView.isGmailAuthorized();
    }

    public boolean isGmailChecked() {
        return permissionView != null && permissionView.isGmailChecked();
    }

    public boolean isPartiallyAuthorized() {
        return permissionView != null && permissionView.isPartiallyAuthorized();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is built here rather than in the constructor, so it picks up the show-block
        // flags from any setters called before the first show().
        permissionView = new DialogInquiryPermissionView(
                getContext(),
                initShowGmailAuthBlock,
                initShowAlibabaAuthBlock
        );

        setContentView(permissionView);

        // Window sizing and cancel flags come first, then the default close handlers, then the
        // stored state and listeners; a listener is forwarded only when one was set.
        setupWindow();
        setupDefaultListeners();

        applyAuthorizationState();
        applyDataSourceState();
        if (authorizationCompleteListener != null) {
            permissionView.setOnAuthorizationCompleteListener(authorizationCompleteListener);
        }
        if (authorizationErrorListener != null) {
            permissionView.setOnAuthorizationErrorListener(authorizationErrorListener);
        }
        if (skipAndSendClickListener != null) {
            permissionView.setOnSkipAndSendClickListener(skipAndSendClickListener);
        }
    }

    public InquiryPermissionDialog setAlibabaAuthorized(boolean authorized) {
        this.alibabaAuthorized = authorized;
        if (permissionView != null) {
            permissionView.setAlibabaAuthorized(authorized);
        }
        return this;
    }

    /**
     * Updates both the stored flag, which setupWindow reapplies, and the live dialog.
     */
    public InquiryPermissionDialog setCancelableDialog(boolean cancelable) {
        this.dialogCancelable = cancelable;
        setCancelable(cancelable);
        return this;
    }

    /**
     * Turning touch-outside cancel on also sets the stored cancelable flag to true, so the later
     * setCancelable call in setupWindow keeps the dialog cancelable; turning it off leaves
     * dialogCancelable unchanged.
     */
    public InquiryPermissionDialog setCancelableOnTouchOutside(boolean cancelable) {
        this.dialogCanceledOnTouchOutside = cancelable;
        if (cancelable) {
            this.dialogCancelable = true;
        }
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public InquiryPermissionDialog setDataSourceState(boolean hasGlobalSource, boolean hasAlibabaSource) {
        this.hasGlobalDataSource = hasGlobalSource;
        this.hasAlibabaDataSource = hasAlibabaSource;
        if (permissionView != null) {
            permissionView.setDataSourceState(hasGlobalSource, hasAlibabaSource);
        }
        return this;
    }

    public InquiryPermissionDialog setGmailAuthorized(boolean authorized) {
        this.gmailAuthorized = authorized;
        if (permissionView != null) {
            permissionView.setGmailAuthorized(authorized);
        }
        return this;
    }

    /**
     * Converts dp to px with the current density; for example, 16dp at density 3.0 gives 48px.
     * Only setupWindow reads this value, and it runs from onCreate, so a margin set after the
     * first show() does not resize the window.
     */
    public InquiryPermissionDialog setHorizontalMargin(int marginDp) {
        this.horizontalMarginPx = (int) (marginDp * getContext().getResources().getDisplayMetrics().density);
        this.customHorizontalMargin = true;
        return this;
    }

    /**
     * The listener is kept in a field. It reaches the view in onCreate, or at once if
     * permissionView already exists.
     */
    public InquiryPermissionDialog setOnAuthorizationCompleteListener(Function0<Unit> listener) {
        this.authorizationCompleteListener = listener;
        if (permissionView != null) {
            permissionView.setOnAuthorizationCompleteListener(listener);
        }
        return this;
    }

    /**
     * Like the listener above, this is stored and forwarded once permissionView exists.
     */
    public InquiryPermissionDialog setOnAuthorizationErrorListener(Function2<String, String, Unit> listener) {
        this.authorizationErrorListener = listener;
        if (permissionView != null) {
            permissionView.setOnAuthorizationErrorListener(listener);
        }
        return this;
    }

    public InquiryPermissionDialog setOnSkipAndSendClickListener(Function0<Unit> listener) {
        this.skipAndSendClickListener = listener;
        if (permissionView != null) {
            permissionView.setOnSkipAndSendClickListener(listener);
        }
        return this;
    }

    /**
     * After onCreate the change goes straight to the view; before that, the view constructor in
     * onCreate picks up the stored value.
     */
    public InquiryPermissionDialog setShowAlibabaAuthBlock(boolean show) {
        this.initShowAlibabaAuthBlock = show;
        if (permissionView != null) {
            permissionView.setShowAlibabaAuthBlock(show);
        }
        return this;
    }

    public InquiryPermissionDialog setShowGmailAuthBlock(boolean show) {
        this.initShowGmailAuthBlock = show;
        if (permissionView != null) {
            permissionView.setShowGmailAuthBlock(show);
        }
        return this;
    }

    /**
     * 设置点击外部保护时长（毫秒），在 show() 后一段时间内禁止点击外部关闭
     */
    public InquiryPermissionDialog setTouchOutsideProtectionDuration(long durationMs) {
        // Negative durations are clamped to 0, which turns protection off; the value is read on
        // each show().
        this.touchOutsideProtectionMs = Math.max(0L, durationMs);
        return this;
    }

    @Override
    public void show() {
        // The first super.show() runs onCreate, which reapplies the stored canceled-on-touch-outside flag.
        // Protection must be applied after this call, or it would be overwritten.
        super.show();
        // Example: with 500ms, outside taps are ignored for half a second after show(), and then
        // enableTouchOutsideRunnable restores dialogCanceledOnTouchOutside. Any earlier pending
        // restore is removed before posting, so repeated show() calls leave only one restore
        // scheduled.
        if (touchOutsideProtectionMs > 0) {
            setCanceledOnTouchOutside(false);
            protectionHandler.removeCallbacks(enableTouchOutsideRunnable);
            protectionHandler.postDelayed(enableTouchOutsideRunnable, touchOutsideProtectionMs);
        }
    }

    /**
     * Builder类 - 使用链式调用构建InquiryPermissionDialog
     */
    public static class Builder {
        /**
         * Wraps a dialog made with the one-argument constructor, so both auth blocks start shown.
         * build() returns this same instance every time, and listeners must be set on that
         * instance because the builder has no setters for them.
         */
        public final InquiryPermissionDialog dialog;

        public Builder(Context context) {
            dialog = new InquiryPermissionDialog(context);
        }

        public InquiryPermissionDialog build() {
            return dialog;
        }

        public Builder setAlibabaAuthorized(boolean authorized) {
            dialog.setAlibabaAuthorized(authorized);
            return this;
        }

        public Builder setCancelableDialog(boolean cancelable) {
            dialog.setCancelableDialog(cancelable);
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            dialog.setCancelableOnTouchOutside(cancelable);
            return this;
        }

        public Builder setDataSourceState(boolean hasGlobalSource, boolean hasAlibabaSource) {
            dialog.setDataSourceState(hasGlobalSource, hasAlibabaSource);
            return this;
        }

        public Builder setGmailAuthorized(boolean authorized) {
            dialog.setGmailAuthorized(authorized);
            return this;
        }

        public Builder setHorizontalMargin(int marginDp) {
            dialog.setHorizontalMargin(marginDp);
            return this;
        }

        public Builder setShowAlibabaAuthBlock(boolean show) {
            dialog.setShowAlibabaAuthBlock(show);
            return this;
        }

        public Builder setShowGmailAuthBlock(boolean show) {
            dialog.setShowGmailAuthBlock(show);
            return this;
        }

        /**
         * 设置点击外部保护时长（毫秒）
         */
        public Builder setTouchOutsideProtectionDuration(long durationMs) {
            dialog.setTouchOutsideProtectionDuration(durationMs);
            return this;
        }

        /**
         * Shows the wrapped dialog and returns it, the same as calling build() followed by show().
         */
        public InquiryPermissionDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
