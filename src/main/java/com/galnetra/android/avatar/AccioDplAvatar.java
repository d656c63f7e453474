/*
 * Implements an avatar widget as a FrameLayout. It inflates a fixed child layout and reads shape,
 * size, content and visibility flags from styled XML attributes. From the size type it derives
 * pixel sizes, then shows or hides its child views to match the flags. Construction runs init,
 * then obtainDefStyle, then picks the inner border view, hides every optional child and calls
 * buildAvatar. Public setters change the flags or stored drawables, and most then call
 * invalidateAfterAttrsChanged, which reruns buildAvatar and re-lays out the view. Remote images go
 * through the loader from DPLImageLoaderManager, and each result is applied through the same
 * setters.
 */
package com.galnetra.android.avatar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TypefaceTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.galnetra.android.app.R;
import com.galnetra.android.badge.AccioDplBadge;
import com.alibaba.intl.android.avatar.enums.AvatarContentType;
import com.alibaba.intl.android.avatar.enums.AvatarShapeType;
import com.alibaba.intl.android.avatar.enums.AvatarSizeType;
import com.alibaba.intl.android.graphics.RoundImageView;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.loader.DPLImageLoaderManager;
import com.alibaba.intl.android.loader.IDPLImageLoader;
import com.alibaba.intl.android.loader.IDPLImageLoaderObserver;

public class AccioDplAvatar extends FrameLayout {

    private final String TAG = "BaseParentAvatar";
    private final boolean mDebug = true;
    private Context mContext;
    private Resources mResources;

    //图片尺寸参数
    private static final int DP28 = ScreenUtils.dp2px(28.0f);
    /**
     * These pixel sizes are computed once, when the class loads, from the dp amounts passed to
     * ScreenUtils. Every size in initAvatarSizeParams is a sum of these constants, so the dp
     * arithmetic given there is before conversion.
     */
    private static final int DP32 = ScreenUtils.dp2px(32.0f);
    private static final int DP40 = ScreenUtils.dp2px(40.0f);
    private static final int DP44 = ScreenUtils.dp2px(44.0f);
    private static int DP48 = ScreenUtils.dp2px(48.0f);
    private static int DP56 = ScreenUtils.dp2px(56.0f);
    private static int DP60 = ScreenUtils.dp2px(60.0f);
    private static int DP72 = ScreenUtils.dp2px(72.0f);
    private static int DP4 = ScreenUtils.dp2px(4.0f);
    /**
     * Float form of 4dp, used as the corner radius for the square image and for the square
     * disabled mask.
     */
    private static float DP4F = ScreenUtils.dp2pixel(4.0f);
    private static int DP2 = ScreenUtils.dp2px(2.0f);
    private static int DP1 = ScreenUtils.dp2px(1.0f);

    // xml attr enum
    private static final int ROUND = 0;
    /**
     * These ints are compared against the integers read from the BaseParentAvatar enum attributes
     * in obtainDefStyle. They must keep the same numbers the attributes deliver. Each group
     * (shape, size, content, badge size) counts from 0 on its own.
     */
    private static final int SQUARE = 1;
    private static final int MINI = 0;
    private static final int SMALL = 1;
    private static final int NORMAL = 2;
    private static final int LARGE = 3;
    private static final int EXTRA_LARGE = 4;
    private static final int CUSTOM_IMAGE = 0;
    private static final int DEFAULT_ICON = 1;
    private static final int TEXT = 2;
    private static final int NUMBER = 3;
    /**
     * Passed to AccioDplBadge.setBadgeSize. initAvatarSizeParams picks S for MINI, SMALL and
     * NORMAL, and L for LARGE and EXTRA_LARGE.
     */
    private static final int BADGE_SIZE_S = 0;
    private static final int BADGE_SIZE_L = 1;

    /**
     * Boolean aliases for the visibility flags: false means the part is hidden and true means it
     * is shown.
     */
    private static boolean VISIBILITY_GONE = false;
    private static boolean VISIBILITY_VISIBLE = true;

