/*
 * Moves one view out of its parent into the activity's window decor view and animates it to full
 * screen, either upright (portrait) or turned 90 degrees (landscape), then animates it back and
 * re-inserts it into the saved parent at its saved index. toFullScreen records the view's window
 * position, size, layout params and translation in fields. Animators then tween translation,
 * rotation and layout size, and the shared mode field and running flag gate later calls. The End
 * methods run on animation end or cancel: they reparent the view, drop the hardware layer and
 * clear the running flag. Variants rotate the activity through the system instead, or rotate the
 * view inside its own parent, and a listener gets a 0 to 1 fraction as each switch progresses.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.mediaplayer.model.ScreenOrientationType;
import com.taobao.media.DWViewUtil;
import com.taobao.media.MediaSystemUtils;
import com.taobao.taobaoavsdk.cache.ApplicationUtils;

import java.util.Arrays;

import unnamed.Logger;

public class ScreenSwitchUtil {
    private static final String TAG = ScreenSwitchUtil.class.getSimpleName() + ".AliSourcingMedia";
    /**
     * Milliseconds for every animator set here; a set's duration also overrides the durations of
     * the animators played in it.
     */
    public static final int SCREEN_ANIMATION_DURATION = 200;

    /**
     * onToFullScreen gets a fraction rising from 0 to 1 as the view grows. onToNormalScreen gets
     * one minus the growth fraction, so it also rises from 0 to 1 while the view shrinks. The
     * start and end callbacks bracket each animated switch; the portrait-from-landscape switch
     * sends only the end callback.
     */
    public interface OnSwitchListener {
        void onToFullScreen(float dimAmount);

        void onToNormalScreen(float dimAmount);

        void onToFullScreenStart();

        void onToFullScreenEnd();

        void onToNormalScreenStart();

        void onToNormalScreenEnd();
    }

    /**
     * A negative index makes the other constructor look up the view's current position in its
     * parent.
     */
    public ScreenSwitchUtil(@NonNull View view) {
        this(view, -1);
    }

    /**
     * With a negative index, the view's position among its parent's children is found so
     * restoration can put it back in the same slot. If the view has no ViewGroup parent yet, the
     * index stays negative and restoration appends it instead. The application is registered with
     * ApplicationUtils only on this branch, and only when MediaSystemUtils has none yet.
     */
    public ScreenSwitchUtil(@NonNull View view, int viewIndex) {
        this.mSwitchView = view;
        this.mViewIndex = viewIndex;

        if (viewIndex < 0) {
            ViewParent parent = mSwitchView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) parent;
                for (int index = 0; index < container.getChildCount(); index++) {
                    View view1 = container.getChildAt(index);
                    if (view1 == view) {
                        this.mViewIndex = index;
                        break;
                    }
                }
                if (MediaSystemUtils.sApplication == null) {
                    ApplicationUtils.setApplicationOnce((Application) mSwitchView.getContext().getApplicationContext());
                }
            }
        }

    }

    /**
     * for normal Screen
     */
    private boolean mAnimationRunning = false;
    /**
     * Child index in mRootView used when re-adding the view; negative means append at the end.
     */
    private int mViewIndex;
    /**
     * Current mode. Switch methods set it when the animation starts, not when it ends, so it names
     * the target state while an animation runs.
     */
    private ScreenOrientationType mScreenOrientationType = ScreenOrientationType.NORMAL;
    /**
     * Parent the view returns to. The first switch takes it from the view's current parent unless
     * setRootView supplied one.
     */
    private ViewGroup mRootView = null;
    private final View mSwitchView;
    /**
     * Layout params the view had in mRootView, reused when it is added back.
     */
    private ViewGroup.LayoutParams mSwitchViewLayoutParams;
    /**
     * Window coordinates [x, y] of the view before full screen. toNormalScreen does nothing while
     * this is null and clears it when it finishes.
     */
    private int[] mNormalLocation = null;
    /**
     * Normal-mode size. It is captured only while the value is zero or below, so the first capture
     * (or a setter) fixes it for later switches.
     */
    private int mOriginViewWidth = 0;
    private int mOriginViewHeight = 0;
    /**
     * Translation saved when entering portrait full screen and written back once the view is
     * re-added to mRootView.
     */
    private float translationX = 0f;
    private float translationY = 0f;

    /**
     * for full Screen
     */
    private ViewGroup mDecorView = null;
    /**
     * Target layout size. The layout width goes to mFullWidth and the height to mFullHeight before
     * any rotation, so in landscape the on-screen extents are these two swapped.
     */
    private int mFullHeight = 0;
    private int mFullWidth = 0;

    /**
     * animator
     */
    private AnimatorSet mNormalToFullSet = null;
    /**
     * The latest animator set for each direction; toggleScreen checks isRunning on both.
     */
    private AnimatorSet mFullToNormalSet = null;

    private OnSwitchListener mOnSwitchListener;

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.mOnSwitchListener = listener;
    }

    private void notifyToFullScreen(float dimAmount) {
        if (mOnSwitchListener != null) {
            mOnSwitchListener.onToFullScreen(dimAmount);
        }
    }

    private void notifyToNormalScreen(float dimAmount) {
        if (mOnSwitchListener != null) {
            mOnSwitchListener.onToNormalScreen(dimAmount);
        }
    }

    private void notifyToFullScreenStart() {
        if (mOnSwitchListener != null) {
            mOnSwitchListener.onToFullScreenStart();
        }
    }

    private void notifyToFullScreenEnd() {
        if (mOnSwitchListener != null) {
            mOnSwitchListener.onToFullScreenEnd();
        }
    }

    private void notifyToNormalScreenStart() {
        if (mOnSwitchListener != null) {
            mOnSwitchListener.onToNormalScreenStart();
        }
    }

    private void notifyToNormalScreenEnd() {
        if (mOnSwitchListener != null) {
            mOnSwitchListener.onToNormalScreenEnd();
        }
    }

    /**
     * With a single value, ObjectAnimator animates from the property's current value to that
     * value, so fromX and fromY are the end translation. The value animator drives the layout size
     * and the dim fraction, and its listener (not the set's) sends the start and end callbacks.
     * The set's interpolator applies to every animator played in it.
     */
    private void startPortraitFullAnimation(int fromX, int fromY) {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationX", fromX);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationY", fromY);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        mNormalToFullSet = new AnimatorSet();
        mNormalToFullSet.setDuration(SCREEN_ANIMATION_DURATION);
        mNormalToFullSet.play(valueAnimator);
        mNormalToFullSet.play(translationXAnimator);
        mNormalToFullSet.play(translationYAnimator);

        valueAnimator.setDuration(SCREEN_ANIMATION_DURATION);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            notifyToFullScreen(value);
            ViewGroup.LayoutParams layoutParams = mSwitchView.getLayoutParams();
            if (layoutParams == null) {
                return;
            }

            // Linear blend from the normal size to the full size. For example, a height going from
            // 608 to 1920 at value 0.5 gives 608 + 1312 * 0.5 = 1264.
            layoutParams.width = (int) (mOriginViewWidth + (mFullWidth - mOriginViewWidth) * value);
            layoutParams.height = (int) (mOriginViewHeight + (mFullHeight - mOriginViewHeight) * value);
            mSwitchView.setLayoutParams(layoutParams);
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyToFullScreenStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startPortraitFullEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                startPortraitFullEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mNormalToFullSet.setInterpolator(new DecelerateInterpolator());
        mNormalToFullSet.start();
    }

    /**
     * Runs on end and on cancel alike. It removes the hardware layer added before the animation
     * and clears the flag so toggleScreen accepts taps again.
     */
    private void startPortraitFullEnd() {
        notifyToFullScreenEnd();
        mSwitchView.requestLayout();
        mSwitchView.setLayerType(View.LAYER_TYPE_NONE, null);
        mAnimationRunning = false;
    }

    /**
     * Translation runs explicitly from (fromX, fromY) back to 0. The value animator runs from 1 to
     * 0, so the layout shrinks from the full size to the normal size and the listener gets 1 -
     * value.
     */
    private void startNormalFromPortraitAnimation(int fromX, int fromY) {
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationX", fromX, 0);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationY", fromY, 0);
        mFullToNormalSet = new AnimatorSet();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = mSwitchView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            layoutParams.width = (int) (mOriginViewWidth + (mFullWidth - mOriginViewWidth) * value);
            layoutParams.height = (int) (mOriginViewHeight + (mFullHeight - mOriginViewHeight) * value);
            mSwitchView.setLayoutParams(layoutParams);
            notifyToNormalScreen(1 - value);
        });
        mFullToNormalSet.setDuration(SCREEN_ANIMATION_DURATION);
        mFullToNormalSet.play(valueAnimator);
        mFullToNormalSet.play(translationXAnimator);
        mFullToNormalSet.play(translationYAnimator);

        mFullToNormalSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyToNormalScreenStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startNormalFromPortraitEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                startNormalFromPortraitEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mFullToNormalSet.setInterpolator(new DecelerateInterpolator());
        mFullToNormalSet.start();
    }

    /**
     * Removes the view from the decor view and re-adds it to mRootView at mViewIndex with the
     * saved params, falling back to MATCH_PARENT params. The remove is required because a view
     * that still has a parent cannot be added to another one. The saved translation, the running
     * flag and the mode are reset only when the context is an Activity; the flag is cleared only
     * when the view was not already in mRootView.
     */
    private void startNormalFromPortraitEnd() {
        notifyToNormalScreenEnd();
        Context context = getContext();
        if (context instanceof Activity) {
            if (mSwitchView.getParent() != mRootView) {
                if (mSwitchView.getParent() != null && mSwitchView.getParent() instanceof ViewGroup) {
                    if (mSwitchViewLayoutParams == null) {
                        mSwitchViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    ((ViewGroup) mSwitchView.getParent()).removeView(mSwitchView);
                    if (mViewIndex >= 0) {
                        mRootView.addView(mSwitchView, mViewIndex, mSwitchViewLayoutParams);
                    } else {
                        mRootView.addView(mSwitchView, mSwitchViewLayoutParams);
                    }
                }
                mSwitchView.setTranslationX(translationX);
                mSwitchView.setTranslationY(translationY);
                mSwitchView.requestLayout();
                mAnimationRunning = false;
            }
            mScreenOrientationType = ScreenOrientationType.NORMAL;
            mSwitchView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * The single-value rotation animator turns the view from its current angle (90 after landscape
     * full screen) back to 0. The size fraction is |rotation| / 90, so at 45 degrees the size is
     * halfway between normal and full and the listener gets 0.5.
     */
    private void startNormalFromLandscapeAnimation(int fromX, int fromY) {
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationX", fromX);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationY", fromY);

        mFullToNormalSet = new AnimatorSet();

        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(mSwitchView, "rotation", 0f);

        valueAnimator.addUpdateListener(animation -> {
            float value = (float) Math.abs(((float) animation.getAnimatedValue()));
            ViewGroup.LayoutParams layoutParams = mSwitchView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            layoutParams.width = (int) (mOriginViewWidth + (mFullWidth - mOriginViewWidth) * value / 90);
            layoutParams.height = (int) (mOriginViewHeight + (mFullHeight - mOriginViewHeight) * value / 90);
            mSwitchView.setLayoutParams(layoutParams);
            notifyToNormalScreen(1 - value / 90);
        });

        mFullToNormalSet.setDuration(SCREEN_ANIMATION_DURATION);
        mFullToNormalSet.play(valueAnimator);
        mFullToNormalSet.play(translationXAnimator);
        mFullToNormalSet.play(translationYAnimator);

        mFullToNormalSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyToNormalScreenStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startNormalFromLandscapeEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                startNormalFromLandscapeEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mFullToNormalSet.setInterpolator(new DecelerateInterpolator());
        mFullToNormalSet.start();
    }

    /**
     * Mirrors the portrait restore, but sets the saved params on the view before re-adding it and
     * leaves the mode to the caller. When the view already sits in mRootView, as in the in-parent
     * switch, only the layer is dropped.
     */
    private void startNormalFromLandscapeEnd() {
        notifyToNormalScreenEnd();
        Context context = getContext();
        if (context instanceof Activity) {
            if (mSwitchView.getParent() != mRootView) {
                if (mSwitchView.getParent() != null && mSwitchView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mSwitchView.getParent()).removeView(mSwitchView);
                    if (mSwitchViewLayoutParams == null) {
                        mSwitchViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    mSwitchView.setLayoutParams(mSwitchViewLayoutParams);
                    if (mViewIndex >= 0) {
                        mRootView.addView(mSwitchView, mViewIndex, mSwitchViewLayoutParams);
                    } else {
                        mRootView.addView(mSwitchView, mSwitchViewLayoutParams);
                    }
                }
                mSwitchView.setTranslationX(translationX);
                mSwitchView.setTranslationY(translationY);
                mSwitchView.requestLayout();
                mAnimationRunning = false;
            }
            mSwitchView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Rotates the view from 0 to 90 degrees while translating it to (fromX, fromY). Layout size
     * and dim both follow rotation / 90; at 30 degrees the size is one third of the way to full.
     */
    private void startLandscapeFullAnimation(int fromX, int fromY) {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }

        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationX", fromX);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationY", fromY);
        ValueAnimator rotateAnimator = ObjectAnimator.ofFloat(mSwitchView, "rotation", 0f, 90f);

        mNormalToFullSet = new AnimatorSet();
        mNormalToFullSet.setDuration(SCREEN_ANIMATION_DURATION);
        mNormalToFullSet.play(rotateAnimator);
        mNormalToFullSet.play(translationXAnimator);
        mNormalToFullSet.play(translationYAnimator);

        rotateAnimator.addUpdateListener(animation -> {
            float value = (float) Math.abs(((float) animation.getAnimatedValue()));
            notifyToFullScreen(value / 90f);
            ViewGroup.LayoutParams layoutParams = mSwitchView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            layoutParams.width = (int) (mOriginViewWidth + (mFullWidth - mOriginViewWidth) * value / 90);
            layoutParams.height = (int) (mOriginViewHeight + (mFullHeight - mOriginViewHeight) * value / 90);
            mSwitchView.setLayoutParams(layoutParams);
        });
        mNormalToFullSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyToFullScreenStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startLandscapeFullEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                startLandscapeFullEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mNormalToFullSet.setInterpolator(new DecelerateInterpolator());
        mNormalToFullSet.start();
    }

    /**
     * Same end-or-cancel cleanup as the portrait case: end callback, relayout, layer removal, flag
     * cleared.
     */
    private void startLandscapeFullEnd() {
        notifyToFullScreenEnd();
        mSwitchView.requestLayout();
        mSwitchView.setLayerType(View.LAYER_TYPE_NONE, null);
        mAnimationRunning = false;
    }

    /**
     * Turns the view from its current rotation back to 0 and its translation back to 0. The start
     * size is read from the view's current landscape layout before any change.
     */
    private void startPortraitFullFromLandscapeAnimation() {
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationX", 0);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(mSwitchView, "translationY", 0);

        mNormalToFullSet = new AnimatorSet();

        final int originWidth = mSwitchView.getWidth();
        final int originHeight = mSwitchView.getHeight();

        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(mSwitchView, "rotation", mSwitchView.getRotation(), 0f);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) Math.abs(((float) animation.getAnimatedValue()));
            ViewGroup.LayoutParams layoutParams = mSwitchView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // Width and height are crossed against the start height and width: as |rotation| / 90
            // falls from 1 to 0, the width moves from mFullHeight to the starting height and the
            // height from mFullWidth to the starting width.
            layoutParams.width = (int) (originHeight + (mFullHeight - originHeight) * value / 90);
            layoutParams.height = (int) (originWidth + (mFullWidth - originWidth) * value / 90);
            mSwitchView.setLayoutParams(layoutParams);

        });
        mNormalToFullSet.setDuration(SCREEN_ANIMATION_DURATION);
        mNormalToFullSet.play(valueAnimator);
        mNormalToFullSet.play(translationXAnimator);
        mNormalToFullSet.play(translationYAnimator);

        mNormalToFullSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startPortraitFullEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                startPortraitFullEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mNormalToFullSet.setInterpolator(new DecelerateInterpolator());
        mNormalToFullSet.start();

    }


    public int[] getNormalLocation() {
        return mNormalLocation;
    }

    public int getOriginViewHeight() {
        return mOriginViewHeight;
    }

    public int getOriginViewWidth() {
        return mOriginViewWidth;
    }

    public ViewGroup getRootView() {
        return mRootView;
    }

    public ScreenOrientationType getScreenOrientationType() {
        return mScreenOrientationType;
    }

    /**
     * toNormalScreen relies on this array being non-null; passing null makes it return early.
     */
    public void setNormalLocation(int[] normalLocation) {
        this.mNormalLocation = normalLocation;
    }

    /**
     * A positive value here pins the normal size, because switches capture the view's size only
     * while the stored value is zero or below.
     */
    public void setOriginViewHeight(int originViewHeight) {
        this.mOriginViewHeight = originViewHeight;
    }

    public void setOriginViewWidth(int originViewWidth) {
        this.mOriginViewWidth = originViewWidth;
    }

    /**
     * Sets the parent the view is restored into; without it, the first switch uses the view's
     * parent at that moment.
     */
    public void setRootView(ViewGroup rootView) {
        this.mRootView = rootView;
    }

    /**
     * Moves the view into the decor view and animates it to portrait or landscape full screen.
     */
    public void toFullScreen(boolean fromPortrait) {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        // A view with no parent has nothing to remove it from, so the switch is dropped.
        if (mSwitchView.getParent() == null) {
            Logger.d(TAG, "mSwitchView.getParent() == null || mSwitchView.getParent().getParent() == null");
            return;
        }

        // Only a request for the mode already active is refused; going from portrait full to
        // landscape full, or the reverse, continues.
        if (fromPortrait && mScreenOrientationType == ScreenOrientationType.PORTRAIT_FULL_SCREEN) {
            Logger.w(TAG, "portrait && mScreenOrientationType == ScreenOrientationType.PORTRAIT_FULL_SCREEN");
            return;
        }

        if (!fromPortrait && mScreenOrientationType == ScreenOrientationType.LANDSCAPE_FULL_SCREEN) {
            Logger.w(TAG, "!portrait && mScreenOrientationType == ScreenOrientationType.LANDSCAPE_FULL_SCREEN");
            return;
        }

        // Set before any view change so toggleScreen ignores input until an End method clears it.
        mAnimationRunning = true;

        if (mRootView == null) {
            mRootView = (ViewGroup) mSwitchView.getParent();
        }

        // Kept so that restoring re-adds the view with the params it had in mRootView.
        mSwitchViewLayoutParams = mSwitchView.getLayoutParams();

        // A hardware layer is used for the animation and removed by every End method.
        mSwitchView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Taken on each call. This becomes both the start margin in the decor view and the basis
        // of the translation targets below.
        mNormalLocation = new int[2];
        mSwitchView.getLocationInWindow(mNormalLocation);

        Logger.d(TAG, "mNormalLocation" + Arrays.toString(mNormalLocation));
        if (mOriginViewWidth <= 0) {
            mOriginViewWidth = mSwitchView.getWidth();
        }

        if (mOriginViewHeight <= 0) {
            mOriginViewHeight = mSwitchView.getHeight();
        }

        // Saved only for portrait, and restored once the view is back in mRootView.
        if (fromPortrait) {
            this.translationX = mSwitchView.getTranslationX();
            this.translationY = mSwitchView.getTranslationY();
        }


        if (mDecorView == null) {
            mDecorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        }

        // The position is set through FrameLayout.LayoutParams margins, so other decor view types
        // are refused.
        if (!(mDecorView instanceof FrameLayout)) {
            Logger.w(TAG, "!(mDecorView instanceof FrameLayout)");
            return;
        }


        if (fromPortrait) {
            mFullHeight = DWViewUtil.getVideoWidthInLandscape((Activity) context);
            mFullWidth = DWViewUtil.getPortraitScreenWidth();
        } else {
            mFullHeight = DWViewUtil.getRealWithInPx(context);
            mFullWidth = DWViewUtil.getVideoWidthInLandscape((Activity) context);
        }

        int layoutDirection = mSwitchView.getLayoutDirection();
        int screenWidth = DWViewUtil.getPortraitScreenWidth();

        // The view moves into the decor view at its normal size, with margins equal to its window
        // position, so it appears where it was before animating. In RTL the start margin counts
        // from the right edge: with a screen 1080 wide, x = 100 and a width of 500, the margin is
        // 480.
        if (mSwitchView.getParent() != mDecorView) {
            mRootView.removeView(mSwitchView);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mOriginViewWidth, mOriginViewHeight);
            layoutParams.topMargin = mNormalLocation[1];
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                layoutParams.setMarginStart(screenWidth - mNormalLocation[0] - mOriginViewWidth);

            } else {
                layoutParams.setMarginStart(mNormalLocation[0]);
            }
            mSwitchView.setLayoutParams(layoutParams);
            mDecorView.addView(mSwitchView, layoutParams);
        }
        // The translation targets cancel the margins. In LTR the view slides to x = 0 and y = 0;
        // in RTL it moves right by the right-side margin (480 in the example above), putting its
        // right edge on the screen edge.
        if (fromPortrait) {
            int rightTo = 0;
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                rightTo = screenWidth - mNormalLocation[0] - mOriginViewWidth;
            } else {
                rightTo = 0 - mNormalLocation[0];
            }
            startPortraitFullAnimation(rightTo, 0 - mNormalLocation[1]);
            mScreenOrientationType = ScreenOrientationType.PORTRAIT_FULL_SCREEN;
        } else {
            // With the default centre pivot, a box of mFullWidth by mFullHeight turned 90 degrees
            // shows mFullHeight wide. Offsetting it by half the difference puts its rotated corner
            // at the window origin. For example, with mFullWidth 1920, mFullHeight 1080 and the
            // view at (0, 200), translationX = (1080 - 1920) / 2 = -420 and translationY = 420 -
            // 200 = 220.
            int rightTo = 0;
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                rightTo = screenWidth - mOriginViewWidth - mNormalLocation[0] - (mFullHeight - mFullWidth) / 2;

            } else {
                rightTo = (mFullHeight - mFullWidth) / 2 - mNormalLocation[0];
            }

            startLandscapeFullAnimation(rightTo, (mFullWidth - mFullHeight) / 2 - mNormalLocation[1]);
            mScreenOrientationType = ScreenOrientationType.LANDSCAPE_FULL_SCREEN;
        }
    }

    /**
     * Without animation, moves the view into the decor view at MATCH_PARENT and asks the activity
     * to rotate to landscape. It records no location, size or translation and leaves the running
     * flag unchanged, so toNormalScreen has no saved position to use for this mode.
     */
    public void toLandscapeScreenBySystem() {

        Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        if (mSwitchView.getParent() == null) {
            Logger.d(TAG, "mSwitchView.getParent() == null || mSwitchView.getParent().getParent() == null");
            return;
        }

        if (mScreenOrientationType == ScreenOrientationType.LANDSCAPE_FULL_SCREEN) {
            Logger.w(TAG, "portrait && mScreenOrientationType == ScreenOrientationType.PORTRAIT_FULL_SCREEN");
            return;
        }

        if (mRootView == null) {
            mRootView = (ViewGroup) mSwitchView.getParent();
        }

        if (mDecorView == null) {
            mDecorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        }

        mSwitchViewLayoutParams = mSwitchView.getLayoutParams();

        if (mSwitchView.getParent() != mDecorView) {
            mRootView.removeView(mSwitchView);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mDecorView.addView(mSwitchView, layoutParams);
        }
        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mScreenOrientationType = ScreenOrientationType.LANDSCAPE_FULL_SCREEN;
    }

    /**
     * Reverses the system rotation: it requests portrait, re-adds the view to mRootView, then
     * walks every ancestor. Each ancestor gets a layout request, and any RecyclerView found has
     * its recycled pool cleared and its adapter notified, so the rows rebind with the view back in
     * place. It does nothing in normal mode or before a root is known.
     */
    @SuppressLint({"SourceLockedOrientationActivity", "NotifyDataSetChanged"})
    public void toPortraitScreenBySystem() {

        if (mScreenOrientationType == ScreenOrientationType.NORMAL) {
            return;
        }

        if (mRootView == null) {
            return;
        }
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (mSwitchView.getParent() != mRootView) {
            if (mSwitchView.getParent() != null && mSwitchView.getParent() instanceof ViewGroup) {
                if (mSwitchViewLayoutParams == null) {
                    mSwitchViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                ((ViewGroup) mSwitchView.getParent()).removeView(mSwitchView);
                if (mViewIndex >= 0) {
                    mRootView.addView(mSwitchView, mViewIndex, mSwitchViewLayoutParams);
                } else {
                    mRootView.addView(mSwitchView, mSwitchViewLayoutParams);
                }
            }

            mSwitchView.requestLayout();
            mRootView.requestLayout();
            ViewParent viewParent = mSwitchView.getParent();
            while (viewParent != null) {
                if (viewParent instanceof ViewGroup) {
                    viewParent.requestLayout();
                }
                if (viewParent instanceof RecyclerView) {
                    RecyclerView recyclerView = (RecyclerView) viewParent;
                    recyclerView.getRecycledViewPool().clear();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                viewParent = viewParent.getParent();
            }
        }
        mScreenOrientationType = ScreenOrientationType.NORMAL;
    }

    /**
     * Allowed only from landscape full screen. It keeps the view in the decor view, or moves it
     * there at its recorded position, sets portrait targets, then animates the rotation away.
     */
    public void toPortraitFullScreenFromLandscape() {

        Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        if (mSwitchView.getParent() == null) {
            Logger.d(TAG, "mSwitchView.getParent() == null || mSwitchView.getParent().getParent() == null");
            return;
        }

        if (mScreenOrientationType != ScreenOrientationType.LANDSCAPE_FULL_SCREEN) {
            Logger.w(TAG, "mScreenOrientationType!=ScreenOrientationType.LANDSCAPE_FULL_SCREEN");
            return;
        }

        mAnimationRunning = true;

        if (mRootView == null) {
            mRootView = (ViewGroup) mSwitchView.getParent();
        }

        // Once the view is in the decor view, its params belong to the decor view, so the saved
        // mRootView params are left untouched.
        if (mSwitchView.getParent() != mDecorView) {
            mSwitchViewLayoutParams = mSwitchView.getLayoutParams();
        }

        mSwitchView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (mOriginViewWidth <= 0) {
            mOriginViewWidth = mSwitchView.getWidth();
        }

        if (mOriginViewHeight <= 0) {
            mOriginViewHeight = mSwitchView.getHeight();
        }

        if (mDecorView == null) {
            mDecorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        }
        int screenWidth = DWViewUtil.getPortraitScreenWidth();

        if (mSwitchView.getParent() != mDecorView) {
            // The position is taken only if none was recorded, such as after the system rotation
            // path.
            if (mNormalLocation == null) {
                mNormalLocation = new int[2];
                mSwitchView.getLocationInWindow(mNormalLocation);
            }
            mRootView.removeView(mSwitchView);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mOriginViewWidth, mOriginViewHeight);
            layoutParams.topMargin = mNormalLocation[1];
            if (mSwitchView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                layoutParams.setMarginStart(screenWidth - mNormalLocation[0] - mOriginViewWidth);

            } else {
                layoutParams.setMarginStart(mNormalLocation[0]);
            }
            mDecorView.addView(mSwitchView, layoutParams);
        }

        mFullHeight = DWViewUtil.getVideoWidthInLandscape((Activity) context);
        mFullWidth = DWViewUtil.getPortraitScreenWidth();

        startPortraitFullFromLandscapeAnimation();
        mScreenOrientationType = ScreenOrientationType.PORTRAIT_FULL_SCREEN;
    }

    /**
     * Rotates the view inside its own parent, without moving it to the decor view. The target
     * extents are the root's size swapped (layout height gets the root width) because the view
     * turns 90 degrees. Unlike the decor path, the normal size is re-read on every call, and the
     * translation target is 0.
     */
    public void toLandscapeScreenInParentView() {
        if (mSwitchView.getParent() == null) {
            Logger.d(TAG, "mSwitchView.getParent() == null");
            return;
        }

        if (mScreenOrientationType != ScreenOrientationType.NORMAL) {
            Logger.w(TAG, "toLandscapeScreenInParentView mScreenOrientationType != ScreenOrientationType.NORMAL");
            return;
        }

        if (mRootView == null) {
            mRootView = (ViewGroup) mSwitchView.getParent();
        }

        mFullHeight = mRootView.getWidth();
        mFullWidth = mRootView.getHeight();
        mOriginViewWidth = mSwitchView.getWidth();
        mOriginViewHeight = mSwitchView.getHeight();
        mScreenOrientationType = ScreenOrientationType.LANDSCAPE_FULL_SCREEN;
        startLandscapeFullAnimation(0, 0);
    }

    /**
     * Reverses the in-parent rotation. Its End method finds the view already in mRootView, so only
     * the layer is dropped there.
     */
    public void toNormalScreenInParentView() {
        if (mSwitchView.getParent() == null) {
            Logger.d(TAG, "mSwitchView.getParent() == null");
            return;
        }

        if (mScreenOrientationType != ScreenOrientationType.LANDSCAPE_FULL_SCREEN) {
            Logger.w(TAG, "toLandscapeScreenInParentView mScreenOrientationType != ScreenOrientationType.NORMAL");
            return;
        }

        if (mRootView == null) {
            mRootView = (ViewGroup) mSwitchView.getParent();
        }
        mScreenOrientationType = ScreenOrientationType.NORMAL;
        startNormalFromLandscapeAnimation(0, 0);
    }

    public void toNormalScreen(boolean fromPortrait) {
        toNormalScreen(fromPortrait, true);
    }

    /**
     * Needs the position recorded by a full-screen switch; because that position is cleared at the
     * end, a second call without a new switch returns early.
     */
    public void toNormalScreen(boolean fromPortrait, boolean needAnim) {
        Context context = getContext();

        if (!(context instanceof Activity)) {
            return;
        }

        if (mNormalLocation == null) {
            return;
        }

        if (mSwitchView.getParent() == null) {
            return;
        }


        // In landscape mode the argument is overridden, so the rotation is always undone.
        if (mScreenOrientationType == ScreenOrientationType.LANDSCAPE_FULL_SCREEN && fromPortrait) {
            Logger.i(TAG, "mScreenOrientationType == ScreenOrientationType.LANDSCAPE_FULL_SCREEN&&fromPortrait");
            fromPortrait = false;
        }

        mAnimationRunning = true;

        if (mRootView == null) {
            mRootView = (ViewGroup) mSwitchView.getParent();
        }
        mSwitchView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (mDecorView == null) {
            mDecorView = (FrameLayout) ((Activity) context).getWindow().getDecorView();
        }

        // Recomputes the same targets toFullScreen used, so the shrink starts from the full size,
        // and the start translation equals the end translation of the grow animation.
        if (fromPortrait) {
            mFullHeight = DWViewUtil.getVideoWidthInLandscape((Activity) context);
            mFullWidth = DWViewUtil.getPortraitScreenWidth();

            int rightTo = 0;
            int screenWidth = mFullWidth;
            int layoutDirection = mSwitchView.getLayoutDirection();
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                rightTo = screenWidth - mNormalLocation[0] - mOriginViewWidth;
            } else {
                rightTo = 0 - mNormalLocation[0];
            }

            // Without animation, the same callbacks and restore run in order: start notice, snap
            // to the normal size, then the End method. All of this happens synchronously.
            if (needAnim) {
                startNormalFromPortraitAnimation(rightTo, 0 - mNormalLocation[1]);
            } else {
                notifyToNormalScreenStart();
                recoverLayoutParams();
                startNormalFromPortraitEnd();
            }

        } else {
            mFullHeight = DWViewUtil.getRealWithInPx(context);
            mFullWidth = DWViewUtil.getVideoWidthInLandscape((Activity) context);
            if (needAnim) {
                startNormalFromLandscapeAnimation(0, 0);
            } else {
                notifyToNormalScreenStart();
                recoverLayoutParams();
                // No animator undoes the rotation on this path, so it is reset by hand before
                // re-adding.
                mSwitchView.setRotation(0f);
                startNormalFromLandscapeEnd();
            }
        }
        // Set right away, even while an animation is still running.
        mScreenOrientationType = ScreenOrientationType.NORMAL;
        mNormalLocation = null;
    }

    /**
     * Snaps the layout size to the normal size, creating MATCH_PARENT params first if the view has
     * none.
     */
    private void recoverLayoutParams() {
        ViewGroup.LayoutParams layoutParams = mSwitchView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layoutParams.width = mOriginViewWidth;
        layoutParams.height = mOriginViewHeight;
        mSwitchView.setLayoutParams(layoutParams);
    }

    /**
     * Any mode other than portrait full, including normal, takes the landscape restore path.
     */
    public void toNormalScreen() {
        if (mScreenOrientationType == ScreenOrientationType.PORTRAIT_FULL_SCREEN) {
            toNormalScreen(true);
        } else {
            toNormalScreen(false);
        }
    }

    /**
     * Ignored while the running flag is set or either animator set is running. From normal mode a
     * toggle always goes to landscape full screen; from either full mode it goes back.
     */
    public void toggleScreen() {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        if (mAnimationRunning || (mNormalToFullSet != null && mNormalToFullSet.isRunning()) || (mFullToNormalSet != null && mFullToNormalSet.isRunning())) {
            return;
        }
        if (mScreenOrientationType == ScreenOrientationType.NORMAL) {
            toFullScreen(false);
        } else if (mScreenOrientationType == ScreenOrientationType.PORTRAIT_FULL_SCREEN) {
            toNormalScreen(true);
        } else {
            toNormalScreen(false);
        }

    }

    /**
     * The Activity checks throughout test this context directly, without unwrapping it.
     */
    private Context getContext() {
        return mSwitchView.getContext();
    }

}
