/*
 * Wraps a DPLTipLayout in a PopupWindow and places it through FitInTipStrategy, which turns the
 * popup size, the anchor view and the layout's arrow direction into window coordinates. The
 * builder supplies size, layout and auto-dismiss; the constructor registers the manager with the
 * layout, so the close icon dismisses the tip through onClick. Build first, then call showTip only
 * once the anchor is attached to a window, since showAtLocation needs its window token.
 */
package com.alibaba.intl.android.tip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.alibaba.intl.android.tip.strategy.FitInTipStrategy;
import com.alibaba.intl.android.tip.strategy.TipCalcPositionStrategy;

/**
 * Shows a DPLTipLayout in a popup window placed next to an anchor view; also the close icon's click
 * listener, which dismisses the tip.
 */
public class TipManager implements View.OnClickListener {

    private final PopupWindow mPopupWindow;
    private final DPLTipLayout mTipLayout;
    private final int mWidth;
    private final int mHeight;
    /**
     * Placement is always computed by FitInTipStrategy; nothing here swaps it.
     */
    private final TipCalcPositionStrategy mStrategy = new FitInTipStrategy();

    private TipManager(Builder builder) {
        mTipLayout = builder.tipLayout;
        mWidth = builder.width;
        mHeight = builder.height;
        // Width and height stay 0 when the builder never set them, which gives a zero-sized popup.
        mPopupWindow = new PopupWindow(mTipLayout, mWidth, mHeight);
        // A background is set so outside touches and the back key can reach the popup; transparent
        // keeps only the tip's own shape visible.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With autoDismiss, a touch outside (and, being focusable, the back key) closes the tip;
        // without it the tip stays until dismissTip or the close icon.
        mPopupWindow.setOutsideTouchable(builder.autoDismiss);
        mPopupWindow.setFocusable(builder.autoDismiss);
        mTipLayout.setTipManager(this);
    }

    public void showTip(View anchorView) {
        // Only the first two entries of the returned array are used, as the popup's x and y.
        int[] location = mStrategy.calcTipWindowAndTriangleLocation(new int[]{mWidth, mHeight}, anchorView,
            mTipLayout.getTriangleDirection());
        mPopupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    public void dismissTip() {
        // Guarded so dismissing a tip that is not showing, or dismissing it twice, does nothing.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    @Override
    public void onClick(View v) {
        dismissTip();
    }

    public static class Builder {
        private final Activity activity;
        private int width;
        private int height;
        private DPLTipLayout tipLayout;
        private boolean autoDismiss;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setTipLayout(DPLTipLayout tipLayout) {
            this.tipLayout = tipLayout;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public TipManager build() {
            // Without a layout given, the builder makes a default DPLTipLayout for the activity.
            if (tipLayout == null) {
                tipLayout = new DPLTipLayout(activity);
            }
            return new TipManager(this);
        }
    }
}