    /**
     * Values init installs before reading attributes; obtainDefStyle then overwrites shape, size
     * and content.
     */
    private static int DEFAULT_BADGE_SIZE = BADGE_SIZE_S;
    private static AvatarShapeType DEFAULT_SHAPE = AvatarShapeType.ROUND;
    private static AvatarSizeType DEFAULT_SIZE = AvatarSizeType.MINI;
    private static AvatarContentType DEFAULT_CONTENT_TYPE = AvatarContentType.CUSTOM_IMAGE;

    private AvatarShapeType mAvatarShapeType;
    private AvatarSizeType mAvatarSizeType;
    private AvatarContentType mAvatarContentType;
    /**
     * Overwritten from the size type on every buildAvatar, so the badge size always follows
     * mAvatarSizeType.
     */
    private int mBadgeSize;
    /**
     * buildAvatar reads these flags to decide which children are visible. The setters change them
     * and, except for the badge and text visibility setters, rebuild the view.
     */
    private boolean isBadgeVisible = VISIBILITY_GONE;
    private boolean isIndicatorIconVisible = VISIBILITY_GONE;
    private boolean isIndicatorStrokeVisible = VISIBILITY_GONE;
    private boolean isTextViewVisible = VISIBILITY_GONE;
    private boolean isDisabled = false;
    /**
     * Background of the mask view, taken in init. Its corner radius is only set while the avatar
     * is disabled.
     */
    private GradientDrawable mMaskImageViewDrawable;

    private Drawable mRoundImageViewDrawable;
    private RoundImageView mRoundImageView;
    private Drawable mSquareImageViewDrawable;
    private RoundImageView mSquareImageView;
    private RoundImageView mMaskImageView;
    private TypefaceTextView mDefaultTextView;
    /**
     * Backgrounds of the outer stroke and inner border views. init casts them to GradientDrawable,
     * so those layout backgrounds must be gradient shapes or construction throws
     * ClassCastException.
     */
    private GradientDrawable mAvatarOutStrokeDrawable;
    private GradientDrawable mAvatarInnerBorderDrawable;
    public AppCompatImageView mIndicatorIcon;
    private Drawable mIndicatorIconDrawable;
    private FrameLayout mRootViewGroup;
    private FrameLayout mContainerViewGroup;
    private FrameLayout mAvatarOutStrokeView;
    /**
     * One of two views from the layout, chosen once in init by the indicator flags.
     */
    private FrameLayout mAvatarInnerBorderView;
    private FrameLayout mImageViewGroup;
    private FrameLayout mBadgeViewGroup;
    public AccioDplBadge mBadgeView;
    private FrameLayout mIndicatorIconViewGroup;

    /**
     * Derived by initAvatarSizeParams from mAvatarSizeType and applied by setAvatarLayoutParams.
     * mRoundIndicatorMargin is assigned only for NORMAL, LARGE and EXTRA_LARGE, the only sizes
     * whose round layout reads it.
     */
    private int mAvatarRootSize;
    private int mAvatarContainerSize;
    private int mAvatarImageViewSize;
    private int mAvatarInnerStrokeAreaSize;
    private int mAvatarOutStrokeAreaSize;
    private int mRoundIndicatorMargin;
    private int mTextSize;
    private boolean firstVisibilityInit = true;

