/*
 * Shows a non-cancelable MaterialDialog with a close button, an agree button, a title and a
 * content text, and reports exposure and click events under a page key. The constructor calls
 * createDialog at once. createDialog inflates the layout, builds the dialog, sizes its window and
 * then calls bindButtons, which looks up the views and wires both buttons. Because of this, the
 * text setters and setDialogListener act on a dialog that is already built. The click keys are
 * computed during construction, so a later setTrackPage changes only the key used for exposure in
 * show.
 */
package android.alibaba.member.view;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.material.dialog.MaterialDialog;
import com.alibaba.intl.android.material.dialog.util.DialogUtils;

import unnamed.DensityUtil;
import unnamed.DialogBuilderView;

/**
 * 登录状态异常弹窗
 */
public class AccountStatusDialog extends DialogBuilderView {

    /**
     * Context passed both to the exposure event in show and to every click binding made in
     * trackClick.
     */
    public final UTBaseContext trackContext;

    public MaterialDialog dialog;

    public OnDialogListener listener;

    public TextView agreeButton;

    public TextView contentView;

    public TextView titleView;
    /**
     * Page key used for tracking. The constructor sets it to "unlock_account" before createDialog
     * binds the buttons, so the buttons are always bound with that value.
     */
    public String trackPage;


    public AccountStatusDialog(Context context, UTBaseContext trackContext) {
        super(context);
        this.trackContext = trackContext;
        this.trackPage = "unlock_account";
        // Runs during construction, so dialog, titleView, contentView and agreeButton are assigned
        // before any setter can be called.
        createDialog();
    }

    /**
     * Builds the key as trackPage, an underscore and the suffix, for example
     * "unlock_account_close". A null or empty suffix gives the bare trackPage, which is the key
     * the agree button uses. The key is fixed when the binding is made.
     */
    public final void trackClick(View view, String suffix) {
        String pageKey = trackPage;
        if (!TextUtils.isEmpty(suffix)) {
            pageKey = trackPage + "_" + suffix;
        }
        BusinessTrackInterface.getInstance().bindViewTrack(view, trackContext, pageKey);
    }

    public final void bindButtons(View customView, MaterialDialog dialog) {
        ImageView closeButton = customView.findViewById(R.id.account_status_close_btn);
        trackClick(closeButton, "close");
        // Close reports a non-agree action and dismisses the dialog without calling the listener.
        closeButton.setOnClickListener(view -> {
            trackDialogAction(view, false);
            dialog.dismiss();
        });
        titleView = customView.findViewById(R.id.account_status_title);
        contentView = customView.findViewById(R.id.account_status_content_tv);
        // LinkMovementMethod is what makes clickable spans in the content text respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        agreeButton = customView.findViewById(R.id.account_status_agree_btn);
        trackClick(agreeButton, "");
        // Agree reports the action first, then calls the optional listener, then dismisses. The
        // listener therefore runs while the dialog is still showing.
        agreeButton.setOnClickListener(view -> {
            trackDialogAction(view, true);
            if (listener != null) {
                listener.onAgreeClick();
            }
            dialog.dismiss();
        });
    }

    @Override
    public synchronized void dismiss() {
        // isShowing also checks dialog for null, so this is a no-op when the dialog is not on
        // screen.
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    public final void createDialog() {
        View customView = LayoutInflater.from(mContext).inflate(R.layout.login_account_unlock_dialog, null);
        // Not cancelable, so the dialog closes only through its two buttons or through dismiss().
        mBuilder.cancelable(false);
        mBuilder.customView(customView, false);
        dialog = mBuilder.build();
        View dialogView = dialog.getView().getRootView();
        DialogUtils.setBackgroundCompat(dialogView, ContextCompat.getDrawable(mContext, R.drawable.bg_white_corner_8));
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Window width is the screen width less 30dp on each side. For example, a 1080px
            // screen at density 3 gives 1080 - 90*2 = 900px.
            lp.width = (mContext.getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(mContext, 30.0F) * 2);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Clears the decor padding so the custom view fills the full computed width.
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            dialogWindow.setAttributes(lp);
        }
        // Runs after build because both click handlers dismiss the dialog instance built here.
        bindButtons(customView, dialog);
    }

    public final void trackDialogAction(View view, boolean isAgree) {
        BusinessTrackInterface.getInstance().trackViewClick(view, isAgree);
    }

    public void setAgreeText(String text) {
        if (agreeButton != null) {
            agreeButton.setText(text);
        }
    }

    public void setContentText(String text) {
        if (contentView != null) {
            contentView.setText(text);
        }
    }

    public AccountStatusDialog setDialogListener(OnDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTrackPage(String trackPage) {
        this.trackPage = trackPage;
    }

    @Override
    public void show() {
        // Shows the dialog only when the inherited isSafeForDialogShow check passes and the dialog
        // is not already up. Exposure is recorded only when a show actually happens.
        if (isSafeForDialogShow() && !isShowing()) {
            BusinessTrackInterface.getInstance().trackExposure(trackContext, trackPage, "dialog", null);
            dialog.show();
        }
    }

    public interface OnDialogListener {
        void onAgreeClick();
    }
}
