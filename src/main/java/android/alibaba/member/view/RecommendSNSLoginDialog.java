/*
 * Shows a modal dialog that suggests other sign-in routes after a password error, wrapping a
 * MaterialDialog built from an inflated custom layout. The constructor builds and styles the
 * dialog, looks up its views, wires clicks and tags the buttons for exposure tracking, so callers
 * then only chain bindErrorInfo and setActionHandler before show. bindErrorInfo decides which of
 * the Google button, get-code button and get-code tip are visible. Clicks are tracked and
 * forwarded to the optional HandlerAction with a numeric action code, and every visibility change,
 * show and dismiss goes through the single wrapped dialog.
 */
package android.alibaba.member.view;

import android.alibaba.member.data.PsdErrorInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.material.dialog.MaterialDialog;
import com.alibaba.intl.android.material.dialog.util.DialogUtils;
import com.taobao.android.sns4android.SNSPlatform;

import java.util.List;

import unnamed.DensityUtil;
import unnamed.DialogBuilderView;
import unnamed.LoginFlags;

public class RecommendSNSLoginDialog extends DialogBuilderView {

    public final MaterialDialog materialDialog;
    public final TextView middleTipView;
    public final TextView getCodeTipView;
    public final TextView googleButton;
    public final TextView getCodeButton;
    public final ImageView closeImage;
    public final UTBaseContext trackContext;

    public RecommendSNSLoginDialog(Context context, UTBaseContext trackContext) {
        super(context);
        this.trackContext = trackContext;
        // The layout is inflated with a null parent; setCustomView then takes it as the dialog
        // content before the builder is turned into the dialog.
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_recommend_sns, null);
        setCustomView(dialogView, false);
        materialDialog = mBuilder.build();
        // Must run after materialDialog is assigned, because it styles that dialog's view and
        // window.
        applyDialogStyle();

        middleTipView = dialogView.findViewById(R.id.tv_recommend_tip_middle);
        getCodeTipView = dialogView.findViewById(R.id.tv_recommend_tip_get_code);
        googleButton = dialogView.findViewById(R.id.btn_recommend_action_google);
        getCodeButton = dialogView.findViewById(R.id.btn_recommend_get_code);
        closeImage = dialogView.findViewById(R.id.iv_close);
        // The view fields are final and assigned just above, so the listeners and exposure tags
        // can only be attached after these lookups.
        bindClickListeners();
        trackExposures();
    }

    private void trackErrorClick(View view, String button) {
        // Only tags the view with a "psd_error_dialog_" name for exposure tracking; nothing is
        // logged until the tracker reports the view as seen.
        BusinessTrackInterface.getInstance().setExposureTag(view, trackContext, "psd_error_dialog_" + button);
    }

    @Override
    public synchronized void dismiss() {
        // Dismiss is a no-op when the dialog is not on screen.
        if (isShowing() && materialDialog != null) {
            materialDialog.dismiss();
        }
    }

    /**
     * A null errorInfo leaves the views as they are and still returns this for chaining.
     */
    public RecommendSNSLoginDialog bindErrorInfo(PsdErrorInfo errorInfo) {
        if (errorInfo != null) {
            List<String> typeList = errorInfo.getRecommendType();
            // All three options start hidden, so only types named in the recommend list become
            // visible; a null list leaves just the title.
            googleButton.setVisibility(View.GONE);
            getCodeButton.setVisibility(View.GONE);
            getCodeTipView.setVisibility(View.GONE);
            middleTipView.setText(errorInfo.getTitle());
            if (typeList != null) {
                String googleType = "google";
                String gCodeType = "email";
                // Duplicate entries fire the exposure event once per occurrence.
                for (String type : typeList) {
                    // Google needs both the "google" type and the global flag; with the flag off
                    // the button stays hidden.
                    if (googleType.equals(type) && LoginFlags.isGoogleSnsEnabled) {
                        googleButton.setVisibility(View.VISIBLE);
                        // track google expose
                        BusinessTrackInterface.getInstance().onExposure(trackContext, "psd_error_dialog_google", "", null);
                    }
                    if (gCodeType.equals(type)) {
                        // The size counts every entry, enabled or not: ["google","email"] shows
                        // the tip link (plus Google if enabled), while ["email"] alone shows the
                        // full get-code button.
                        if (typeList.size() >= 2) {
                            getCodeTipView.setVisibility(View.VISIBLE);
                        } else {
                            getCodeButton.setVisibility(View.VISIBLE);
                        }
                        BusinessTrackInterface.getInstance().onExposure(trackContext, "psd_error_dialog_email", "", null);
                    }
                }
            }
        }
        return this;
    }

    /**
     * Gives the dialog a white rounded background and a width of screen width minus 30dp per side;
     * for example, 1080px at density 3 gives 1080 - 2*90 = 900px.
     */
    public final void applyDialogStyle() {
        if (materialDialog != null) {
            View targetView = materialDialog.getView();
            if (targetView != null) {
                DialogUtils.setBackgroundCompat(targetView.getRootView(),
                        ContextCompat.getDrawable(mContext, R.drawable.bg_white_corner_8));
            }
            Window window = materialDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels - 2 * DensityUtil.dip2px(mContext, 30f);
                window.setAttributes(layoutParams);
            }
        }
    }

    /**
     * The close icon only dismisses. Google sends action 2 with the Google platform, and the
     * get-code button and tip both send action 3 with a null platform. Without a handler, a click
     * is only tracked.
     */
    public final void bindClickListeners() {
        closeImage.setOnClickListener(v -> dismiss());

        googleButton.setOnClickListener(v -> {
            trackButtonClick(v);
            if (actionHandler != null) {
                actionHandler.onClick(2, SNSPlatform.PLATFORM_GOOGLE);
            }
        });

        getCodeButton.setOnClickListener(v -> {
            trackButtonClick(v);
            if (actionHandler != null) {
                actionHandler.onClick(3, null);
            }
        });

        getCodeTipView.setOnClickListener(v -> {
            trackButtonClick(v);
            if (actionHandler != null) {
                actionHandler.onClick(3, null);
            }
        });
    }

    /**
     * Both email views share the "email" tag name, so either one counts as the email option in
     * tracking.
     */
    public final void trackExposures() {
        trackErrorClick(googleButton, "google");
        trackErrorClick(getCodeButton, "email");
        trackErrorClick(getCodeTipView, "email");
    }

    public interface HandlerAction {
        void onClick(int action, SNSPlatform platform);
    }

    /**
     * Stays null until setActionHandler is called; each click listener checks it before calling.
     */
    public HandlerAction actionHandler;

    @Override
    public boolean isShowing() {
        return materialDialog != null && materialDialog.isShowing();
    }

    public final void trackButtonClick(View targetView) {
        BusinessTrackInterface.getInstance().onClickEvent(targetView, true);
    }

    public void setActionHandler(HandlerAction handler) {
        this.actionHandler = handler;
    }

    @Override
    public void show() {
        // A show is skipped when the inherited safety check fails or the dialog is already up, so
        // the "psd_error_dialog" exposure fires only for a real show.
        if (isSafeForDialogShow() && !isShowing()) {
            BusinessTrackInterface.getInstance().onExposure(trackContext, "psd_error_dialog", "", null);
            if (materialDialog != null) {
                materialDialog.show();
            }
        }
    }
}