    public AccioDplAvatar(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public AccioDplAvatar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AccioDplAvatar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The order matters here. Views must be found before their backgrounds are cast, and the
     * attributes must be read before the inner border view is chosen, because that choice depends
     * on the indicator flags. buildAvatar runs last because it needs all of these.
     */
    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        mContext = getContext();
        mResources = mContext.getResources();
        mAvatarShapeType = DEFAULT_SHAPE;
        mAvatarSizeType = DEFAULT_SIZE;
        mAvatarContentType = DEFAULT_CONTENT_TYPE;
        mBadgeSize = DEFAULT_BADGE_SIZE;
        isBadgeVisible = VISIBILITY_GONE;
        isIndicatorIconVisible = VISIBILITY_GONE;
        isIndicatorStrokeVisible = VISIBILITY_GONE;
        isTextViewVisible = VISIBILITY_GONE;
        isDisabled = false;
        // Two separate getDrawable calls give the round and square images separate objects;
        // setAvatarImageDrawable compares a new drawable against both.
        mRoundImageViewDrawable = ContextCompat.getDrawable(mContext, R.drawable.avatar_default);
        mSquareImageViewDrawable = ContextCompat.getDrawable(mContext, R.drawable.avatar_default);
        mIndicatorIconDrawable = ContextCompat.getDrawable(mContext, R.drawable.live_icon16);
        // Attaches the layout under this view. Every findViewById and cast below depends on the
        // ids and view types in that layout.
        LayoutInflater.from(mContext).inflate(R.layout.layout_base_parent_avatar, this);
        mRoundImageView = findViewById(R.id.iv_avatar_round_image);
        mMaskImageView = findViewById(R.id.iv_avatar_image_mask);
        mSquareImageView = findViewById(R.id.iv_avatar_square_image);
        mDefaultTextView = findViewById(R.id.tv_avatar_default);
        mRootViewGroup = findViewById(R.id.root_avatar);
        mContainerViewGroup = findViewById(R.id.container_avatar);
        mAvatarOutStrokeView = findViewById(R.id.avatar_out_stroke);
        mImageViewGroup = findViewById(R.id.frame_avatar_image);
        mBadgeViewGroup = findViewById(R.id.frame_avatar_badge);
        mBadgeView = findViewById(R.id.badge_avatar);
        mIndicatorIconViewGroup = findViewById(R.id.frame_avatar_indicator_icon);
        mIndicatorIcon = findViewById(R.id.iv_avatar_indicator_icon);
        mAvatarOutStrokeDrawable = (GradientDrawable) mAvatarOutStrokeView.getBackground();
        mMaskImageViewDrawable = (GradientDrawable) mMaskImageView.getBackground();
        // Replaces the defaults with the XML values of shape, size, content and the five flags.
        obtainDefStyle(context, attrs, defStyleAttr);

        // When either indicator flag is on, the stroke-sized inner view becomes the border;
        // otherwise the plain border view does. The choice lasts for the view's lifetime:
        // setIndicatorVisibility later only resizes whichever view was chosen here.
        if (isIndicatorStrokeVisible || isIndicatorIconVisible) {
            mAvatarInnerBorderView = findViewById(R.id.avatar_inner_stroke);
        } else {
            mAvatarInnerBorderView = findViewById(R.id.avatar_default_border);
        }
        mAvatarInnerBorderDrawable = (GradientDrawable) mAvatarInnerBorderView.getBackground();
        // Hides every optional child so that buildAvatar shows only what the flags ask for. The
        // chosen inner border view is the one child left visible.
        if (firstVisibilityInit){
            mRoundImageView.setVisibility(GONE);
            mSquareImageView.setVisibility(GONE);
            mMaskImageView.setVisibility(GONE);
            mDefaultTextView.setVisibility(GONE);
            mBadgeViewGroup.setVisibility(GONE);
            mIndicatorIconViewGroup.setVisibility(GONE);
            mAvatarOutStrokeView.setVisibility(GONE);
            mAvatarInnerBorderView.setVisibility(VISIBLE);
            firstVisibilityInit = false;
        }
        buildAvatar();
    }

