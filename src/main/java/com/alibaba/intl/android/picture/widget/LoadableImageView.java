/*
 * An image view that loads pictures through ScrawlerManager using one shared
 * BasicImageLoaderParams, unless isUseAsOriginImageView says to act as a plain image view. The
 * load overloads pick a URL and then either show the empty image or start doLoad. Hiding the view,
 * hiding its window or detaching it releases a DrawableProxy, and showing it again can recover
 * that proxy. A static map keyed by activity hash records which identity keys were already
 * reloaded by a tap. mShouldRecoverOnNextVisible is shared between the release and recover paths,
 * and mHasExecuteDoLoad blocks both until a load has started.
 */
package com.alibaba.intl.android.picture.widget;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.android.picture.listener.DispatchedFetchedListener;
import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.loader.ImageLoaderFactory;
import com.alibaba.intl.android.picture.loader.ImageLoaderType;
import com.alibaba.intl.android.picture.loader.ImagePickerLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.utils.LogUtil;
import com.alibaba.intl.widget.AscCompatImageView;
import com.taobao.phenix.animate.AnimatedImageDrawable;
import com.taobao.phenix.intf.PhenixTicket;
import com.taobao.phenix.request.SchemeInfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Most overridden view callbacks check isUseAsOriginImageView first and defer to the superclass
 * when it is true. That check reads the runtime loader state on every call.
 */
public class LoadableImageView extends AscCompatImageView {

    private final static String LOG_TAG = "LoadableImageView";

    private static final boolean DEFAULT_AUTO_RELEASE_VALUE = true;
    /**
     * Fallback for li_maxWidth. li_maxHeight falls back to the resolved width, so a layout giving
     * only li_maxWidth=200 gets 200x200, and one giving neither gets -1 for both.
     */
    private static final int DEFAULT_SIZE = -1;

    /**
     * Static, so it applies to every instance. While true, setAutoRelease also forwards its flag
     * to params.releasableDrawable.
     */
    private static boolean sReleasableDrawableOpen = true;

    /**
     * Read by onStop and releaseImageIfPossible. When false, neither of them releases the
     * drawable.
     */
    private boolean mEnableAutoRelease = DEFAULT_AUTO_RELEASE_VALUE;
    /**
     * Set when a proxy drawable was released on hide, and cleared by recoverImageIfPossible. While
     * true, releaseImageIfPossible does not release again.
     */
    private boolean mShouldRecoverOnNextVisible = false;

    private boolean mEnableLayoutOptimize = false;
    /**
     * When true, the next requestLayout is dropped and the flag is reset, so only one request is
     * skipped.
     */
    private boolean mDoNotLayout = false;
    /**
     * True only while dispatchWindowVisibilityChanged runs, so onWindowVisibilityChanged reacts
     * only to dispatched window changes.
     */
    private boolean mOutWindowVisibilityChangedReally;//标记从外(系统)获取windowvisibility
    /**
     * Set once a doLoad call gets past its pause and null check. Release and recover do nothing
     * before that.
     */
    private boolean mHasExecuteDoLoad = false;
    /**
     * Reset to false by setImageDrawable. Together with mLowMemoryCallback, it decides whether
     * onAttachedToWindow registers the callback.
     */
    private boolean mIsAnimateDrawable = false;
    /**
     * Keeps onAttachedToWindow from registering the same callback twice while the view stays
     * attached.
     */
    private boolean mHasRegistedLowMemoryCallback = false;
    private int mMaxLoopCount = 99;
    private String quality;

    /**
     * Registered with the context on attach when the drawable is animated, and unregistered on
     * detach.
     */
    private LowMemoryCallback mLowMemoryCallback;

    //单个图片 点击重新加载
    private int mTouchReload = 0;

    //页面是否暂停
    public boolean mIsPaused = false;

    /**
     * A temp runnable for refresh single image
     */
    private DoLoadRun mDoLoadRun = new DoLoadRun();

    /**
     * Static and shared by every instance: maps an activity hash to the identity keys already
     * reloaded by a tap. The queue is used as a set, but add does not check for duplicates. The
     * whole entry for an activity is removed when any of its views detaches.
     */
    private static Map<Integer, ConcurrentLinkedQueue<String>> sRequestIdsByActivity = new ConcurrentHashMap<>();

    /**
     * Bucket for views whose activity cannot be found. This value is not cached in
     * mCurrentActivityId, so the lookup is retried on each call.
     */
    private static final Integer sDefault = -1;

