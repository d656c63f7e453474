/*
 * Shows a cart icon with a number badge over it, kept in step with the selected cart count. The
 * constructor reads the icon image, size and margins from XML attributes and adds the icon and a
 * hidden badge. On attach, the view registers a local broadcast receiver and asks Flutter for the
 * current count. The Flutter callback and the receiver both feed the count to setBadgeCount and to
 * the optional IBadgeCountChange listener. Detaching unregisters the receiver and clears the
 * field, so the next attach registers again.
 */
package android.alibaba.support.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.BaseBundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.teldrassil.base.FlutterInterface;
import com.alibaba.android.intl.teldrassil.base.inter.MethodChannelResult;
import com.alibaba.intl.android.badge.BaseParentBadge;
import com.alibaba.intl.android.badge.enums.BadgeType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 采购车
 */
public class CartBadgeView extends FrameLayout {

    private BaseParentBadge badgeView;
    private ImageView cartIconView;             //购物车图标
    private int cartResourceId;                 //图片资源id
    private int cartWidth;
    private int cartHeight;
    private int iconEndMargin;
    private int iconTopMargin;
    /**
     * Non-null only between registration on attach and unregistration on detach;
     * onAttachedToWindow uses null to decide whether to register.
     */
    private CartNumListenerReceiver cartNumListenerReceiver;//采购车数量监听广播

    /**
     * Kept so setBadgeCount can change the icon margins on the same object that was passed to
     * addView.
     */
    FrameLayout.LayoutParams imageLayoutParams;

    private IBadgeCountChange iBadgeCountChange;//采购车数量监听回调

    public CartBadgeView(@NonNull Context context) {
        this(context, null);
    }

    public CartBadgeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartBadgeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Attributes not set in XML leave the fields at 0. A missing width or height gives a
     * zero-pixel icon size, and a missing iconSrc leaves no image. Dimensions come back in pixels
     * and are truncated by the cast, so 24.7 becomes 24.
     */
    private void getDefStyle(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CartBadgeView);
        try {
            if (typedArray.hasValue(R.styleable.CartBadgeView_iconSrc)) {
                cartResourceId = typedArray.getResourceId(R.styleable.CartBadgeView_iconSrc, 0);
            }
            if (typedArray.hasValue(R.styleable.CartBadgeView_iconWidth)) {
                cartWidth = (int) typedArray.getDimension(R.styleable.CartBadgeView_iconWidth, 0);
            }
            if (typedArray.hasValue(R.styleable.CartBadgeView_iconHeight)) {
                cartHeight = (int) typedArray.getDimension(R.styleable.CartBadgeView_iconHeight, 0);
            }
            if (typedArray.hasValue(R.styleable.CartBadgeView_iconEndMargin)) {
                iconEndMargin = (int) typedArray.getDimension(R.styleable.CartBadgeView_iconEndMargin, 0);
            }
            if (typedArray.hasValue(R.styleable.CartBadgeView_iconTopMargin)) {
                iconTopMargin = (int) typedArray.getDimension(R.styleable.CartBadgeView_iconTopMargin, 0);
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            typedArray.recycle();
        }
    }

    private void init(AttributeSet attrs) {
        // Must run first, because the icon's image, size and margins below come from the fields it
        // fills.
        getDefStyle(attrs);
        cartIconView = new ImageView(getContext());
        if (cartResourceId != 0) {
            cartIconView.setImageResource(cartResourceId);
        }
        imageLayoutParams = new FrameLayout.LayoutParams(cartWidth, cartHeight);
        imageLayoutParams.rightMargin = iconEndMargin;
        imageLayoutParams.topMargin = iconTopMargin;
        addView(cartIconView, imageLayoutParams);

        // Added after the icon, so FrameLayout draws it on top. It stays hidden until
        // setBadgeCount gets a positive count.
        badgeView = new BaseParentBadge(getContext());
        badgeView.setVisibility(GONE);
        badgeView.setBadgeType(BadgeType.NUMBER);
        addView(badgeView);
    }


