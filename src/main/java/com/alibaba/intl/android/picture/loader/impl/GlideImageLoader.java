/*
 * Implements the image loader interface on top of Glide as an eager singleton. Each view load
 * checks that the view's activity is alive and clears the view on an empty URL, zero resource or
 * null params. It then attaches a new TrackInfo, resolves the target URL through ImageUrlHandler,
 * and builds the request with RequestOptionBuilder. Finally it marks the request started and
 * passes a GlideTargetFactory target to into. Bitmap and drawable loads without a view use the
 * application context and report through listeners, and one loadBitmap overload waits on a latch
 * to return the result. trackImageInfo passes finished TrackInfo records to a tracker built once
 * with the shared stat monitor.
 */
package com.alibaba.intl.android.picture.loader.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.intl.android.picture.ImageRequestBuilder;
import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.android.picture.cdn.ImageUrlHandler;
import com.alibaba.intl.android.picture.connection.glide.RequestOptionBuilder;
import com.alibaba.intl.android.picture.glide.target.GlideTargetFactory;
import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.model.BitmapWrapper;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.track.DefaultImageInfoTracker;
import com.alibaba.intl.android.picture.track.DefaultImageStatMonitor;
import com.alibaba.intl.android.picture.track.ImageInfoTracker;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.alibaba.intl.android.picture.utils.LogUtil;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class GlideImageLoader implements IImageLoader<BasicImageLoaderParams> {
    /**
     * Created when the class loads; the private constructor makes this the only instance.
     */
    private static final GlideImageLoader sInstance = new GlideImageLoader();
    private static final String TAG = "GlideImageLoader";
    private final ImageInfoTracker mImageInfoTracker;
    /**
     * Created on first use by getHandler and bound to the main looper.
     */
    private Handler handler = null;

    public static GlideImageLoader getInstance() {
        return sInstance;
    }

    private GlideImageLoader() {
        mImageInfoTracker = new DefaultImageInfoTracker(DefaultImageStatMonitor.getInstance());
    }

    // 获取实现的类型
    @Override
    public String getName() {
        return "Glide";
    }

    // 资源触发方法
    @Override
    public void load(final String url, final ImageView imageView) {
        // Passing null lets the check read the view's context. A null view makes it return true,
        // so a null view is a no-op.
        if (isActivityDestroyed(null, imageView)) {
            return;
        }
        // An empty URL clears any request and image on the view instead of loading.
        if (TextUtils.isEmpty(url)) {
            internalCleanLoad(imageView);
            return;
        }

        String realUrl = ImageUrlHandler.processUrl(url);
        // 获取能够buildRequest的参数
        BasicImageLoaderParams params = imageView instanceof LoadableImageView ?
                ((LoadableImageView) imageView).getParams() : null;
        if (params == null) {
            params = new BasicImageLoaderParams(realUrl);
        }

        TrackInfo trackInfo = new TrackInfo(getName());
        trackInfo.fromApi = "loadByUrl";
        // This replaces any TrackInfo already on the view's params, so only the latest load is
        // tracked.
        params.setTrackInfo(trackInfo);

        String targetUrl = ImageUrlHandler.getTargetImageUrl(imageView, params, realUrl);
        // The same class is given to the request builder and the target so the decoded type
        // matches what the target accepts.
        Class resourceType = params.isAsBitmap() ? Bitmap.class : Drawable.class;
        RequestBuilder requestBuilder = RequestOptionBuilder.buildRequestBuilder(imageView.getContext(),
                targetUrl, params, imageView, trackInfo, resourceType);
        // The start is recorded before into, because into may complete at once from the memory
        // cache.
        trackInfo.onIntoRequest();

        // Runtime errors from into are logged and dropped, leaving the view as it was.
        try {
            requestBuilder.into(GlideTargetFactory.buildTarget(imageView, trackInfo, resourceType));
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
        }
    }

    @Override
    public void load(int resource, ImageView imageView) {
        if (isActivityDestroyed(null, imageView)) {
            return;
        }
        if (resource == 0) {
            internalCleanLoad(imageView);
            return;
        }

        TrackInfo trackInfo = new TrackInfo(getName());
        // Resource loads record the wrapped id as their target and pass null params, so no
        // params-based options apply.
        trackInfo.targetObject = ScrawlerManager.wrapRes(resource);
        trackInfo.fromApi = "loadByResId";
        RequestBuilder requestBuilder = RequestOptionBuilder.buildRequestBuilder(imageView.getContext(), resource,
                null, imageView, trackInfo, Drawable.class);
        trackInfo.onIntoRequest();

        try {
            requestBuilder.into(GlideTargetFactory.buildTarget(imageView, trackInfo, Drawable.class));
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
        }
    }

    // 请求后台图片获取方法
    @Override
    public BasicImageLoaderParams load(BasicImageLoaderParams loaderParams, ImageView imageView) {
        // When the activity is gone, the params come back untouched. Null params clear the view
        // and return null.
        if (isActivityDestroyed(null, imageView)) {
            return loaderParams;
        }
        if (loaderParams == null) {
            internalCleanLoad(imageView);
            return null;
        }

        TrackInfo trackInfo = new TrackInfo(getName());
        trackInfo.fromApi = "loadByParams";
        loaderParams.setTrackInfo(trackInfo);

        // The download URL goes to getTargetImageUrl without processUrl here, unlike the
        // listener-based loads.
        String targetImageUrl = ImageUrlHandler.getTargetImageUrl(imageView, loaderParams, loaderParams.getDownLoadUrl());
        trackInfo.targetObject = targetImageUrl;
        Class resourceType = loaderParams.isAsBitmap() ? Bitmap.class : Drawable.class;
        RequestBuilder requestBuilder = RequestOptionBuilder.buildRequestBuilder(imageView.getContext(), targetImageUrl,
                loaderParams, imageView, trackInfo, resourceType);
        trackInfo.onIntoRequest();

        try {
            requestBuilder.into(GlideTargetFactory.buildTarget(imageView, trackInfo, resourceType));
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
        }
        return loaderParams;
    }

    @Override
    public void cleanLoad(ImageView imageView) {
        if (isActivityDestroyed(null, imageView)) {
            return;
        }
        internalCleanLoad(imageView);
    }

    /**
     * Errors thrown while clearing are ignored so cleanup never fails the caller.
     */
    private void internalCleanLoad(ImageView imageView) {
        if (imageView != null) {
            try {
                RequestOptionBuilder.getRequestManager(imageView.getContext()).clear(imageView);
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }

    @Override
    public void onLowMemory(final Context context) {
        // Without a context there is no Glide instance to reach, so the call does nothing.
        if (context == null){
            return;
        }
        try {
            // Glide.get(context).clearMemory() always runs on the main thread: directly when already on it,
            // otherwise posted there.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // Glide requires clearMemory to run on the main thread, hence the direct call or
                // the post.
                Glide.get(context).clearMemory();
            } else {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Errors inside the posted task are swallowed. The outer catch only sees
                        // errors from the direct call or from posting.
                        try {
                            Glide.get(context).clearMemory();
                        } catch (Throwable throwable) {
                        }
                    }
                });
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "onLowMemory error>>>>", e);
        }
    }

    /**
     * Only onLowMemory calls this here, and only from a background thread.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    @Override
    public Bitmap loadBitmapOrigin(final String url, final int stateId){
        // This differs from loadBitmap(String, int) only in these two limits being set to -2.
        BasicImageLoaderParams loaderParams = new BasicImageLoaderParams(url);
        loaderParams.setMaxRequiredWidth(-2);
        loaderParams.setMaxRequiredHeight(-2);
        return loadBitmap(loaderParams, stateId);
    }

    @Override
    public Bitmap loadBitmap(String url, int stateId) {
        return loadBitmap(new BasicImageLoaderParams(url), stateId);
    }

    /**
     * Blocks the caller on the latch until either callback counts it down. Returns null on
     * failure. On interruption it returns whatever bitmap was set so far. stateId is not used.
     * Glide hands results over on the main thread, so a call made there does not wait: it gets
     * a bitmap at hand (the memory cache) or null.
     */
    public Bitmap loadBitmap(BasicImageLoaderParams loaderParams, int stateId) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The holder carries the bitmap from the callback thread to the caller. It stays empty on
        // failure, so null is returned.
        final BitmapWrapper wrapper = new BitmapWrapper();

        loadBitmap(loaderParams, new FetchedListener() {
            @Override
            public void onSuccess(BasicImageLoaderParams loaderParams, Bitmap bitmap) {
                wrapper.setBitmap(bitmap);
                countDownLatch.countDown();
            }

            @Override
            public void onFailed(BasicImageLoaderParams loaderParams, String message, Throwable e) {
                countDownLatch.countDown();
            }
        });

        try {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                countDownLatch.await();
            }
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "loadBitmap error", e);
        }

        return wrapper.getBitmap();
    }

    @Override
    public void loadBitmap(String url, @NonNull FetchedListener listener) {
        // @NonNull is not enforced at run time, so a null listener is rejected here.
        if (listener == null) {
            throw new IllegalArgumentException("GlideImageLoader #loadBitmap with a null FetchedListener! It is a invalid behavior.");
        }

        // handleLoadBitmap reports errors from into() itself. Only runtime errors thrown before
        // into() are reported here, and they reach the listener as a failure with fresh params.
        try {
            handleLoadBitmap(url, listener);
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
            // The params built inside handleLoadBitmap are not reachable here, so the failure
            // carries fresh params for the raw URL.
            listener.onFailed(new BasicImageLoaderParams(url), "loadBitmapError", e);
        }
    }

    @Override
    @Deprecated
    public void loadBitmap(BasicImageLoaderParams loaderParams, @NonNull FetchedListener listener) {
        // If the application is not set, isActivityDestroyed(null, null) returns true and the load
        // ends without calling the listener.
        loadBitmap(ImageLoaderRuntime.getApplication(), loaderParams, listener);
    }

    @Override
    public void loadDrawable(BasicImageLoaderParams loaderParams, @NonNull DrawableFetchedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("GlideImageLoader #loadDrawable by loaderParams with a null DrawableFetchedListener! It is a invalid behavior.");
        }
        Application context = ImageLoaderRuntime.getApplication();
        // An unset application is reported to the listener as a failure rather than thrown.
        if (context == null) {
            listener.onFailed(loaderParams, "ImageLoad has not init!", new IllegalStateException("ImageLoad has not init!"));
            return;
        }

        TrackInfo trackInfo = new TrackInfo(getName());
        trackInfo.fromApi = "loadDrawableByParams";
        loaderParams.setTrackInfo(trackInfo);

        // No view is involved, so the target URL is resolved from the params alone.
        String targetImageUrl = ImageUrlHandler.getTargetImageUrl(null, loaderParams,
                ImageUrlHandler.processUrl(loaderParams.getDownLoadUrl()));
        trackInfo.targetUrl = targetImageUrl;
        RequestBuilder requestBuilder = RequestOptionBuilder.buildRequestBuilder(context, targetImageUrl,
                loaderParams, null, trackInfo, Drawable.class);
        trackInfo.onIntoRequest();

        try {
            // Runtime errors from into are logged and dropped here without calling the listener.
            requestBuilder.into(GlideTargetFactory.buildDrawableTarget(loaderParams, trackInfo, listener));
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
        }
    }

    @Override
    public void preLoad(String url, List<String> prefetchDirList, PreloadListener prelolistener) {
    }

    public static boolean isActivityDestroyed(Context context, ImageView imageView) {
        // With neither a context nor a view, there is nothing to load into, so this counts as
        // destroyed.
        if (context == null && imageView == null) {
            return true;
        }
        if (context == null && imageView != null) {
            context = imageView.getContext();
        }
        // Only a context that is itself an Activity is checked. An application context, or a
        // wrapper around an activity, returns false even when the activity is finishing.
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            if (activity.isDestroyed() || activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds its own params from the processed URL. Runtime errors from into() are logged and
     * reported to the listener as a failure.
     */
    private void handleLoadBitmap(String url, @NonNull final FetchedListener listener) {
        TrackInfo trackInfo = new TrackInfo(getName());
        trackInfo.fromApi = "loadBitmapByUrl";
        String processedUrl = ImageUrlHandler.processUrl(url);
        BasicImageLoaderParams loaderParams = new BasicImageLoaderParams(processedUrl);
        loaderParams.setTrackInfo(trackInfo);
        // The processed URL is used both for the params and as the base for the target URL.
        String targetImageUrl = ImageUrlHandler.getTargetImageUrl(null, loaderParams, processedUrl);
        trackInfo.targetUrl = targetImageUrl;
        // The application context is used because this load has no view or caller context.
        RequestBuilder requestBuilder = RequestOptionBuilder.buildRequestBuilder(ImageLoaderRuntime.getApplication(), targetImageUrl,
                loaderParams, null, trackInfo, Bitmap.class);
        trackInfo.onIntoRequest();

        try {
            requestBuilder.into(GlideTargetFactory.buildBitmapTarget(loaderParams, trackInfo, listener));
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
            listener.onFailed(loaderParams, "loadBitmapError", e);
        }
    }

    @Override
    public void loadBitmap(final Context context, final BasicImageLoaderParams loaderParams,
                           @NonNull final FetchedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("GlideImageLoader #loadBitmap by loaderParams with a null FetchedListener! It is a invalid behavior.");
        }

        // A null context gives true here, so the load is skipped without calling the listener. An
        // Application context passes.
        if (isActivityDestroyed(context, null)) {
            return;
        }

        // Any runtime error in building or starting the request is logged and reported to the
        // listener as a failure.
        try {
            TrackInfo trackInfo = new TrackInfo(getName());
            trackInfo.fromApi = "loadBitmapByParams";
            loaderParams.setTrackInfo(trackInfo);

            String targetImageUrl = ImageUrlHandler.getTargetImageUrl(null, loaderParams,
                    ImageUrlHandler.processUrl(loaderParams.getDownLoadUrl()));
            trackInfo.targetUrl = targetImageUrl;
            RequestBuilder requestBuilder = RequestOptionBuilder.buildRequestBuilder(context, targetImageUrl,
                    loaderParams, null, trackInfo, Bitmap.class);
            trackInfo.onIntoRequest();

            // Unlike the view loads, into sits in the same try as the setup, so any runtime error
            // from either reaches the listener.
            requestBuilder.into(GlideTargetFactory.buildBitmapTarget(loaderParams, trackInfo, listener));
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
            listener.onFailed(loaderParams, "loadBitmapError", e);
        }
    }

    public void trackImageInfo(TrackInfo trackInfo) {
        // Records with no TrackInfo are ignored, and each record goes to onSuccess or onError by
        // its own success flag.
        if (trackInfo != null && mImageInfoTracker != null) {
            if (trackInfo.isSuccess()) {
                mImageInfoTracker.onSuccess(trackInfo);
            } else {
                mImageInfoTracker.onError(trackInfo);
            }
        }
    }

}