    /**
     * Caches the activity hash once it is found, and releaseActivityId uses it to drop that
     * activity's entry.
     */
    private Integer mCurrentActivityId = null;

    /**
     * Pauses an animated drawable when memory runs low. It holds the drawable only weakly, so
     * registering the callback does not keep the drawable alive. onLowMemory dereferences
     * mAnimateDrawableRef directly, so setAnimatedDrawable has to run before the callback can be
     * delivered.
     */
    public static class LowMemoryCallback implements ComponentCallbacks {
        private WeakReference<AnimatedImageDrawable> mAnimateDrawableRef;

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
            // get() returns null once the drawable has been collected, hence the check below.
            AnimatedImageDrawable animatedDrawable = mAnimateDrawableRef.get();
            if (animatedDrawable != null) {
                animatedDrawable.pause(true);
            }
        }

        public void setAnimatedDrawable(AnimatedImageDrawable animatedDrawable) {
            mAnimateDrawableRef = new WeakReference<>(animatedDrawable);
        }
    }

    /**
     * Reloads the image after drawing has failed.
     */
    public static class DoLoadRun implements Runnable {
        /**
         * Null when the view has detached, in which case run does nothing.
         */
        LoadableImageView view;
        /**
         * True while a post is pending, so onDraw and onDetachedFromWindow remove it before
         * posting again or clearing the view.
         */
        boolean hasPostByHandler = false;

        @Override
        public void run() {
            if (view == null) {
                return;
            }
            // Both branches end in doLoad; the click branch also sets the 0x10 bit so a later tap
            // can reload.
            if (view.shouldClickToLoad()) {
                view.showClickReload();
            } else {
                view.doLoad();
            }
        }

        public void setLoadableImageView(LoadableImageView loadableImageView) {
            view = loadableImageView;
        }
    }

    /**
     * Per-view load parameters. doLoad() replaces this field with whatever ScrawlerManager.load
     * returns. Field initializers run before the constructor body, so init can already write to
     * it.
     */
    protected BasicImageLoaderParams mLoaderImageContext = new BasicImageLoaderParams(this, true);

    public LoadableImageView(Context context) {
        this(context, null);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadableImageView(Context context, AttributeSet as, int defStyle) {
        super(context, as, defStyle);
        // In plain mode init and the styled attributes are skipped, so the params keep their field
        // defaults.
        if (isUseAsOriginImageView()) {
            return;
        }
        init();
        // Read from the theme with no default style. The array is recycled in the finally block
        // even if a setter throws.
        final TypedArray localTypedArray = context.getTheme().obtainStyledAttributes(as, R.styleable.LoadableImageView,
            0, 0);
        try {
            final int maxWidth = localTypedArray.getInt(R.styleable.LoadableImageView_li_maxWidth, DEFAULT_SIZE);
            final int maxHeight = localTypedArray.getInt(R.styleable.LoadableImageView_li_maxHeight, maxWidth);
            final int defaultImageId = localTypedArray.getInt(R.styleable.LoadableImageView_defaultImageRes, -1);
            final int emptyImageId = localTypedArray.getInt(R.styleable.LoadableImageView_emptyImageRes, -1);

            setMaxRequiredWidth(maxWidth);
            setMaxRequiredHeight(maxHeight);

            // -1 means the attribute is absent, which keeps the ic_no_pic_m placeholder set by
            // init through defaultMiddle.
            if (defaultImageId != -1) {
                setDefaultImage(defaultImageId);
            }
            if (emptyImageId != -1) {
                setEmptyImage(emptyImageId);
            }

            // Also pushes the flag into the params when sReleasableDrawableOpen is true.
            setAutoRelease(localTypedArray.getBoolean(
                R.styleable.LoadableImageView_autoReleaseImageEnabled, DEFAULT_AUTO_RELEASE_VALUE));
        } finally {
            localTypedArray.recycle();
        }
    }

    public void setImageSource(String imageSource) {
        mLoaderImageContext.mImageSource = imageSource;
    }

    @Override
    public boolean isUseAsOriginImageView() {
        if (!ImageLoaderRuntime.isPhenixAvailable) {
            return true;
        }
        if (getImageLoaderType() == ImageLoaderType.Glide) {
            return true;
        }
        return super.isUseAsOriginImageView();
    }

    /**
     * defaultMiddle sets the empty, default and broken images to ic_no_pic_m. setModule uses the
     * runtime class's simple name, so a subclass reports its own name.
     */
    public void init() {
        defaultMiddle();
        setModule(getClass().getSimpleName());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isUseAsOriginImageView()) {
            return;
        }

        // Cancels an mDettachRelease posted by an earlier detach, so a view that is quickly
        // reattached keeps its drawable.
        closeDelayRelease();//重新上窗口后，不会清除drawable，除非delay trigger的release，所以这里取消.

        if (mIsAnimateDrawable && !mHasRegistedLowMemoryCallback && mLowMemoryCallback != null) {
            getContext().registerComponentCallbacks(mLowMemoryCallback);
            mHasRegistedLowMemoryCallback = true;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isUseAsOriginImageView()) {
            return;
        }

        if (mLowMemoryCallback != null) {
            getContext().unregisterComponentCallbacks(mLowMemoryCallback);
            mHasRegistedLowMemoryCallback = false;
        }

        // do release data if current imageview will not appear again.
        Context context = getContext();
        // True when the context is an Activity that is neither finishing nor destroyed. Then the
        // release is delayed 300 ms so a reattach can cancel it. Otherwise the release runs now,
        // and that includes any context that is not an Activity itself, such as a theme wrapper.
        boolean shouldRelease = context instanceof Activity && !((Activity)context).isFinishing()
            && !((Activity)context).isDestroyed();
        delayRelease(shouldRelease);
        // Drops the tap record for the whole activity, which also affects other views in that
        // activity. It only acts if the hash was resolved earlier.
        releaseActivityId();

        // Cancels a pending retry and unlinks the view, so the runnable neither runs after detach
        // nor keeps the view reachable. Exceptions are swallowed.
        try {
            DoLoadRun dl = mDoLoadRun;
            if (dl != null) {
                if (dl.hasPostByHandler) {
                    removeCallbacks(dl);
                }
                dl.setLoadableImageView(null);
                dl.hasPostByHandler = false;
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // In plain mode a draw failure only clears the bitmap; no reload is scheduled.
        if (isUseAsOriginImageView()) {
            try {
                super.onDraw(canvas);
            } catch (Throwable e) {
                setImageBitmap(null);
            }
            return;
        }
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            // drawing failed: clear the image and schedule a reload
            setImageBitmap(null);
            // Draws again with the image cleared. This call sits outside the inner try, so a
            // failure here propagates.
            super.onDraw(canvas);
            try {
                DoLoadRun dlr = mDoLoadRun;
                if (dlr != null) {
                    // Removing the earlier post first keeps at most one retry pending.
                    if (dlr.hasPostByHandler) {
                        removeCallbacks(dlr);
                    }
                    dlr.setLoadableImageView(this);
                    dlr.hasPostByHandler = true;
                    // Runs on a later turn of the main loop and goes through shouldClickToLoad,
                    // which ends in doLoad either way.
                    post(dlr);
                }
            } catch (Throwable t) {
            }
            return;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (isUseAsOriginImageView()) {
            return super.onTouchEvent(event);
        }
        // Only showClickReload sets mTouchReload, and it always sets 0x10. A tap reloads only when
        // that bit is set, no proxy is showing yet and the identity has not been tapped in this
        // activity.
        if (mTouchReload > 0 && !(super.getDrawable() instanceof DrawableProxy) &&
            shouldClickToLoad()) {
            String url = getUrl();
            // A cached bitmap means no reload is needed. The event still reaches the superclass on
            // every path, so click listeners keep working.
            if (ScrawlerManager.hasBitmapMemoryCached(url, false) ||
                ScrawlerManager.hasBitmapDiskCached(url)) {
                return super.onTouchEvent(event);
            }
            doLoad();
            // Records the identity so later taps in the same activity skip reloading, and
            // shouldClickToLoad turns false for it.
            if ((mTouchReload & 0x10) > 0 && mLoaderImageContext != null) {
                markUrlAlreadyClickedLoad(mLoaderImageContext.getIdentityKey());
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 关闭延迟释放任务
     */
    private void closeDelayRelease() {
        // Removes every pending post of mDettachRelease; it does nothing if none is pending.
        removeCallbacks(mDettachRelease);
    }

    /**
     * Returns false for a null identity or for an activity with no recorded taps.
     */
    private boolean isUrlAlreadyClickedLoad(String identity) {
        if (identity != null) {
            Integer hashId = getActivityHash();
            ConcurrentLinkedQueue<String> set = sRequestIdsByActivity.get(hashId);
            if (set != null && set.contains(identity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so subclasses cannot change shouldClickToLoad through it.
     */
    public static boolean enableClickToLoad() {
        return true;
    }

    /**
     * True unless the params are cache-only or the identity was already tap-reloaded. For example,
     * a first load takes the showClickReload path; after a tap marks the key, the same URL takes
     * plain doLoad.
     */
    public boolean shouldClickToLoad() {
        return enableClickToLoad()
            && (!mLoaderImageContext.isCacheOnly() // 预加载不用点击
            && !isUrlAlreadyClickedLoad(mLoaderImageContext.getIdentityKey()));
    }

    /**
     * Unwraps context wrappers recursively until it reaches an Activity or a context that is not a
     * wrapper. A null context returns null.
     */
    public static Context getBaseContext(Context context) {
        if (context == null) {
            return context;
        }
        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextThemeWrapper) {
            return getBaseContext(((ContextThemeWrapper)context).getBaseContext());
        } else if (context instanceof android.view.ContextThemeWrapper) {
            return getBaseContext(((android.view.ContextThemeWrapper)context).getBaseContext());
        } else if (context instanceof ContextWrapper) {
            return getBaseContext(((ContextWrapper)context).getBaseContext());
        }
        return context;
    }

    /**
     * Tries the view's own context first, then the unwrapped context of the root view. Only a
     * found Activity is cached; otherwise it returns sDefault.
     */
    private Integer getActivityHash() {
        if (mCurrentActivityId != null) {
            return mCurrentActivityId;
        }

        Context context = getContext();
        if (context instanceof Activity) {
            return mCurrentActivityId = context.hashCode();
        }

        View rootView = getRootView();
        Context parentContext = rootView == null ? null : getBaseContext(rootView.getContext());
        if (parentContext instanceof Activity) {
            return mCurrentActivityId = parentContext.hashCode();
        }

        return sDefault;
    }

    private void releaseActivityId() {
        if (mCurrentActivityId != null && sRequestIdsByActivity != null) {
            sRequestIdsByActivity.remove(mCurrentActivityId);
        }
    }

    /**
     * Creates the queue for the activity on first use, then appends the identity.
     */
    private void markUrlAlreadyClickedLoad(String identity) {
        if (identity != null) {
            Integer hashId = getActivityHash();
            ConcurrentLinkedQueue<String> set = sRequestIdsByActivity.get(hashId);
            if (set == null) {
                set = new ConcurrentLinkedQueue<>();
                sRequestIdsByActivity.put(hashId, set);
            }
            set.add(identity);
        }
    }

    /**
     * 延迟300毫秒后执行回收任务
     */
    private Runnable mDettachRelease = new Runnable() {

        // Swallows exceptions because it runs from the message queue up to 300 ms after detach,
        // when the drawable may already have changed.
        @Override
        public void run() {
            try {
                tryReleaseDrawable();
            } catch (Exception x) {
            }
        }
    };

    /**
     * Cache-only params also make shouldClickToLoad return false.
     */
    public void onlyCache(boolean isOnlyCache) {
        mLoaderImageContext.setCacheOnly(isOnlyCache);
    }

    /**
     * 延迟释放图片
     */
    public void delayRelease(boolean delayRelease) {
        // true posts mDettachRelease after 300 ms; false releases at once.
        if (delayRelease) {
            postDelayed(mDettachRelease, 300);
        } else {
            tryReleaseDrawable();
        }
    }

    /**
     * Uses super.getDrawable, because the overridden getDrawable unwraps the proxy. It only
     * releases a proxy whose callback is this view, so a proxy attached to another view is left
     * alone.
     */
    public void tryReleaseDrawable() {
        final Drawable releaseDrawable = super.getDrawable();
        if (releaseDrawable instanceof DrawableProxy) {
            final DrawableProxy drawableProxy = (DrawableProxy)releaseDrawable;
            if (drawableProxy.getCallback() == this) {
                drawableProxy.release();//双重保险
            }
        }
    }

    public void releasableDrawable(boolean releaseable) {
        mLoaderImageContext.releasableDrawable(releaseable);
    }

    public void setAnimatedImageMaxLoopCount(int maxLoopCount) {
        mMaxLoopCount = maxLoopCount;
    }

    //一个异步任务就是一个mLoaderImageContext
    public void doLoad(final IImageLoader.FetchedListener fl) {
        if (mIsPaused || mLoaderImageContext == null) {
            return;
        }

        ScrawlerManager.load(getContext(), mLoaderImageContext, new DispatchedFetchedListener(this, fl));
        mHasExecuteDoLoad = true;
    }

    /**
     * A paused view or null params returns early, and no load is recorded.
     */
    public void doLoad() {
        if (mIsPaused || mLoaderImageContext == null) {
            return;
        }

        try {
            // The returned params become the object that all later setters write to. A
            // RuntimeException is logged and ignored, and mHasExecuteDoLoad is still set.
            mLoaderImageContext = ScrawlerManager.load(mLoaderImageContext, this);
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
        }
        mHasExecuteDoLoad = true;
    }

    public BasicImageLoaderParams getParams() {
        return mLoaderImageContext;
    }

    /**
     * Returns the unwrapped current drawable when previous-as-holder is enabled, so an old image
     * can stand in while a new one loads.
     */
    public Drawable getPreviousDrawableAsHolder() {
        if (mLoaderImageContext != null && mLoaderImageContext.isPreviousDrawableAsHolder()) {
            return getDrawable();
        }
        return null;
    }

    /**
     * The default image serves both this placeholder and the error placeholder below.
     */
    public int getDefaultPlaceHolder() {
        return getDefaultImage();
    }

    public int getErrorPlaceHolder() {
        return getDefaultImage();
    }

    public void handleImageLoaderError(Object ex, Exception exception) {

    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
    /**
     * Read from the runtime on every call; isUseAsOriginImageView depends on it.
     */
    public ImageLoaderType getImageLoaderType() {
        return ImageLoaderRuntime.getImageLoaderType();
    }

    public String getUrl() {
        if (mLoaderImageContext != null) {
            return mLoaderImageContext.getUrl();
        }
        return null;
    }

    /**
     * Image-picker views load through ImagePickerLoader with their dontAnimate and centerCrop
     * hooks; all other views go through ScrawlerManager.
     */
    public void load(@DrawableRes int imageResId) {
        if (isImagePickerWidget()) {
            ImagePickerLoader.loadImagePickerResource(
                imageResId,
                this,
                dontAnimate(),
                centerCrop()
            );
        } else {
            ScrawlerManager.load(imageResId, this);
        }
    }

    @Deprecated
    public void load(String url, int resId) {
        load(url);
    }

    public void load(String url) {
        if (isImagePickerWidget()) {
            ImagePickerLoader.loadImagePickerUrl(
                url,
                this,
                dontAnimate(),
                centerCrop()
            );
        } else {
            // The String cast selects the normal/high-def overload, so url is treated as the
            // normal URL with no high-def URL.
            load(url, (String)null);
        }
    }

    public void load(String url, IImageLoader.FetchedListener fl) {
        if (isImagePickerWidget()) {
            ImagePickerLoader.loadImagePickerUrl(
                url,
                this,
                dontAnimate(),
                centerCrop(),
                fl
            );
        } else {
            load(url, null, fl);
        }
    }

    public void load(String normalUrl, String highDefUrl) {
        load(normalUrl, highDefUrl, null);
    }

    /**
     * The high-def URL wins unless it is empty. For example, ("a.jpg", "") loads a.jpg, and (null,
     * null) takes the empty branch.
     */
    public void load(final String normalUrl, final String highDefUrl, IImageLoader.FetchedListener fl) {
        final String url = TextUtils.isEmpty(highDefUrl) ? normalUrl : highDefUrl;
        if (TextUtils.isEmpty(url)) {
            // Clears the URL, shows the empty image or nothing, and cancels any load in progress
            // through cleanLoad.
            mLoaderImageContext.setUrl(null);
            final int emptyId = getEmptyImage();
            if (emptyId > 0) {
                // emptyId equals getEmptyImage, so setImageResource requests it as a resource
                // asynchronously instead of setting it directly.
                setImageResource(emptyId);
            } else {
                // Outside plain mode setImageResource(0) does nothing because only positive ids
                // act. setImageDrawable(null) clears the view and may release the old proxy.
                setImageResource(0);
                setImageDrawable(null);
            }
            final IImageLoader imageLoader = ImageLoaderFactory.getInstance(getImageLoaderType());
            imageLoader.cleanLoad(this);
        } else {
            mLoaderImageContext.setUrl(url);
            // Both paths start the load now; the click path also arms tap-to-reload.
            if (shouldClickToLoad()) {
                if (fl == null) {
                    showClickReload();
                } else {
                    showClickReload(fl);
                }
            } else {
                if (fl == null) {
                    doLoad();
                } else {
                    doLoad(fl);
                }
            }
        }
    }

    public void skipCache() {
        mLoaderImageContext.skipCache();
    }

    /**
     * Default hook, passed to ImagePickerLoader; image-picker subclasses can override it, and the
     * same applies to centerCrop.
     */
    public boolean dontAnimate() {
        return false;
    }

    public boolean centerCrop() {
        return false;
    }

    public void setBrokenImage(int resId) {
        mLoaderImageContext.setBrokenImage(resId);
    }

    public void setEmptyImage(int resId) {
        mLoaderImageContext.setEmptyImage(resId);
    }

    public void setDefaultImage(int resId) {
        mLoaderImageContext.setDefaultImage(resId);
    }

    public void setMaxRequiredWidth(int maxRequiredWidth) {
        mLoaderImageContext.setMaxRequiredWidth(maxRequiredWidth);
    }

    public void setMaxRequiredHeight(int maxRequiredHeigth) {
        mLoaderImageContext.setHeight(maxRequiredHeigth);
    }

    /**
     * Resets both limits to -1, the same value as DEFAULT_SIZE.
     */
    public void setDefultSize(){
        setMaxRequiredWidth(-1);
        setMaxRequiredHeight(-1);
    }

    public void setProgressListener(IImageLoader.ImageLoaderProgressListener progressListener) {
        mLoaderImageContext.setProgressListener(progressListener);
    }

    public void setBizModule(String bizModule) {
        mLoaderImageContext.setBizModule(bizModule);
    }

    public void setPageUrl(String pageUrl) {
        mLoaderImageContext.setPageUrl(pageUrl);
    }

    public int getMaxRequiredHeight() {
        return mLoaderImageContext.getMaxRequiredHeight();
    }

    public int getMaxRequiredWidth() {
        return mLoaderImageContext.getMaxRequiredWidth();
    }

    public int getDefaultImage() {
        return mLoaderImageContext.getDefaultImage();
    }

    public int getBrokenImage() {
        return mLoaderImageContext.getBrokenImage();
    }

    public int getEmptyImage() {
        return mLoaderImageContext.getEmptyImage();
    }

    @Override
    public void requestLayout() {
        if (isUseAsOriginImageView()) {
            super.requestLayout();
        } else {
            if (mDoNotLayout) {
                mDoNotLayout = false;
            } else {
                super.requestLayout();
            }
        }
    }

    public void onStop() {
        // Releases the drawable without setting mShouldRecoverOnNextVisible, so a visibility
        // change will not recover an image released here.
        if (mEnableAutoRelease) {
            tryReleaseDrawable();
        }
    }

    //设置是否自动释放 默认是true
    public void setAutoRelease(boolean autoRelease) {
        mEnableAutoRelease = autoRelease;
        if (sReleasableDrawableOpen) {
            releasableDrawable(autoRelease);
        }
    }

    //=====================================DarwableProxy==================================================

    @Override
    public void setImageResource(final int resId) {
        if (isUseAsOriginImageView()) {
            super.setImageResource(resId);
            return;
        }
        if (resId > 0) {
            if (resId == getDefaultImage() || resId == getBrokenImage() || resId == getEmptyImage()) {
                // The tag records which resource the view expects now, so a newer setImageResource
                // call makes an older callback ignore its result.
                setTag(R.id.phenix_res_tag_id, SchemeInfo.wrapRes(resId));
                ScrawlerManager.requestRes(resId).into(new IImageLoader.DrawableFetchedListener() {
                    @Override
                    public void onSuccess(BasicImageLoaderParams params, Drawable drawable) {
                        final Object tag = getTag(R.id.phenix_res_tag_id);
                        if (tag instanceof String) {
                            // The callback only applies if the params URL still equals the wrapped
                            // resource stored in the tag.
                            if (params != null && params.getUrl() != null && params.getUrl().equals(tag)) {
                                PhenixTicket ticket = null;
                                Object obj = getTag(R.id.phenix_tag_id);
                                if (obj instanceof PhenixTicket) {
                                    ticket = (PhenixTicket)obj;
                                }
                                // 不重复显示drawable
                                if (ticket == null || !ticket.isDone()) {
                                    setImageDrawable(drawable);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(BasicImageLoaderParams params, String url, Throwable throwable) {
                    }
                });
            } else {
                load(resId);
            }
        }
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        if (isUseAsOriginImageView()) {
            super.setImageDrawable(drawable);
            return;
        }
        // Reset on every drawable change, so onAttachedToWindow only registers the low-memory
        // callback when something sets this flag again.
        mIsAnimateDrawable = false;
        final Drawable oldDrawable = super.getDrawable();
        final Drawable realContentDrawable = ImageLoaderRuntime.isPhenixAvailable ? drawable : drawable;
        // Setting the same instance again releases nothing. A different drawable releases the old
        // proxy only if its content differs.
        if (oldDrawable != drawable) {
            tryReleaseDrawable(oldDrawable, realContentDrawable);
        }

        super.setImageDrawable(drawable);
    }

    @Override
    public Drawable getDrawable() {
        if (isUseAsOriginImageView()) {
            return super.getDrawable();
        }
        final Drawable drawable = super.getDrawable();
        if (drawable instanceof DrawableProxy) {
            return ((DrawableProxy)drawable).getRealDrawable();
        }
        return drawable;
    }

    private void tryReleaseDrawable(Drawable oldDrawable, final Drawable newDrawable) {
        if (oldDrawable instanceof DrawableProxy) {
            DrawableProxy drawableProxy = (DrawableProxy)oldDrawable;
            // A new drawable with the same content keeps the old proxy's content alive.
            if (drawableProxy.isContentDifferent(newDrawable)) {
                drawableProxy.release();
            }
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (isUseAsOriginImageView()) {
            return;
        }
        // Reacts only to dispatched window changes. A visible window recovers the image only for
        // views of at least 100x100, while a hidden window always asks for a release.
        if (mOutWindowVisibilityChangedReally) {
            switch (visibility) {
                case View.VISIBLE:
                    recoverImageIfPossible(true);
                    break;
                case View.INVISIBLE:
                case View.GONE:
                    releaseImageWhenInvisible(true, getVisibility() != View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        if (isUseAsOriginImageView()) {
            super.dispatchWindowVisibilityChanged(visibility);
            return;
        }
        // super dispatch calls onWindowVisibilityChanged on this view, which sees the flag set
        // only within this span.
        mOutWindowVisibilityChangedReally = true;
        super.dispatchWindowVisibilityChanged(visibility);
        mOutWindowVisibilityChangedReally = false;
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isUseAsOriginImageView()) {
            return;
        }
        // Ignores visibility changes on ancestors. Becoming visible recovers the image with no
        // size check. Hiding always reaches releaseImageIfPossible, because canReallyVisible is
        // true.
        if (changedView == this) {
            switch (visibility) {
                case View.VISIBLE:
                    recoverImageIfPossible(false);
                    break;
                case View.INVISIBLE:
                case View.GONE:
                    releaseImageWhenInvisible(getWindowVisibility() != VISIBLE, true);
                    break;
            }
        }
    }

    @Override
    public void setModule(String module) {
        super.setModule(module);
        BasicImageLoaderParams params = getParams();
        // The null check covers a call made before this class's field initializers have run.
        if (params != null) {
            params.setModule(module);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // super.setVisibility may already have released through onVisibilityChanged. This path
        // also marks the image for recovery and releases it regardless of auto release or
        // mHasExecuteDoLoad.
        if (!isUseAsOriginImageView() && (visibility == INVISIBLE || visibility == GONE)) {
            if (super.getDrawable() instanceof DrawableProxy) {
                mShouldRecoverOnNextVisible = true;
            }
            tryReleaseDrawable();
        }
    }

    public void enablePreviousDrawableAsHolder(boolean enable) {
        if (mLoaderImageContext != null) {
            mLoaderImageContext.setPreviousDrawableAsHolder(enable);
        }
    }

    /**
     * Needs a load to have started, a pending recover and an attached window. The flag is cleared
     * before the size check, so an 80x80 view on a window event uses up the pending recover
     * without recovering anything.
     */
    private synchronized void recoverImageIfPossible(boolean checkSize) {
        if (!mHasExecuteDoLoad) {
            return;
        }
        if (mShouldRecoverOnNextVisible && getWindowToken() != null) {
            mShouldRecoverOnNextVisible = false;
            if (!checkSize || (getWidth() >= 100 && getHeight() >= 100)) {
                Drawable drawable = super.getDrawable();
                if (drawable instanceof DrawableProxy) {
                    ((DrawableProxy)drawable).recover();
                }
            }
        }
    }

    private synchronized void releaseImageIfPossible() {
        if (!mHasExecuteDoLoad || !mEnableAutoRelease) {
            return;
        }
        if (!mShouldRecoverOnNextVisible) {
            Drawable drawable = super.getDrawable();
            // Records the result of release(), so a later recover runs only if a release actually
            // happened; while a recover is pending, nothing is released again.
            mShouldRecoverOnNextVisible = drawable instanceof DrawableProxy && ((DrawableProxy)drawable).release();
        }
    }

    private void releaseImageWhenInvisible(boolean invisibleCanUse, boolean canReallyVisible) {
        // Both callers pass true for at least one argument, so this early return is not reached
        // from them.
        if (!canReallyVisible && !invisibleCanUse) {
            return;
        }
        releaseImageIfPossible();
    }

    /**
     * 图片是否设置Glide.into依赖的控件UI-View
     */
    public boolean isImagePickerWidget() {
        return false;
    }

    /**
     * The placeholder methods set only the default image; the default methods below set the empty,
     * default and broken images together.
     */
    public LoadableImageView placeholderSmall() {
        setDefaultImage(R.drawable.ic_no_pic_s);
        return this;
    }

    public LoadableImageView placeholderMiddle() {
        setDefaultImage(R.drawable.ic_no_pic_m);
        return this;
    }

    public LoadableImageView placeholderLarge() {
        setDefaultImage(R.drawable.ic_no_pic);
        return this;
    }

    public LoadableImageView defaultSmall() {
        int resId = R.drawable.ic_no_pic_s;
        setEmptyImage(resId);
        setDefaultImage(resId);
        setBrokenImage(resId);
        return this;
    }

    public LoadableImageView defaultMiddle() {
        int resId = R.drawable.ic_no_pic_m;
        setEmptyImage(resId);
        setDefaultImage(resId);
        setBrokenImage(resId);
        return this;
    }

    public LoadableImageView defaultLarge() {
        int resId = R.drawable.ic_no_pic;
        setEmptyImage(resId);
        setDefaultImage(resId);
        setBrokenImage(resId);
        return this;
    }

    /**
     * doCDNSize, setCDNSizeable and useOriginalSize all set the same CDN-size flag in the params.
     */
    public void doCDNSize() {
        mLoaderImageContext.setCDNSize(true);
    }

    public void setCDNSizeable(boolean cdnSizeable){
        mLoaderImageContext.setCDNSize(cdnSizeable);
    }

    /**
     * if you don't want a cdn image,called it
     */
    public void useOriginalSize(){
        mLoaderImageContext.setCDNSize(false);
    }
    public void asGif(boolean bGif) {
        mLoaderImageContext.asGif(bGif);
    }

    public void forceUseMaxRequiredDimension() {
        mLoaderImageContext.forceUseMaxRequiredDimension();
    }

    public void setUseAvifAbility(boolean enable) {
        mLoaderImageContext.setUseAvifAbility(enable);
    }

    public void enableWebpTransform(boolean enable) {
        mLoaderImageContext.enableWebpTransform(enable);
    }

    //======================touch================//

    public void showClickReload() {
        // Sets the 0x10 bit, which lets onTouchEvent reload on a tap, then starts the load
        // immediately.
        mTouchReload = mTouchReload | 0x10;
        doLoad();
    }

    public void showClickReload(IImageLoader.FetchedListener fl) {
        mTouchReload = mTouchReload | 0x10;
        doLoad(fl);
    }
    public String getImageUrl() {
        return getUrl();
    }

    public void setCircle(boolean circle){
        mLoaderImageContext.setCircle(circle);
    }

    public void pause() {
        // While paused, both doLoad overloads return without loading.
        mIsPaused = true;
    }

    public void resume() {
        // Loads whatever the params currently hold, even if no URL has been set.
        mIsPaused = false;
        doLoad();
    }
    public void setUrl(String url) {
        // Stores the URL without starting a load, unlike load(String).
        mLoaderImageContext.setUrl(url);
    }

    public void noScale() {
        // Sets the params scale to exactly 1.
        mLoaderImageContext.setScale(1);
    }

}