    /**
     * Applies the current state to the view tree. Size parameters come first because layout
     * params, badge size, text size and corner radii all read them. It is called from init and
     * from every invalidateAfterAttrsChanged.
     */
    private void buildAvatar() {
        initAvatarSizeParams();
        setAvatarLayoutParams();
        mBadgeView.setBadgeSize(mBadgeSize);
        mDefaultTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

        if (mAvatarShapeType == AvatarShapeType.ROUND) {
            mRoundImageView.setVisibility(VISIBLE);
            mSquareImageView.setVisibility(GONE);
            // A radius of half the side makes a circle; for example, the 48dp NORMAL image gets a
            // 24dp radius.
            mRoundImageView.setRoundImage(mRoundImageViewDrawable, mAvatarImageViewSize / 2.0f);
        } else {
            mRoundImageView.setVisibility(GONE);
            mSquareImageView.setVisibility(VISIBLE);
            mSquareImageView.setRoundImage(mSquareImageViewDrawable, DP4F);
        }

        // The icon group and the outer stroke are shown together whenever either flag is set. The
        // icon drawable is reapplied on each rebuild, which is how setAvatarIndicatorIcon reaches
        // the screen.
        if (isIndicatorIconVisible || isIndicatorStrokeVisible) {
            mIndicatorIconViewGroup.setVisibility(VISIBLE);
            mAvatarOutStrokeView.setVisibility(VISIBLE);
            mIndicatorIcon.setImageDrawable(mIndicatorIconDrawable);
        } else {
            mIndicatorIconViewGroup.setVisibility(GONE);
            mAvatarOutStrokeView.setVisibility(GONE);
        }

        if (isBadgeVisible) {
            mBadgeViewGroup.setVisibility(VISIBLE);
        } else {
            mBadgeViewGroup.setVisibility(GONE);
        }

        if (isTextViewVisible) {
            mDefaultTextView.setVisibility(VISIBLE);
        } else {
            mDefaultTextView.setVisibility(GONE);
        }
        // mutate() gives these drawables their own state, so the radius changes below do not
        // spread to other views built from the same resource.
        mAvatarOutStrokeDrawable.mutate();
        mAvatarInnerBorderDrawable.mutate();
        // For the square shape, the stroke and border keep the corner radius from their layout
        // backgrounds.
        if (mAvatarShapeType == AvatarShapeType.ROUND) {
            mAvatarOutStrokeDrawable.setCornerRadius(mAvatarImageViewSize / 2.0f);
            mAvatarInnerBorderDrawable.setCornerRadius(mAvatarImageViewSize / 2.0f);
        }
        mMaskImageViewDrawable.mutate();
        // The mask covers the image only while disabled, and its radius follows the shape: half
        // the side for round, 4dp for square.
        if (isDisabled) {
            if (mAvatarShapeType == AvatarShapeType.ROUND) {
                mMaskImageViewDrawable.setCornerRadius(mAvatarImageViewSize / 2.0f);

            } else {
                mMaskImageViewDrawable.setCornerRadius(DP4F);
            }
            mMaskImageView.setVisibility(VISIBLE);
        } else {
            mMaskImageView.setVisibility(GONE);
        }
    }
    /**
     * For example, MINI in dp gives image 28, stroke areas 28+4=32, container 28+8=36 and root
     * 40+4=44; MINI is the only size whose root is larger than its container. NORMAL gives 48, 52,
     * 56, root 56 and indicator margin 32+4=36. Any other enum value leaves all sizes as they
     * were.
     */
    private void initAvatarSizeParams() {
        switch (mAvatarSizeType) {
            case MINI:
                mAvatarImageViewSize = DP28;
                mAvatarOutStrokeAreaSize = DP28 + DP4;
                mAvatarInnerStrokeAreaSize = DP28 + DP4;
                mAvatarContainerSize = DP28 + (2 * DP4);
                mAvatarRootSize = DP40 + DP4;
                mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_subtitle2);
                mBadgeSize = BADGE_SIZE_S;
                break;
            case SMALL:
                mAvatarImageViewSize = DP40;
                mAvatarOutStrokeAreaSize = DP40 + DP4;
                mAvatarInnerStrokeAreaSize = DP40 + DP4;
                mAvatarContainerSize = DP40 + (2 * DP4);
                mAvatarRootSize = mAvatarContainerSize;
                mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_subtitle2);
                mBadgeSize = BADGE_SIZE_S;
                break;
            case NORMAL:
                mAvatarImageViewSize = DP48;
                mAvatarOutStrokeAreaSize = DP48 + DP4;
                mAvatarInnerStrokeAreaSize = DP48 + DP4;
                mAvatarContainerSize = DP48 + (2 * DP4);
                mAvatarRootSize = mAvatarContainerSize;
                mRoundIndicatorMargin = DP32 + DP4;
                mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_title1);
                mBadgeSize = BADGE_SIZE_S;
                break;
            case LARGE:
                mAvatarImageViewSize = DP60;
                mAvatarOutStrokeAreaSize = DP60 + DP4;
                mAvatarInnerStrokeAreaSize = DP60 + DP4;
                mAvatarContainerSize = DP60 + (2 * DP4);
                mAvatarRootSize = mAvatarContainerSize;
                mRoundIndicatorMargin = DP44 + DP4;
                mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_title1);
                mBadgeSize = BADGE_SIZE_L;
                break;
            case EXTRA_LARGE:
                mAvatarImageViewSize = DP72;
                mAvatarOutStrokeAreaSize = DP72 + DP4;
                mAvatarInnerStrokeAreaSize = DP72 + DP4;
                mAvatarContainerSize = DP72 + (2 * DP4);
                mAvatarRootSize = mAvatarContainerSize;
                mRoundIndicatorMargin = DP56 + DP4;
                mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_title1);
                mBadgeSize = BADGE_SIZE_L;
                break;
            default:
                break;
        }
    }

    /**
     * Each enum attribute defaults to 0, which maps to ROUND, MINI and CUSTOM_IMAGE. Integers
     * outside the known cases fall back to those same values. Boolean flags default to false.
     */
    private void obtainDefStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.BaseParentAvatar, defStyleAttr, 0);
        try {
            switch (typedArray.getInteger(R.styleable.BaseParentAvatar_avatarShape, 0)) {
                case ROUND:
                    mAvatarShapeType = AvatarShapeType.ROUND;
                    break;
                case SQUARE:
                    mAvatarShapeType = AvatarShapeType.SQUARE;
                    break;
                default:
                    mAvatarShapeType = AvatarShapeType.ROUND;
                    break;
            }
            switch (typedArray.getInteger(R.styleable.BaseParentAvatar_avatarSizeType, 0)) {
                case MINI:
                    mAvatarSizeType = AvatarSizeType.MINI;
                    break;
                case SMALL:
                    mAvatarSizeType = AvatarSizeType.SMALL;
                    break;
                case NORMAL:
                    mAvatarSizeType = AvatarSizeType.NORMAL;
                    break;
                case LARGE:
                    mAvatarSizeType = AvatarSizeType.LARGE;
                    break;
                case EXTRA_LARGE:
                    mAvatarSizeType = AvatarSizeType.EXTRA_LARGE;
                    break;
                default:
                    mAvatarSizeType = AvatarSizeType.MINI;
                    break;
            }
            switch (typedArray.getInteger(R.styleable.BaseParentAvatar_avatarContent, 0)) {
                case CUSTOM_IMAGE:
                    mAvatarContentType = AvatarContentType.CUSTOM_IMAGE;
                    break;
                case DEFAULT_ICON:
                    mAvatarContentType = AvatarContentType.DEFAULT_ICON;
                    break;
                case TEXT:
                    mAvatarContentType = AvatarContentType.TEXT;
                    break;
                case NUMBER:
                    mAvatarContentType = AvatarContentType.NUMBER;
                    break;
                default:
                    mAvatarContentType = AvatarContentType.CUSTOM_IMAGE;
                    break;
            }
            isBadgeVisible = typedArray.getBoolean(R.styleable.BaseParentAvatar_isBadgeVisible, VISIBILITY_GONE);
            isIndicatorIconVisible = typedArray
                    .getBoolean(R.styleable.BaseParentAvatar_isIndicatorIconVisible, VISIBILITY_GONE);
            isIndicatorStrokeVisible = typedArray
                    .getBoolean(R.styleable.BaseParentAvatar_isIndicatorStrokeVisible, VISIBILITY_GONE);
            isTextViewVisible = typedArray.getBoolean(R.styleable.BaseParentAvatar_isTextViewVisible, VISIBILITY_GONE);
            isDisabled = typedArray.getBoolean(R.styleable.BaseParentAvatar_isDisabled, false);
        } finally {
            // Recycling in finally releases the TypedArray even when a read throws.
            typedArray.recycle();
        }
    }

    /**
     * Every child is made square (width equals height) from the sizes that initAvatarSizeParams
     * just computed. Each getLayoutParams here comes from the inflated layout, so the params are
     * edited in place and then set back to trigger a layout pass.
     */
    private void setAvatarLayoutParams() {
        ViewGroup.LayoutParams avatarRootLayoutParams = mRootViewGroup.getLayoutParams();
        avatarRootLayoutParams.width = avatarRootLayoutParams.height = mAvatarRootSize;
        mRootViewGroup.setLayoutParams(avatarRootLayoutParams);

        ViewGroup.LayoutParams avatarContainerLayoutParams = mContainerViewGroup.getLayoutParams();
        avatarContainerLayoutParams.width = avatarContainerLayoutParams.height = mAvatarContainerSize;
        mContainerViewGroup.setLayoutParams(avatarContainerLayoutParams);

        ViewGroup.LayoutParams avatarOutStrokeLayoutParams = mAvatarOutStrokeView.getLayoutParams();
        avatarOutStrokeLayoutParams.width = avatarOutStrokeLayoutParams.height = mAvatarOutStrokeAreaSize;
        mAvatarOutStrokeView.setLayoutParams(avatarOutStrokeLayoutParams);

        ViewGroup.LayoutParams avatarInnerLayoutParams = mAvatarInnerBorderView
                .getLayoutParams();
        // With an indicator on, the inner view takes the stroke area (image plus 4dp, e.g. 52dp
        // for NORMAL); otherwise it matches the image exactly.
        if (isIndicatorStrokeVisible || isIndicatorIconVisible) {
            avatarInnerLayoutParams.width = avatarInnerLayoutParams.height = mAvatarInnerStrokeAreaSize;
        } else {
            avatarInnerLayoutParams.width = avatarInnerLayoutParams.height = mAvatarImageViewSize;
        }
        mAvatarInnerBorderView.setLayoutParams(avatarInnerLayoutParams);
        ViewGroup.LayoutParams avatarImageViewLayoutParams = mImageViewGroup.getLayoutParams();
        avatarImageViewLayoutParams.width = avatarImageViewLayoutParams.height = mAvatarImageViewSize;
        mImageViewGroup.setLayoutParams(avatarImageViewLayoutParams);
        // Only the image view for the current shape is resized; the hidden one keeps its previous
        // params.
        if (mAvatarShapeType == AvatarShapeType.ROUND) {
            ViewGroup.LayoutParams avatarRoundImageViewLayoutParams = mRoundImageView
                    .getLayoutParams();
            avatarRoundImageViewLayoutParams.width = avatarRoundImageViewLayoutParams.height = mAvatarImageViewSize;
            mRoundImageView.setLayoutParams(avatarRoundImageViewLayoutParams);
        } else {
            ViewGroup.LayoutParams avatarSquareImageViewLayoutParams = mSquareImageView
                    .getLayoutParams();
            avatarSquareImageViewLayoutParams.width = avatarSquareImageViewLayoutParams.height = mAvatarImageViewSize;
            mSquareImageView.setLayoutParams(avatarSquareImageViewLayoutParams);
        }
        ViewGroup.LayoutParams avatarImageMaskLayoutParams = mMaskImageView.getLayoutParams();
        avatarImageMaskLayoutParams.width = avatarImageMaskLayoutParams.height = mAvatarImageViewSize;
        mMaskImageView.setLayoutParams(avatarImageMaskLayoutParams);
        // A 1dp elevation draws the mask above its image siblings.
        mMaskImageView.setElevation(DP1);
        FrameLayout.LayoutParams avatarTopRightViewGroupLayoutParams;
        // Round avatars of NORMAL size and up place the indicator by top and left margins from the
        // corner, e.g. 48dp for LARGE. Every other case pins it to the bottom-end corner and
        // leaves its margins unchanged.
        if (mAvatarShapeType == AvatarShapeType.ROUND && (
                mAvatarSizeType == AvatarSizeType.NORMAL || mAvatarSizeType == AvatarSizeType.LARGE
                        || mAvatarSizeType == AvatarSizeType.EXTRA_LARGE)) {
            avatarTopRightViewGroupLayoutParams = (FrameLayout.LayoutParams) mIndicatorIconViewGroup
                    .getLayoutParams();
            avatarTopRightViewGroupLayoutParams.gravity = Gravity.NO_GRAVITY;
            avatarTopRightViewGroupLayoutParams.setMargins(mRoundIndicatorMargin, mRoundIndicatorMargin, 0, 0);
        } else {
            avatarTopRightViewGroupLayoutParams = (FrameLayout.LayoutParams) mIndicatorIconViewGroup
                    .getLayoutParams();
            avatarTopRightViewGroupLayoutParams.gravity = GravityCompat.END | Gravity.BOTTOM;
        }
        mIndicatorIconViewGroup.setLayoutParams(avatarTopRightViewGroupLayoutParams);
    }

    /**
     * Callers get the child views to style them directly. buildAvatar still sets the badge size
     * and, when the indicators are on, the icon drawable.
     */
    public AccioDplBadge getAvatarBadgeView() {
        return mBadgeView;
    }

    public AppCompatImageView getAvatarIndicatorIcon() {
        return mIndicatorIcon;
    }

    /**
     * buildAvatar resets this view's visibility from the indicator flags, so a direct visibility
     * change lasts only until the next rebuild.
     */
    public FrameLayout getAvatarIndicatorStroke() {
        return mAvatarOutStrokeView;
    }

    /**
     * Rebuilds from the current fields, then redraws and re-measures. A
     * Resources.NotFoundException thrown during the rebuild, for example by getDimensionPixelSize,
     * is caught and dropped, so callers of the setters never see it.
     */
    public void invalidateAfterAttrsChanged() {
        try {
            buildAvatar();
            invalidate();
            requestLayout();
        } catch (Resources.NotFoundException exception) {
        }
    }

    /**
     * The target view and the requested size (the image side in pixels) come from the current
     * shape and size type. With no registered loader, nothing happens and the current image stays.
     */
    public void loadAvatarImageResource(final String imageUrl) {
        IDPLImageLoader imageLoader = DPLImageLoaderManager.getImageLoader();
        RoundImageView destinationImageView = mAvatarShapeType == AvatarShapeType.ROUND ? mRoundImageView : mSquareImageView;
        if (imageLoader == null) {
            return;
        }
        imageLoader.loadImageBitmap(imageUrl, destinationImageView, mAvatarImageViewSize, mAvatarImageViewSize, new IDPLImageLoaderObserver() {
            @Override
            public void fail(String url, String errorInfo) {
            }

            @Override
            public void success(String url, Drawable result) {
                // Only a result whose URL equals the requested one is applied. It is stored
                // through setAvatarImageDrawable, which rebuilds the avatar. A failure leaves the
                // current image in place.
                if (!imageUrl.equals(url)) {
                    return;
                }

                setAvatarImageDrawable(result);
            }
        });
    }


    /**
     * The icon is requested at the avatar image size rather than at an icon size. The result is
     * stored through setAvatarIndicatorIcon, so it appears only while an indicator flag is on.
     */
    public void loadAvatarIndicatorIcon(final String imageUrl) {
        IDPLImageLoader imageLoader = DPLImageLoaderManager.getImageLoader();
        AppCompatImageView destinationImageView = mIndicatorIcon;
        if (imageLoader == null) {
            return;
        }
        imageLoader.loadImageBitmap(imageUrl, destinationImageView, mAvatarImageViewSize, mAvatarImageViewSize, new IDPLImageLoaderObserver() {
            @Override
            public void fail(String url, String errorInfo) {
            }

            @Override
            public void success(String url, Drawable result) {
                if (!imageUrl.equals(url)) {
                    return;
                }

                setAvatarIndicatorIcon(result);
            }
        });
    }


    /**
     * Shows the badge group directly without changing isBadgeVisible. When the number differs from
     * the badge's current one, it also rebuilds, and buildAvatar then sets the group's visibility
     * from isBadgeVisible.
     */
    public void setAvatarBadgeNumber(int badgeNumber) {
        mBadgeViewGroup.setVisibility(VISIBLE);
        if (badgeNumber != mBadgeView.getBadgeCurrentNumber()) {
            mBadgeView.setNumber(badgeNumber);
            invalidateAfterAttrsChanged();
        }
    }

    /**
     * Updates both the flag and the view. No rebuild is needed, and the flag keeps later rebuilds
     * in agreement.
     */
    public void setAvatarBadgeVisibility(boolean state) {
        if (state) {
            isBadgeVisible = VISIBILITY_VISIBLE;
            mBadgeViewGroup.setVisibility(VISIBLE);
        } else {
            isBadgeVisible = VISIBILITY_GONE;
            mBadgeViewGroup.setVisibility(GONE);
        }
    }

    /**
     * true means enabled. The view is rebuilt only when the state actually changes, which shows or
     * hides the disabled mask.
     */
    public void setAvatarEnable(boolean state) {
        if (state && isDisabled) {
            isDisabled = false;
            invalidateAfterAttrsChanged();
        } else if (!state && !isDisabled) {
            isDisabled = true;
            invalidateAfterAttrsChanged();
        }
    }

    /**
     * The early return happens only when the new drawable equals both stored drawables. Otherwise
     * only the drawable for the current shape is replaced, e.g. with a round shape the square
     * drawable stays untouched, and the avatar is rebuilt.
     */
    public void setAvatarImageDrawable(Drawable drawable) {
        if (mRoundImageViewDrawable.equals(drawable) && mSquareImageViewDrawable.equals(drawable)) {
            return;
        }
        if (mAvatarShapeType == AvatarShapeType.ROUND) {
            mRoundImageViewDrawable = drawable;
        } else if (mAvatarShapeType == AvatarShapeType.SQUARE) {
            mSquareImageViewDrawable = drawable;
        }
        invalidateAfterAttrsChanged();
    }

    public void setAvatarImageResource(@DrawableRes int drawable) {
        setAvatarImageDrawable(ContextCompat.getDrawable(mContext, drawable));
    }

    public void setAvatarIndicatorIcon(@DrawableRes int drawable) {
        setAvatarIndicatorIcon(ContextCompat.getDrawable(mContext, drawable));
    }

    /**
     * While the text view is visible, the text is set without a rebuild. While it is hidden, new
     * text makes it visible and rebuilds, so buildAvatar shows the view.
     */
    public void setAvatarText(CharSequence text) {
        if (isTextViewVisible == VISIBILITY_VISIBLE) {
            mDefaultTextView.setText(text);
        } else {
            // != compares object references, not content, so equal text held in a different object
            // still counts as a change.
            if (text != mDefaultTextView.getText()) {
                isTextViewVisible = VISIBILITY_VISIBLE;
                mDefaultTextView.setText(text);
                invalidateAfterAttrsChanged();
            }
        }
    }

    /**
     * Ignored while the text view is hidden; the color is not remembered for later.
     */
    public void setAvatarTextColor(@ColorInt int textColor) {
        if (isTextViewVisible == VISIBILITY_VISIBLE) {
            mDefaultTextView.setTextColor(textColor);
        }
    }

    /**
     * Changes the flag and the view directly, without a rebuild.
     */
    public void setAvatarTextViewVisibility(boolean state) {
        if (state) {
            isTextViewVisible = VISIBILITY_VISIBLE;
            mDefaultTextView.setVisibility(VISIBLE);
        } else {
            isTextViewVisible = VISIBILITY_GONE;
            mDefaultTextView.setVisibility(GONE);
        }
    }

    /**
     * The icon and stroke flags always move together. The view rebuilds only when the visible
     * state changes, and the rebuild resizes the inner border view chosen in init to the stroke
     * area or to the image size.
     */
    public void setIndicatorVisibility(boolean state) {
        if (state && !isIndicatorIconVisible && !isIndicatorStrokeVisible) {
            isIndicatorIconVisible = VISIBILITY_VISIBLE;
            isIndicatorStrokeVisible = VISIBILITY_VISIBLE;
            invalidateAfterAttrsChanged();
        } else if (!state && (isIndicatorIconVisible || isIndicatorStrokeVisible)) {
            isIndicatorIconVisible = VISIBILITY_GONE;
            isIndicatorStrokeVisible = VISIBILITY_GONE;
            invalidateAfterAttrsChanged();
        }
    }

    /**
     * Skips the rebuild when the drawable equals the current one. buildAvatar applies the new
     * drawable to the icon only while an indicator flag is on.
     */
    public void setAvatarIndicatorIcon(Drawable drawable) {
        if (mIndicatorIconDrawable.equals(drawable)) {
            return;
        }
        mIndicatorIconDrawable = drawable;
        invalidateAfterAttrsChanged();
    }
}
