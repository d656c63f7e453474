/*
 * Shows a fragment from the subclass as a bottom-anchored panel over a transparent, edge-to-edge
 * window. The panel slides in while a dim background fades in, and both reverse on close. onCreate
 * first reads the popup options from the intent (scheme first, then extras) and measures the full
 * display height. It then attaches the fragment, sizes the window and views, and wires tap-outside
 * and swipe-to-close. Every close through finish() goes via a one-time hide animation whose
 * listener calls the parent finish; swipe close calls the parent finish directly. mViewGroup,
 * mContentView and mToolbar come from the parent class.
 */
package android.alibaba.support.base.activity.modalpopup;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.swipeclose.SwipeCloseLayout;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.DisplayMetricsUtil;
import unnamed.ModalPopupUtils;

/**
 * Base Activity that shows a fragment as a modal popup sliding up from the bottom
 * over a transparent theme.
 */
public abstract class BaseModalPopupActivity extends ParentSecondaryActivity {

    private final String TAG = "ModalPopupActivity";

    //The whole device height
    private int realDeviceHeight = 0;

    protected boolean isDisplayAppbar = false;
    /**
     * When true, the open and close transitions are suppressed with overridePendingTransition(0,
     * 0).
     */
    protected boolean mNoActivityAnim = true;
    /**
     * Set only by the "enablePopupSwipeClose" intent param, matched case-insensitively against
     * ModalPopupUtils.Constants.ENABLE_VALUE; any other value or a missing key gives false.
     */
    private boolean mEnableSwipeClose = false;
    private HashMap<String,String> mParams ;

    /**
     * Duration in milliseconds of the background fade, used both for showing and for hiding.
     */
    private final long ANIM_DURATION = 300;

    /**
     * Fallback fraction of the real display height, used only when no popupHeightType was passed.
     */
    private double mDialogHeightPercent = 0.85d; // 85%

    /**
     * Flipped once by hidePopupWindow so repeated finish() calls start the hide animation only
     * once.
     */
    private AtomicBoolean mIsDoHideAnimation = new AtomicBoolean(false);
    /**
     * Chooses the height rule in computeDialogHeight: "1", "2", "3" or "4"; any other non-empty
     * value yields a height of 0.
     */
    private String  popupHeightType;
    /**
     * Pixel height used only for popupHeightType "4"; it stays 0 when "height" is absent or not an
     * integer.
     */
    private int customHeight;

    private View mAppbarLayout;
    private FragmentManager mFragmentManager;
    private Window mWindow;
    private SwipeCloseLayout mSwipeCloseLayout = null;
    private Fragment mFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Parse the extra params from intent
        initParamsMap();
        //Initialize device height
        getRealDeviceHeight();
        // The params and realDeviceHeight are filled before this call; the sizing code below reads
        // them.
        super.onCreate(savedInstanceState);
        //Add fragment base on extras from intent extras
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // After recreation the fragment manager may still hold the old fragment; it is removed and
        // re-added under the same tag in one transaction instead of creating a second one.
        mFragment = mFragmentManager.findFragmentByTag("modalPopupFragment");

        if (mFragment != null) {
            transaction.remove(mFragment);
        }else {
            mFragment = createFragment();
        }
        transaction.add(R.id.content_modal_popup, mFragment, "modalPopupFragment");

        try {
            // Runs the transaction synchronously so the fragment is attached before the views are
            // sized. Any exception is swallowed and the popup continues without it.
            transaction.commitNowAllowingStateLoss();
        }catch (Exception e) {
        }

        // skip the Activity transition animation if requested
        if(mNoActivityAnim) {
            overridePendingTransition(0, 0);
        }

