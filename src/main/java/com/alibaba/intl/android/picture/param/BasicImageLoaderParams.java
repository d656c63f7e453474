/*
 * Holds the options for one image load: source URL or resource id, target view, sizes, placeholder
 * images, shape, cache and CDN switches, and tracking data. An instance starts from a URL, an
 * ImageView, a ScrawlerManager.RequestBuilder, or another params object, and is then changed
 * through plain setters or chained ones that return this. The target view is held only through a
 * WeakReference, so the view getters can return null once the view is gone. Some setter pairs
 * write the same field, so the last call wins, and a few flags can only be switched on.
 */
package com.alibaba.intl.android.picture.param;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;

import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.loader.impl.PhenixImageLoader;
import com.alibaba.intl.android.picture.track.TrackInfo;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BasicImageLoaderParams {

    /**
     * Starting value of width and height. Nothing in this class checks for it, so any meaning of
     * -1 is up to the code that reads the getters.
     */
    protected static final int DEFAULT_SIZE = -1;

    /**
     * 图片下载地址
     */
    protected String mUrl = null;

    /**
     * 图片下载地址
     */
    protected String mLocationUrl = null;

    /**
     * max required width
     */
    protected int width = DEFAULT_SIZE;
    /**
     * max required height
     */
    protected int height = DEFAULT_SIZE;
    /**
     * Can be turned on by forceUseMaxRequiredDimension or copied from a builder or another params
     * object, but no method here turns it back off.
     */
    private boolean useMaxRequiredDimension = false;

    /**
     * 是否有淡入动画
     */
    protected boolean mAnimatorEnabled = false;
    /**
     * 默认图
     */
    protected int emptyImage = 0;
    /**
     * 加载中图
     */
    protected int defaultImage = 0;
    /**
     * 失败图
     */
    protected int brokenImage = 0;
    /**
     * 是否跳过缓存
     */
    protected boolean mSkipCache = false;
    /**
     * 事件监听器
     */
    protected IImageLoader.ImageLoaderProgressListener mProgressListener;
    /**
     * 目标切图类型,圆图
     */
    protected boolean mCircle;
    /**
     * 目标切图类型，圆角
     */
    protected boolean mRoundCorner = false;
    /**
     * Stored separately from mRoundCorner; nothing here checks that the radius is positive or that
     * round corners are enabled.
     */
    protected int mRoundCornerRadius = 0;
    /**
     * 缩放尺寸
     */
    protected float mScale = PhenixImageLoader.sScale;
    /**
     * 是否启用CDN缩放
     */
    protected boolean mCDNSize = true;
    /**
     * 是否启用CDN裁剪
     */
    protected boolean mCDNClipEnable = true;

    /**
     * 当前View之前已经设置过的Drawable时候，是否将之前的Drawable作为holder
     */
    protected boolean previousDrawableAsHolder = false;
    /**
     * 边框宽度
     */
    protected int mBorderThickness = 2;
    /**
     * Kept by the URL and ImageView constructors; the builder constructor replaces it with the
     * builder's value.
     */
    protected int mBorderInsideColor = 0xa3b6d2e7;
    /**
     * Stays null unless a builder or another params object supplies it; there is no setter, and
     * getExtData returns this same map, not a copy.
     */
    protected Map<String, Object> mExtData;
    /**
     * isCacheOnly
     */
    protected boolean cacheOnly = false;
    /**
     * isNetOnly
     */
    protected boolean netOnly = false;
    /**
     * 是否可自由释放图片内存
     */
    protected boolean mReleaseable = false;
    /**
     * use default Tag, ImageLoader use url as view tag, default custom tag
     */
    protected boolean mUseDefaultTag = false;
    /**
     * page url
     */
    protected String mPageUrl = null;
    /**
     * module: ump register
     */
    protected String mModule = null;
    /**
     * business module
     */
    protected String mBizModule = null;
    /**
     * image source
     */
    public String mImageSource = null;
    /**
     * Null unless set by a builder, by setBlurParam or by the copy constructor.
     */
    protected BlurParam mBlurParam;
    /**
     * The builder constructor does not set this; only setTrackInfo and the copy constructor do.
     */
    private TrackInfo mTrackInfo;
    /**
     * the view we try to apply this image request
     */
    protected WeakReference<? extends View> mViewSoftReference;
    /**
     * image quality
     */
    protected String quality;
    /**
     * image is Webp and enable webp transform
     */
    protected boolean mEnableWebpTransform = false;
    private boolean asGif;
    /**
     * The builder constructor does not read a bitmap flag, so this stays false there; only
     * asBitmap(boolean) and the copy constructor change it.
     */
    private boolean asBitmap = false;
    private boolean useAvifAbility = false;

    /**
     * 是-->Gif, 否-->bitmap
     * notice: only 是-->Gif take effect, default value: 否
     * @param asGif 是-->Gif, 否-->bitmap
     * @return this
     */
    public BasicImageLoaderParams asGif(boolean asGif) {
        // Returns this so the call can be chained with the other fluent setters.
        this.asGif = asGif;
        return this;
    }

    public boolean isAsGif() {
        return this.asGif;
    }

    /**
     * 是-->bitmap, 否-->drawable, default is drawable
     * @param asBitmap 是-->bitmap, 否-->drawable
     * @return this
     */
    public BasicImageLoaderParams asBitmap(boolean asBitmap) {
        this.asBitmap = asBitmap;
        return this;
    }

    public boolean isAsBitmap() {
        return this.asBitmap;
    }

    /**
     * BasicImageLoaderParams
     * @param url url
     */
    public BasicImageLoaderParams(String url) {
        // Only the URL is set, so mViewSoftReference stays null and both view getters return null
        // until a target view is given.
        this.mUrl = url;
    }

    /**
     * BasicImageLoaderParams
     * @param builder builder
     */
    public BasicImageLoaderParams(ScrawlerManager.RequestBuilder builder) {
        // Wraps whatever the builder returns, null included, in a new WeakReference.
        this.setTargetView(builder.getTargetView());
        this.previousDrawableAsHolder = builder.isPreviousDrawableAsHolder();
        this.mBorderInsideColor = builder.getBorderInsideColor();
        this.mBorderThickness = builder.getBorderThickness();
        this.mUrl = builder.getUrl();
        this.width = builder.getWidth();
        this.height = builder.getHeight();
        this.mAnimatorEnabled = builder.isAnimatorEnabled();
        this.emptyImage = builder.getEmptyImage();
        this.defaultImage = builder.getDefaultImage();
        this.brokenImage = builder.getBrokenImage();
        this.mSkipCache = builder.isSkipCache();
        this.mExtData = builder.getExtData();
        this.cacheOnly = builder.isCacheOnly();
        this.netOnly = builder.isNetOnly();
        this.mProgressListener = builder.getProgressListener();
        this.mCircle = builder.isCircle();
        this.mRoundCorner = builder.isRoundCorner();
        this.mRoundCornerRadius = builder.getRoundCornerRadius();
        this.mBlurParam = builder.getBlurParam();
        this.mCDNSize = builder.isEnableCDNSize();
        this.mCDNClipEnable = builder.isEnableCDNClip();
        // Goes through the setters, which only assign the field, so the effect is the same as a
        // direct assignment.
        this.releasableDrawable(builder.isReleasableDrawable());
        this.enableWebpTransform(builder.isEnableWebpTransform());
        this.mUseDefaultTag = builder.isUseDefaultTag();
        this.mPageUrl = builder.getPageUrl();
        this.setBizModule(builder.getBizModule());
        this.setModule(builder.getModule());
        this.mImageSource = builder.getImageSource();
        this.useMaxRequiredDimension = builder.isUseMaxRequiredDimension();
        this.setQuality(builder.getQuality());
        this.asGif = builder.isAsGif();
        this.useAvifAbility = builder.isUseAvifAbility();
    }

    /**
     * BasicImageLoaderParams
     * @param params params
     */
    public BasicImageLoaderParams(BasicImageLoaderParams params) {
        // The progress listener, blur param, ext data map and track info become the same objects
        // as in the source. They are not duplicated, so changing one affects both params.
        this.previousDrawableAsHolder = params.isPreviousDrawableAsHolder();
        // Uses the mix of getters and direct field reads; unlike the builder constructor it also
        // copies mScale, asBitmap, mResourceId, mLocationUrl and mTrackInfo.
        this.mBorderInsideColor = params.mBorderInsideColor;
        this.mBorderThickness = params.mBorderThickness;
        this.mViewSoftReference = params.mViewSoftReference;
        this.mUrl = params.mUrl;
        this.width = params.width;
        this.height = params.height;
        this.mAnimatorEnabled = params.mAnimatorEnabled;
        this.emptyImage = params.emptyImage;
        this.defaultImage = params.defaultImage;
        this.brokenImage = params.brokenImage;
        this.mSkipCache = params.mSkipCache;
        this.mExtData = params.mExtData;
        this.cacheOnly = params.isCacheOnly();
        this.netOnly = params.isNetOnly();
        this.mProgressListener = params.getProgressListener();
        this.mCircle = params.isCircle();
        this.mRoundCorner = params.isRoundCorner();
        this.mRoundCornerRadius = params.getRoundCornerRadius();
        this.mBlurParam = params.getBlurParam();
        this.mCDNSize = params.isCDNSize();
        this.mCDNClipEnable = params.isCDNClipEnable();
        // Replaces the reference assigned above with a fresh WeakReference to the same view, so
        // later setTargetView calls on either object do not affect the other. If the source's view
        // was already collected, the copy holds a reference to null.
        this.setTargetView(params.getTargetView());
        this.releasableDrawable(params.isReleasableDrawable());
        this.enableWebpTransform(params.isEnableWebpTransform());
        this.mUseDefaultTag = params.mUseDefaultTag;
        this.mPageUrl = params.mPageUrl;
        this.mBizModule = params.mBizModule;
        this.mModule = params.mModule;
        this.mImageSource = params.mImageSource;
        this.useMaxRequiredDimension = params.useMaxRequiredDimension;
        this.mScale = params.mScale;
        this.quality = params.quality;
        this.asGif = params.asGif;
        this.asBitmap = params.asBitmap;
        this.useAvifAbility = params.useAvifAbility;
        this.mResourceId = params.mResourceId;
        this.mLocationUrl = params.mLocationUrl;
        // The same TrackInfo instance is shared, so changes made through one params object are
        // seen by the other.
        this.mTrackInfo = params.mTrackInfo;
    }

    /**
     * BasicImageLoaderParams
     * @param imageView imageView
     */
    public BasicImageLoaderParams(ImageView imageView) {
        // Only the view is set; mUrl stays null, so getIdentityKey and getDownLoadUrl return an
        // empty string until setUrl is called.
        setTargetView(imageView);
    }

    /**
     * BasicImageLoaderParams
     * @param imageView imageView
     * @param previousDrawableAsHolder previousDrawableAsHolder
     */
    public BasicImageLoaderParams(ImageView imageView, boolean previousDrawableAsHolder) {
        setTargetView(imageView);
        this.previousDrawableAsHolder = previousDrawableAsHolder;
    }

    /**
     * forceUseMaxRequiredDimension
     */
    public void forceUseMaxRequiredDimension() {
        // One-way switch; there is no method that sets the flag back to false.
        useMaxRequiredDimension = true;
    }

    /**
     * isUseMaxRequiredDimension
     * @return boolean
     */
    public boolean isUseMaxRequiredDimension() {
        return useMaxRequiredDimension;
    }
    // ====================  setting

    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * setWidth, same as {@link #setMaxRequiredWidth(int)}
     * @param width width
     */
    public void setWidth(int width) {
        // Writes the same field as setMaxRequiredWidth, so whichever of the two runs last decides
        // the width.
        this.width = width;
    }

    /**
     * setHeight, same as {@link #setMaxRequiredHeight(int)}
     * @param height height
     */
    public void setHeight(int height) {
        // Writes the same field as setMaxRequiredHeight; the later call wins.
        this.height = height;
    }

    /**
     * setMaxRequiredWidth
     * @param width width
     */
    public void setMaxRequiredWidth(int width) {
        this.width = width;
    }

    /**
     * setMaxRequiredHeight
     * @param height height
     */
    public void setMaxRequiredHeight(int height) {
        this.height = height;
    }

    /**
     * set dynamic image scale size
     * @param scale scale
     */
    public void setScale(int scale) {
        // The int is widened to float, so this setter cannot give a fractional scale; only the
        // default or a copied value can be fractional.
        this.mScale = scale;
    }

    public void setEmptyImage(int emptyImage) {
        this.emptyImage = emptyImage;

    }

    public void setDefaultImage(int defaultImage) {
        this.defaultImage = defaultImage;
    }

    public void setBrokenImage(int brokenImage) {
        this.brokenImage = brokenImage;
    }

    /**
     * One-way: no method here clears mSkipCache once it is set.
     */
    public void skipCache() {
        mSkipCache = true;
    }

    /**
     * A boxed Integer, so null means no resource id was given.
     */
    public void setResourceId(@DrawableRes @RawRes Integer resId) {
        mResourceId = resId;
    }

    public void setImageView(ImageView imageView) {
        setTargetView(imageView);
    }

    public void setTargetView(View view) {
        // Each call creates a new weak reference, so the view can still be garbage collected; a
        // null view gives a reference whose get() is always null.
        this.mViewSoftReference = new WeakReference<>(view);
    }

    public void setCircle(boolean circle) {
        this.mCircle = circle;
    }

    /**
     * 是否圆角, 默认false
     */
    public BasicImageLoaderParams setRoundCorner(boolean corner) {
        // Only records the flag; the radius must be set separately with setRoundCornerRadius.
        this.mRoundCorner = corner;
        return this;
    }

    /**
     * 圆角大小
     */
    public BasicImageLoaderParams setRoundCornerRadius(int radius) {
        this.mRoundCornerRadius = radius;
        return this;
    }

    public void setProgressListener(IImageLoader.ImageLoaderProgressListener l) {
        this.mProgressListener = l;
    }

    public void setCDNSize(boolean isOrNot) {
        this.mCDNSize = isOrNot;
    }

    public void setCDNClipEnable(boolean isOrNot) {
        this.mCDNClipEnable = isOrNot;
    }

    public void setPreviousDrawableAsHolder(boolean previousDrawableAsHolder) {
        this.previousDrawableAsHolder = previousDrawableAsHolder;
    }

    public void setBorderThickness(int thickness) {
        this.mBorderThickness = thickness;
    }

    public void setBorderInsideColor(int color) {
        this.mBorderInsideColor = color;
    }

    public void setCacheOnly(boolean cacheOnly) {
        // cacheOnly and netOnly are stored independently and nothing here stops both from being
        // true.
        this.cacheOnly = cacheOnly;
    }

    public void setNetOnly(boolean netOnly) {
        this.netOnly = netOnly;
    }

    public BasicImageLoaderParams setTrackInfo(TrackInfo trackInfo) {
        // Chainable; the object is stored as given, not copied.
        this.mTrackInfo = trackInfo;
        return this;
    }

    public void setBlurParam(BlurParam blurParam) {
        this.mBlurParam = blurParam;
    }

    /**
     * 是否可自由释放Drawable,默认false
     * @param releaseable releaseable
     */
    public void releasableDrawable(boolean releaseable) {
        // Also called by both copying constructors, so subclasses that override it take part in
        // construction.
        this.mReleaseable = releaseable;
    }

    /**
     * Page url
     * @param pageUrl pageUrl
     */
    public void setPageUrl(String pageUrl) {
        this.mPageUrl = pageUrl;
    }

    /**
     * module: Umpregister setting
     * @param module module
     */
    public void setModule(String module) {
        this.mModule = module;
    }

    /**
     * biz name setting
     * @param bizModule bizModule
     */
    public void setBizModule(String bizModule) {
        this.mBizModule = bizModule;
    }

    /**
     * image quality setting
     * @param quality quality
     */
    public void setQuality(String quality) {
        this.quality = quality;
    }

    /**
     * enable Webp transform setting
     * @param isEnable isEnableWebp
     */
    public void enableWebpTransform(boolean isEnable) {
        // Also called by both copying constructors, like releasableDrawable.
        this.mEnableWebpTransform = isEnable;
    }

    /**
     * setUseAvifAbility
     * @param useAvifAbility boolean
     * @return BasicImageLoaderParams
     */
    public BasicImageLoaderParams setUseAvifAbility(boolean useAvifAbility) {
        // Chainable setter.
        this.useAvifAbility = useAvifAbility;
        return this;
    }

    public void setLocationUrl(String mLocationUrl) {
        // Stored apart from mUrl; getIdentityKey, getDownLoadUrl and sameUrl read only mUrl and
        // never this value.
        this.mLocationUrl = mLocationUrl;
    }

    // ========================== getter


    /**
     * max required width
     */
    public int getMaxRequiredWidth() {
        return width;
    }

    /**
     * max required height
     */
    public int getMaxRequiredHeight() {
        return height;
    }

    public int getBorderThickness() {
        return mBorderThickness;
    }

    public int getBorderInsideColor() {
        return mBorderInsideColor;
    }

    /**
     * @return 返回当前ImageLoaderParams所保留的ImageView，不推荐直接使用
     */
    public ImageView getImageView() {
        // Returns null in three cases: no reference was set, the view was collected, or the view
        // is not an ImageView. For example, a TextView target is returned by getTargetView but
        // gives null here.
        View targetView = mViewSoftReference == null ? null : mViewSoftReference.get();
        return (targetView instanceof ImageView) ? (ImageView) targetView : null;
    }

    /**
     * @return 返回当前ImageLoaderParams所保留的TargetView
     */
    public View getTargetView() {
        // Null when no target was set or the weakly held view was already collected.
        return mViewSoftReference == null ? null : mViewSoftReference.get();
    }

    public boolean isNetOnly() {
        return netOnly;
    }

    public boolean isCacheOnly() {
        return cacheOnly;
    }

    public BlurParam getBlurParam() {
        return mBlurParam;
    }

    public boolean isCircle() {
        return mCircle;
    }

    public boolean isRoundCorner() {
        return mRoundCorner;
    }

    public int getRoundCornerRadius() {
        return mRoundCornerRadius;
    }

    public IImageLoader.ImageLoaderProgressListener getProgressListener() {
        return mProgressListener;
    }

    public boolean isCDNSize() {
        return mCDNSize;
    }

    public boolean isCDNClipEnable() {
        return mCDNClipEnable;
    }

    public boolean isSkipCache() {
        return mSkipCache;
    }

    public int getEmptyImage() {
        return emptyImage;
    }

    public int getDefaultImage() {
        return defaultImage;
    }

    public int getBrokenImage() {
        return brokenImage;
    }

    public boolean isPreviousDrawableAsHolder() {
        return previousDrawableAsHolder;
    }

    public TrackInfo getTrackInfo() {
        return mTrackInfo;
    }

    /**
     * get image Quality
     * @return String
     */
    public String getQuality() {
        return quality;
    }

    /**
     * enable use Webp transform
     * @return boolean
     */
    public boolean isEnableWebpTransform() {
        return this.mEnableWebpTransform;
    }

    public boolean isReleasableDrawable() {
        return mReleaseable;
    }

    /**
     * use default tag, default:false
     * @return boolean
     */
    public boolean isUseDefaultTag() {
        return mUseDefaultTag;
    }

    /**
     * page url
     * @return String
     */
    public String getPageUrl() {
        return mPageUrl;
    }

    /**
     * module: ump register
     * @return String
     */
    public String getModule() {
        return mModule;
    }

    /**
     * business module
     * @return String
     */
    public String getBizModule() {
        return mBizModule;
    }

    /**
     * Get image scale
     * @return float
     */
    public float getScale() {
        // Unless set with setScale or copied, this is PhenixImageLoader.sScale as read when the
        // object was built; later changes to that static do not reach existing params.
        return mScale;
    }

    public boolean isUseAvifAbility() {
        return this.useAvifAbility;
    }

    /**
     * get original image URL
     * @return String
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * get image location URL
     * @return String
     */
    public String getLocationUrl() {
        return mLocationUrl;
    }

    /**
     * get identity image URL
     * @return String
     */
    public String getIdentityKey() {
        // Derived only from mUrl, with null mapped to an empty string, so two params with null
        // URLs get equal keys.
        return mUrl == null ? "" : mUrl;
    }

    /**
     * get download URL
     * @return String
     */
    public String getDownLoadUrl() {
        // Same value as getIdentityKey; mLocationUrl plays no part.
        return mUrl == null ? "" : mUrl;
    }

    /**
     * sameUrl
     * @param url url
     * @return true if url equals the image URL
     */
    public boolean sameUrl(String url) {
        // TextUtils.equals accepts nulls, so sameUrl(null) is true when mUrl is null.
        // getIdentityKey maps that case to an empty string instead, so sameUrl("") is false there.
        return TextUtils.equals(url, mUrl);
    }

    /**
     * ExtData
     * @return Map<String, Object>
     */
    public Map<String, Object> getExtData() {
        return mExtData;
    }

    // Resource id, supports both DrawableRes and RawRes
    @DrawableRes
    @RawRes
    protected Integer mResourceId;

    @DrawableRes
    @RawRes
    public Integer getResourceId() {
        // Null unless setResourceId or the copy constructor set a value.
        return mResourceId;
    }
}
