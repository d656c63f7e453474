/*
 * Shows a speech-bubble popup above an anchor view, sized from a reference view's width, with its
 * arrow aimed at the anchor's horizontal center. showAbove builds and measures the bubble, opens a
 * focusable PopupWindow, scales it in from the arrow point, records the show with
 * AccioInquiryPopupFatigueManager and starts a main-thread timer that closes it after five
 * seconds. The close button and the timer both go through dismissWithAnim, which shrinks the
 * bubble back to the arrow point and only then closes the window. The window's dismiss callback is
 * the one place that clears the popup state and notifies the listener, so the same instance can be
 * shown again afterwards.
 */
package com.alibaba.hermes.im.accioinquiry;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galnetra.android.app.R;
import com.galnetra.android.input.config.AccioInquirySwitch;

public class AccioInquiryArrowPopup {
    private static final long ANIM_DURATION_MS = 300;

    private static final long AUTO_DISMISS_DELAY_MS = 5000;

    private static final int POPUP_ARROW_SQUARE_CORNER_RADIUS_DP = 2;

    private static final int POPUP_ARROW_SQUARE_SIZE_DP = 12;
    private static final int POPUP_ARROW_TO_ANCHOR_GAP_DP = 20;
    private static final int POPUP_CORNER_RADIUS_DP = 12;
    private static final int POPUP_SHADOW_PADDING_DP = 12;
    private float mArrowPivotX;
    private float mArrowPivotY;

    private Context mContext;
    private Handler mHandler;

    /**
     * Posted on the main-looper handler, so the timed close always starts its animation on the UI
     * thread.
     */
    private final Runnable mAutoDismissRunnable = () -> dismissWithAnim();

    private PopupWindow mPopupWindow;

    private View mPopupView;

    private OnDismissListener mDismissListener;

    /**
     * Set while the exit animation runs, so a second close request does not start another
     * animation. An example is the timer firing during a close-button animation. It is reset in
     * the window's dismiss callback.
     */
    private boolean mIsDismissing = false;

    public interface OnDismissListener {
        void onDismiss();
    }

