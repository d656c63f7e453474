/*
 * buildTarget chooses a bitmap or drawable ImageView target from the resource type, and the two
 * custom targets deliver results to a listener. On success every target marks its TrackInfo loaded
 * and passes it to GlideImageLoader.getInstance().trackImageInfo. BitmapCustomTarget also reports
 * failures to its listener and to tracking.
 */
package com.alibaba.intl.android.picture.glide.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.loader.impl.GlideImageLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * The Glide targets of the image loader: into an image view (as bitmap or drawable), or to a listener.
 */
public class GlideTargetFactory {

    public static Target buildTarget(ImageView imageView, TrackInfo trackInfo, Class<?> resourceType) {
        // Only exactly Bitmap.class picks the bitmap target. Null, Drawable and any other type get
        // the drawable target.
        if (Bitmap.class.equals(resourceType)) {
            return new BitmapImageViewTarget(imageView, trackInfo);
        }
        return new DrawableImageViewTarget(imageView, trackInfo);
    }

    public static Target buildDrawableTarget(@Nullable BasicImageLoaderParams params, TrackInfo trackInfo,
        IImageLoader.DrawableFetchedListener listener) {
        return new DrawableCustomTarget(params, trackInfo, listener);
    }

    public static Target buildBitmapTarget(@Nullable BasicImageLoaderParams params, TrackInfo trackInfo,
        IImageLoader.FetchedListener listener) {
        return new BitmapCustomTarget(params, trackInfo, listener);
    }

    static class DrawableImageViewTarget extends GlideImageViewTarget<Drawable> {

        DrawableImageViewTarget(ImageView view, TrackInfo info) {
            super(view, info);
        }

        @Override
        public String getLogTag() {
            return "DrawableImageViewTarget";
        }

        @Override
        public String getErrorCode() {
            return "ERROR_LOAD_DRAWABLE_INTO_VIEW";
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // The base call runs first, so the drawable is in the view before a GIF is started.
            super.onResourceReady(resource, transition);
            // A GifDrawable is started here so it animates in the view; other drawables are shown
            // as they are.
            if (resource instanceof GifDrawable) {
                ((GifDrawable) resource).start();
            }
            // Success is recorded only after the view has its image, and is reported right after.
            trackInfo.onLoadSuccess();
            GlideImageLoader.getInstance().trackImageInfo(trackInfo);
        }

        @Override
        protected void setResource(@Nullable Drawable resource) {
            view.setImageDrawable(resource);
        }
    }

    static class BitmapImageViewTarget extends GlideImageViewTarget<Bitmap> {

        BitmapImageViewTarget(ImageView view, TrackInfo info) {
            super(view, info);
        }

        @Override
        public String getLogTag() {
            return "BitmapImageViewTarget";
        }

        @Override
        public String getErrorCode() {
            return "ERROR_LOAD_BITMAP_INTO_VIEW";
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // A Bitmap has no animation, so after the base call only tracking is left.
            super.onResourceReady(resource, transition);
            trackInfo.onLoadSuccess();
            GlideImageLoader.getInstance().trackImageInfo(trackInfo);
        }

        @Override
        protected void setResource(@Nullable Bitmap resource) {
            view.setImageBitmap(resource);
        }
    }

    static class BitmapCustomTarget extends GlideCustomTarget<Bitmap> {

        private final IImageLoader.FetchedListener mFetchedListener;

        BitmapCustomTarget(@Nullable BasicImageLoaderParams params, TrackInfo trackInfo,
            IImageLoader.FetchedListener fetchedListener) {
            super(params, trackInfo);
            mFetchedListener = fetchedListener;
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // The exception stored by GlideRequestListener is preferred. Otherwise a generic
            // exception carrying the error code is made, so onFailed never gets a null throwable
            // from here.
            Throwable throwable = trackInfo.throwable;
            if (throwable == null) {
                throwable = new Exception("ERROR_LOAD_BITMAP_FAILED");
            }
            // The listener is told first; the failure is then recorded and sent to tracking.
            mFetchedListener.onFailed(mLoaderParams, entryPoint + " failed", throwable);
            trackInfo.onLoadFailed("ERROR_LOAD_BITMAP_FAILED");
            GlideImageLoader.getInstance().trackImageInfo(trackInfo);
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // Decode finish is marked before the listener runs, so the listener's own work falls
            // between decode finish and load success.
            trackInfo.onDecodeFinish();
            mFetchedListener.onSuccess(mLoaderParams, resource);
            trackInfo.onLoadSuccess();
            GlideImageLoader.getInstance().trackImageInfo(trackInfo);
        }
    }
}
