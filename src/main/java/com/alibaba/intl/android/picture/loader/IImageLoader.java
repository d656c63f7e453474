package com.alibaba.intl.android.picture.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.alibaba.intl.android.picture.ImageRequestBuilder;
import com.alibaba.intl.android.picture.loader.impl.GlideRequestBuilder;
import com.alibaba.intl.android.picture.model.PhenixPreloadEvent;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;

import java.util.List;

/**
 * One image engine: loads urls, resources or parameter sets into views, bitmaps and drawables.
 */
public interface IImageLoader<T extends BasicImageLoaderParams> {

    String getName();

    void load(String url, ImageView imageView);

    void load(int resId, ImageView imageView);

    T load(T params, ImageView imageView);

    /** A request builder for url; engines without their own builder go through Glide. */
    default ImageRequestBuilder load(String url) {
        return new GlideRequestBuilder(url);
    }

    void cleanLoad(ImageView imageView);

    void onLowMemory(Context context);

    /** Blocks until the bitmap at its original size is loaded; null on failure. */
    Bitmap loadBitmapOrigin(String url, int timeoutOrState);

    /** Blocks until the bitmap is loaded; null on failure. */
    Bitmap loadBitmap(String url, int timeoutOrState);

    void loadBitmap(String url, FetchedListener listener);

    @Deprecated
    void loadBitmap(T params, FetchedListener listener);

    void loadBitmap(Context context, T params, FetchedListener listener);

    void loadDrawable(T params, DrawableFetchedListener listener);

    void preLoad(String biz, List<String> urls, PreloadListener listener);

    interface FetchedListener {
        void onSuccess(BasicImageLoaderParams params, Bitmap bitmap);

        void onFailed(BasicImageLoaderParams params, String reason, Throwable exception);
    }

    interface DrawableFetchedListener {
        void onSuccess(BasicImageLoaderParams params, Drawable drawable);

        void onFailed(BasicImageLoaderParams params, String reason, Throwable exception);
    }

    interface ImageLoaderProgressListener {
        void onProgressChanged(String url, float progress);
    }

    interface PreloadListener {
        void onProgress(PhenixPreloadEvent event);

        void onComplete(PhenixPreloadEvent event);
    }
}