    /**
     * Registered on each attach. onDetachedFromWindow is the only place it is unregistered.
     */
    private void initCartNumListener() {
        cartNumListenerReceiver = new CartNumListenerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("alisourcing_trade_event_update_cart_num");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cartNumListenerReceiver, intentFilter);
    }

    /**
     * A positive count shows the badge with that number and restores the configured end and top
     * margins on the icon. Zero or a negative count hides the badge and drops both margins to 0.
     * requestLayout is needed because the shared LayoutParams object is changed in place.
     */
    private void setBadgeCount(int badgeCount) {
        if (badgeCount > 0) {
            imageLayoutParams.rightMargin = iconEndMargin;
            imageLayoutParams.topMargin = iconTopMargin;
            badgeView.setVisibility(VISIBLE);
            badgeView.setNumber(badgeCount);
        } else {
            imageLayoutParams.rightMargin = 0;
            imageLayoutParams.topMargin = 0;
            badgeView.setVisibility(GONE);
        }
        requestLayout();
    }

    /**
     * 获取购物车图片
     */
    public ImageView getCartIconView() {
        return cartIconView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only when no receiver is held, so repeated attaches without a detach do not
        // register twice.
        if (cartNumListenerReceiver == null) {
            initCartNumListener();
        }
        // Each attach asks Flutter for the current count with an empty argument map; the answer
        // arrives in CartCountCallback.
        HashMap params = new HashMap();
        FlutterInterface.getInstance().invokeFlutterMethod("alisourcing_trade_common", "getCartSelectedNum", params, new CartCountCallback(this));
    }

    /**
     * 采购车数量回调
     */
    public static class CartCountCallback implements MethodChannelResult {

        /**
         * Weak, so a pending Flutter reply does not keep a detached view alive; a reply for a
         * collected view is dropped.
         */
        public final WeakReference<CartBadgeView> viewRef;

        public CartCountCallback(CartBadgeView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void success(@Nullable Object result) {
            // Expects a HashMap with an Integer under "cartSelectedNum". A missing value counts as
            // 0, and any other result type is ignored. A value of the wrong type throws
            // ClassCastException, which is swallowed, so the badge is left unchanged.
            try {
                if (result instanceof HashMap) {
                    HashMap flutterResult = (HashMap) result;
                    Integer countInt = (Integer) flutterResult.get("cartSelectedNum");
                    int count = 0;
                    if (countInt != null) {
                        count = countInt;
                    }
                    CartBadgeView view = viewRef.get();
                    if (view != null) {
                        view.setBadgeCount(count);
                        if (view.iBadgeCountChange != null) {
                            view.iBadgeCountChange.badgeCountChange(count);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * Errors and unimplemented methods leave the badge and the listener untouched.
         */
        @Override
        public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {

        }

        @Override
        public void notImplemented() {

        }
    }

    /**
     * 采购车数量监听广播
     */
    public class CartNumListenerReceiver extends BroadcastReceiver {
        /**
         * The receiver is an inner, non-static class, so it holds the view while registered. The
         * broadcast must carry a Map under the "params" extra and is read like the Flutter reply:
         * a missing "cartSelectedNum" means 0, and a wrong type is swallowed.
         */
        @Override
        public void onReceive(Context context, Intent data) {
            if (data != null) {
                String eventName = data.getAction();
                if ("alisourcing_trade_event_update_cart_num".equals(eventName)) {
                    BaseBundle extras = data.getExtras();

                    if (extras != null && !extras.isEmpty() && extras.get("params") instanceof Map) {
                        Map params = (Map) extras.get("params");
                        try {
                            Integer cartSelectedNum = (Integer) params.get("cartSelectedNum");
                            int count = 0;
                            if (cartSelectedNum != null) {
                                count = cartSelectedNum;
                            }
                            setBadgeCount(count);//徽章赋值
                            if (iBadgeCountChange != null) {
                                iBadgeCountChange.badgeCountChange(count); //数量变化处理
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }


    /**
     * 数量变化回调接口
     */
    public interface IBadgeCountChange {
        void badgeCountChange(int count);
    }

    /**
     * Only one listener is kept; a new call replaces it, and null turns notifications off. It is
     * called after the badge update on both the Flutter and the broadcast paths.
     */
    public void setIBadgeCountChange(IBadgeCountChange iBadgeCountChange) {
        this.iBadgeCountChange = iBadgeCountChange;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Setting the field to null afterwards lets the next onAttachedToWindow register a fresh
        // receiver.
        if (cartNumListenerReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cartNumListenerReceiver);
            cartNumListenerReceiver = null;
        }
    }
}