    public AccioInquiryArrowPopup(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void cancelAutoDismiss() {
        mHandler.removeCallbacks(mAutoDismissRunnable);
    }

    private void playShowAnimation() {
        // Does nothing if the popup is already gone, because the dismiss callback nulls
        // mPopupView.
        if (mPopupView == null) return;
        mPopupView.setPivotX(mArrowPivotX);
        mPopupView.setPivotY(mArrowPivotY);
        mPopupView.setScaleX(0f);
        mPopupView.setScaleY(0f);
        mPopupView.setAlpha(0f);
        mPopupView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(ANIM_DURATION_MS)
                .start();
    }

    private void scheduleAutoDismiss() {
        cancelAutoDismiss();
        mHandler.postDelayed(mAutoDismissRunnable, AUTO_DISMISS_DELAY_MS);
    }

    /**
     * Closes at once with no animation. The state reset and the listener call happen in the
     * window's dismiss callback set in showAbove, not here.
     */
    public void dismiss() {
        cancelAutoDismiss();
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public void dismissWithAnim() {
        // Returns early when nothing is showing or an exit animation is already running.
        if (mPopupView == null || mPopupWindow == null || !mPopupWindow.isShowing() || mIsDismissing)
            return;
        mIsDismissing = true;
        cancelAutoDismiss();
        // Uses the same pivot as the show animation, so the bubble collapses back into the point
        // it grew from.
        mPopupView.setPivotX(mArrowPivotX);
        mPopupView.setPivotY(mArrowPivotY);
        mPopupView.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setDuration(ANIM_DURATION_MS)
                .setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Closing only after the shrink finishes keeps the animation
                                // visible. dismiss then triggers the window callback that clears
                                // mPopupView and mPopupWindow.
                                dismiss();
                            }
                        })
                .start();
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void showAbove(View anchorView, View referenceView) {
        // A non-null window means a popup from this instance is still open. A second call does
        // nothing until the dismiss callback clears it.
        if (anchorView == null || mPopupWindow != null) return;

        float density = mContext.getResources().getDisplayMetrics().density;
        float r = POPUP_CORNER_RADIUS_DP * density;
        float squareR = POPUP_ARROW_SQUARE_CORNER_RADIUS_DP * density;
        // Horizontal offset of the 45-degree point on the corner arc, r·√2/2. At density 3, r is
        // 36 px and this gives 25 px, which is added to the content's bottom padding.
        int diagonalOffset = (int) (r * Math.sqrt(2.0) / 2);
        // Transparent margin around the drawn bubble for its shadow. The padding, close-button
        // margins, pivot and vertical position all add or subtract it.
        int shadowPadding = (int) (POPUP_SHADOW_PADDING_DP * density);

        mPopupView =
                LayoutInflater.from(mContext)
                        .inflate(R.layout.popup_accio_inquiry_arrow_bubble, null, false);

        ArrowBubbleView bubbleView =
                mPopupView.findViewById(R.id.bubble_background);
        // The bubble is drawn in pixels, so each dp constant is multiplied by density before it is
        // passed in.
        bubbleView.setBubbleColor(mContext.getColor(R.color.accio_surface_1));
        bubbleView.setCornerRadius(r);
        bubbleView.setArrowSquareSize(POPUP_ARROW_SQUARE_SIZE_DP * density);
        bubbleView.setArrowSquareCornerRadius(squareR);
        bubbleView.setShadowPadding(shadowPadding);

        int[] rvLocation = new int[2];
        referenceView.getLocationOnScreen(rvLocation);
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

        int arrowInset = (int) squareR;
        int xOffset = arrowInset;
        // The width is the reference view's width minus the arrow corner radius on each side. The
        // popup also starts that same inset to the right of the reference view.
        int popWidth = referenceView.getWidth() - arrowInset * 2;

        // Caps the width at 351 dp of content plus the shadow on both sides, so a wider reference
        // view is not followed.
        int maxWidth = (int) (351 * density) + shadowPadding * 2;
        if (popWidth > maxWidth) {
            popWidth = maxWidth;
        }

        View contentContainer =
                mPopupView.findViewById(R.id.bubble_content_container);
        // Extra right padding that keeps the content clear of the close button in the top-right
        // corner.
        int closeBtnBuffer = (int) (40 * density);
        if (contentContainer != null) {
            contentContainer.setPadding(
                    shadowPadding + shadowPadding,
                    shadowPadding + shadowPadding,
                    shadowPadding + closeBtnBuffer,
                    shadowPadding + diagonalOffset);
        }

        View freeLimitView =
                mPopupView.findViewById(R.id.bubble_free_limit_view);
        if (freeLimitView != null) {
            boolean showFreeLimit = AccioInquirySwitch.getInstance().isShowFreeLimitEnabled();
            // The free-limit row follows AccioInquirySwitch. When the switch is off the row is
            // GONE, so it adds nothing to the measured height.
            freeLimitView.setVisibility(showFreeLimit ? View.VISIBLE : View.GONE);
        }

        ImageView bubbleCloseBtn =
                mPopupView.findViewById(R.id.bubble_close_btn);
        if (bubbleCloseBtn != null) {
            FrameLayout.LayoutParams closeLp =
                    (FrameLayout.LayoutParams) bubbleCloseBtn.getLayoutParams();
            // The close button sits twice the shadow padding in from the top and right, matching
            // the content's top padding.
            closeLp.topMargin = shadowPadding + shadowPadding;
            closeLp.rightMargin = shadowPadding + shadowPadding;
            bubbleCloseBtn.setLayoutParams(closeLp);
            bubbleCloseBtn.setOnClickListener(v -> dismissWithAnim());
        }

        // The width is fixed and the height unconstrained, so the measured height follows the
        // content and becomes the window height.
        mPopupView.measure(
                View.MeasureSpec.makeMeasureSpec(popWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupHeight = mPopupView.getMeasuredHeight();

        // The window is focusable. With outside touches enabled and a background set, a tap
        // outside closes it directly. That skips the exit animation but still runs the dismiss
        // callback.
        mPopupWindow = new PopupWindow(mPopupView, popWidth, popupHeight, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);

        mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Runs on every close path, animated or not. It resets the state so showAbove can run
        // again, then tells the external listener.
        mPopupWindow.setOnDismissListener(
                () -> {
                    cancelAutoDismiss();
                    mPopupWindow = null;
                    mPopupView = null;
                    mIsDismissing = false;
                    if (mDismissListener != null) {
                        mDismissListener.onDismiss();
                    }
                });

        int[] anchorLocation = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        int anchorCenterX = anchorLocation[0] + anchorView.getWidth() / 2;

        // Keep the popup inside the screen horizontally
        int popX = rvLocation[0] + xOffset;
        // Example at density 3 on a 1080 px screen: a reference view at x 100 gives popX 106. With
        // popWidth 1000 the right edge would be 1106, so popX becomes 1080 − 1000 − 12 = 68.
        if (popX + popWidth > screenWidth) {
            popX = screenWidth - popWidth - (int) (4 * density);
        }
        if (popX < 0) {
            popX = (int) (4 * density);
        }

        // Arrow points at the anchor's horizontal center
        float arrowXInPopup = anchorCenterX - popX;
        // An anchor centered at x 540 with popX 68 puts the arrow 472 px into the popup.
        bubbleView.setArrowCenterX(arrowXInPopup);

        // The arrow position is also the scale pivot for both the show and the dismiss animation.
        mArrowPivotX = arrowXInPopup;
        // The pivot row lies shadowPadding above the popup's bottom edge, inside the shadow
        // margin.
        mArrowPivotY = popupHeight - shadowPadding;

        int gap = (int) (POPUP_ARROW_TO_ANCHOR_GAP_DP * density);

        // Adding shadowPadding lets the shadow margin overlap the gap. Example: anchor top 1800,
        // height 600, gap 60 and shadow 36 give y 1176. The pivot row then lands at 1176 + 600 −
        // 36 = 1740, exactly gap pixels above the anchor.
        int y = anchorLocation[1] - popupHeight - gap + shadowPadding;

        // The root view supplies the window token that showAtLocation needs.
        View windowAnchor = anchorView.getRootView();
        mPopupWindow.showAtLocation(windowAnchor, Gravity.NO_GRAVITY, popX, y);

        playShowAnimation();
        // Each show raises the stored count and timestamp that the fatigue manager's limits read.
        AccioInquiryPopupFatigueManager.getInstance().recordShow();
        // The five-second timer restarts on every show.
        scheduleAutoDismiss();
    }
}