        // Hide the popup if user press the transparent background
        mViewGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes through the overridden finish(), so a tap outside plays the slide-down
                // animation.
                finish();
            }
        });

        // The window spans the full real height with transparent bars and background, so only
        // mViewGroup's dim color and the panel are visible.
        if(getWindow() != null){
            mWindow = getWindow();
            WindowManager.LayoutParams attris = getWindow().getAttributes();
            attris.height = realDeviceHeight;
            attris.width = WindowManager.LayoutParams.MATCH_PARENT;
            // 1. Clear the translucent system bars
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // 2. Modify status bar
            mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // 3. Set the system bar color
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(0);
            mWindow.setNavigationBarColor(0);
            // 4. Set parameters
            mWindow.setAttributes(attris);
            mWindow.setBackgroundDrawable( new ColorDrawable(0));
        }

        if(mViewGroup != null){
            ViewGroup.LayoutParams parentParams = mViewGroup.getLayoutParams();
            parentParams.height = realDeviceHeight;
            mViewGroup.setLayoutParams(parentParams);
        }
        if(mContentView != null){
            android.view.ViewGroup.LayoutParams layoutParams = mContentView.getLayoutParams();
            // Only the panel gets the computed height; mViewGroup above keeps the full height so
            // taps above the panel reach its click listener.
            layoutParams.height = computeDialogHeight();
            mContentView.setLayoutParams(layoutParams);
        }

        mSwipeCloseLayout = (SwipeCloseLayout) findViewById(R.id.scl_layout);
        mSwipeCloseLayout.enableSwipeClose(mEnableSwipeClose);
        mSwipeCloseLayout.setSwipeDragListener(new SwipeCloseLayout.SwipeDragListener(){

            @Override
            public void onClosed() {
                super.onClosed();
                // Calls the parent finish directly, bypassing this class's finish(), because the
                // swipe already moved the panel off screen and the slide-down animation must not
                // play again.
                BaseModalPopupActivity.super.finish();

                // skip the Activity transition animation if requested
                if(mNoActivityAnim) {
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onDragging(float openedFraction) {
                super.onDragging(openedFraction);
                // update background opacity
                mViewGroup.setBackgroundColor(ModalPopupUtils.getBackgroundColor(1 - openedFraction));
            }

        });

        showPopupWindow();
    }

    public abstract Fragment createFragment();

    private void showPopupWindow() {
        // slide up from bottom
        Animation slideUpAnim = AnimationUtils.loadAnimation(BaseModalPopupActivity.this,
                R.anim.anim_popup_modal_slide_bottom_in);
        // Keeps the panel at its final slid-in position after the animation ends.
        slideUpAnim.setFillAfter(true);
        mContentView.startAnimation(slideUpAnim);
        // fade the background in
        ModalPopupUtils.animateBackground(0.0f, 1.0f, ANIM_DURATION, mViewGroup);
    }


    /**
     * Sets mEnableSwipeClose, popupHeightType and customHeight as a side effect and returns null
     * when the intent carries no parsable scheme.
     */
    private HashMap<String,String> initParamsFromIntentScheme() {
        HashMap<String,String> params = ModalPopupUtils.parseScheme(getIntent());
        if (null != params) {
            mEnableSwipeClose = ModalPopupUtils.Constants.ENABLE_VALUE.equalsIgnoreCase(params.get("enablePopupSwipeClose"));
            popupHeightType = params.get("popupHeightType");
            String height=params.get("height");
            if(height!=null){
                // A non-numeric "height" is ignored. Without the key, customHeight stays 0.
                try {
                    customHeight = Integer.parseInt(height);
                } catch (NumberFormatException e) {
                }
            }

        }
        return params;
    }

    /**
     * Same field updates as the scheme variant, but reads the intent extras.
     */
    private HashMap<String,String> initParamsFromIntentExtras(){
        HashMap<String,String> params = ModalPopupUtils.parseExtras(getIntent());
        if (null != params) {
            mEnableSwipeClose = ModalPopupUtils.Constants.ENABLE_VALUE.equalsIgnoreCase(params.get("enablePopupSwipeClose"));
            popupHeightType = params.get("popupHeightType");
            String height=params.get("height");
            if(height!=null){
                try {
                    customHeight = Integer.parseInt(height);
                } catch (NumberFormatException e) {
                }
            }
        }
        return params;
    }

    /**
     * Acts only when the appbar view was found and isDisplayAppbar is false. It is called from
     * both initHeadControl and initBodyControl so the bar stays hidden after either setup step.
     */
    private void hideAppbarAndStatusBar(){
        if(mAppbarLayout != null  && !isDisplayAppbar){
            mToolbar.setNavigationIcon(null); // hide HomeIcon
            mToolbar.setTitle("");
            mToolbar.setVisibility(View.GONE);
            mAppbarLayout.setVisibility(View.GONE);
            mAppbarLayout.setBackgroundColor(Color.TRANSPARENT);
            mToolbar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Scheme params win over extras. The chosen source is parsed a second time to store its map,
     * repeating its field writes. If both sources return null, mParams stays null and the height
     * and swipe defaults apply.
     */
    private HashMap<String,String> initParamsMap(){
        if(initParamsFromIntentScheme() != null){
            mParams = initParamsFromIntentScheme();
        }else if(initParamsFromIntentExtras() != null){
            mParams = initParamsFromIntentExtras();
        }
        return mParams;
    }

    /**
     * Calculate the Dialog height based on the popupHeightType params
     */
    private int computeDialogHeight(){
        // Example with realDeviceHeight 2400: "2" gives 2040, "3" gives 1440, no type gives 2400 *
        // 0.85 = 2040, and "1" subtracts the navigation bar height from 2400.
        int h = 0;
        if(!TextUtils.isEmpty(popupHeightType)){
            switch (popupHeightType){
                case "1":// full height without navigation bar
                    h = realDeviceHeight - DisplayMetricsUtil.getNavigationBarHeight(BaseModalPopupActivity.this);
                    break;
                case "2":{// 85%
                    h = (int) (realDeviceHeight * 0.85);
                    break;
                }
                case "3":{// 60%
                    h = (int) (realDeviceHeight * 0.6);
                    break;
                }
                case "4":{
                    h = customHeight;
                    break;
                }
            }
        }
        else
        {
            h = (int) (realDeviceHeight * mDialogHeightPercent);
        }
        return h;
    }

    /**
     * Get the device height
     */
    private int getRealDeviceHeight(){
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the whole display, including system bar areas, which matches the
        // edge-to-edge window set up in onCreate.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        realDeviceHeight = dm.heightPixels;
        return realDeviceHeight;
    }

    @Override
    public void initBodyControl() {
        super.initBodyControl();
        hideAppbarAndStatusBar();
    }

    @Override
    public void initHeadControl() {
        // Does not call the parent initHeadControl. The toolbar's back icon routes through the
        // back-press dispatcher instead of finishing directly.
        mAppbarLayout = findViewById(R.id.appbar);
        hideAppbarAndStatusBar();
        if (null != mToolbar) {
            mToolbar.setNavigationOnClickListener(v -> {
                BaseModalPopupActivity.this.getOnBackPressedDispatcher().onBackPressed();
            });
        }
    }

    /**
     * Overrides finish so every close plays the hide animation; the parent finish is reached only
     * from the animation listener or the swipe callback.
     */
    @Override
    public void finish() {
        // skip the Activity transition animation if requested
        if(mNoActivityAnim) {
            overridePendingTransition(0, 0);
        }
        hidePopupWindow();
    }

    private void hidePopupWindow() {
        // make sure the hide animation runs only once
        if(!mIsDoHideAnimation.compareAndSet(false, true)){
            return;
        }
        Animation slideDownAnim = AnimationUtils.loadAnimation(BaseModalPopupActivity.this,
                R.anim.anim_popup_modal_slide_bottom_out);
        slideDownAnim.setFillAfter(true);
        slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                BaseModalPopupActivity.super.finish();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        mContentView.startAnimation(slideDownAnim);
        // Fades the background from full dim to clear over ANIM_DURATION alongside the panel
        // slide.
        ModalPopupUtils.animateBackground(1.0f, 0.0f, ANIM_DURATION, mViewGroup);
        slideDownAnim.cancel();
    }

    @Override
    public int getEntireLayout() {
        return R.layout.activity_modal_popup;
    }

    @Override
    public int getActivityCurrentTheme() {
        return R.style.ModalPopupTransparent;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily on first request and then reused.
        if (null == mPageTrackInfo) {
            mPageTrackInfo = new PageTrackInfo("BaseModalPopup");
        }
        return mPageTrackInfo;
    }
}
