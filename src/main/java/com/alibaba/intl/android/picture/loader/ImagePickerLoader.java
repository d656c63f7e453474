/*
 * Loads picker images straight into a LoadableImageView through Glide. It skips the load when the
 * view is null or its activity is destroyed or finishing. Each entry point builds a request,
 * applies the shared animation, crop and placeholder options taken from the view, and calls into
 * the view. Drawable loads are capped at the view's maximum required size and report failures to
 * the view. The listener variant loads a bitmap and hands results to the caller's listener.
 */
package com.alibaba.intl.android.picture.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.intl.android.picture.loader.impl.GlideImageLoader;
import com.alibaba.intl.android.picture.utils.LogUtil;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImagePickerLoader {

    private static final boolean DEBUG = false;
    /**
     * Options are applied only when asked for. A placeholder or error id of 0 on the view means
     * none is set.
     */
    private static void configRequestBuilder(RequestBuilder requestBuilder,
                                             final LoadableImageView imageView,
                                             boolean dontAnimate, boolean isCenterCrop) {
        if(dontAnimate) {
            requestBuilder.dontAnimate();
        }
        if(isCenterCrop) {
            requestBuilder.centerCrop();
        }
        if(imageView.getDefaultPlaceHolder() != 0) {
            requestBuilder.placeholder(imageView.getDefaultPlaceHolder());
        }
        if(imageView.getErrorPlaceHolder() != 0) {
            requestBuilder.error(imageView.getErrorPlaceHolder());
        }
    }

    public static void loadImagePickerUrl(String url,
                                          final LoadableImageView imageView,
                                          boolean dontAnimate, boolean isCenterCrop) {
        if(imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        // Checked before Glide.with, which throws when given a destroyed activity.
        if (GlideImageLoader.isActivityDestroyed(context, imageView)) {
            return;
        }
        RequestBuilder requestBuilder = Glide.with(context)
                .asDrawable()
                .load(url);

        // With a raw RequestBuilder, override returns the erased option type, so the cast is
        // needed to reach listener and into.
        configRequestBuilder(requestBuilder, imageView, dontAnimate, isCenterCrop);
        ((RequestBuilder) requestBuilder.override(imageView.getMaxRequiredWidth(),
                imageView.getMaxRequiredHeight()))
                .listener(new RequestListener<Drawable>(){

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                        imageView.handleImageLoaderError(url, e);
                        // Returning false lets Glide go on to its target, so the error placeholder
                        // is still shown after the view is told of the failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                        // Returning false leaves display of the drawable to Glide's target.
                        return false;
                    }
                });
        try {
            // Runtime errors from starting the request are logged and dropped, and the view keeps
            // whatever it showed.
            requestBuilder.into(imageView);
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
        }
    }

    public static void loadImagePickerUrl(String url, final LoadableImageView imageView,
                                          boolean dontAnimate, boolean isCenterCrop,
                                          final IImageLoader.FetchedListener listener) {
        if(imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        if (GlideImageLoader.isActivityDestroyed(context, imageView)) {
            return;
        }
        // This variant sets no override, so the bitmap is not capped at the view's maximum
        // required size.
        RequestBuilder<Bitmap> requestBuilder = Glide.with(context)
                .asBitmap()
                .load(url);
        configRequestBuilder(requestBuilder, imageView, dontAnimate, isCenterCrop);
        requestBuilder
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Bitmap> target, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onFailed(imageView.getParams(), "loadImagePickerUrl asBitmap Error", e);
                        }
                        imageView.handleImageLoaderError(url, e);
                        // Returning true tells Glide the failure is handled, so its target does
                        // not show the error placeholder; the view's own error handling runs
                        // instead.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Bitmap resource, @NonNull Object model, Target<Bitmap> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onSuccess(imageView.getParams(), resource);
                        }
                        // Returning true keeps Glide from setting the bitmap on the view, so
                        // showing it is left to the listener; without a listener nothing is
                        // displayed.
                        return true;
                    }
                });
        try {
            requestBuilder.into(imageView);
        } catch (RuntimeException e) {
            LogUtil.ignoreException(e);
        }
    }

    public static void loadImagePickerResource(@DrawableRes int resource, LoadableImageView imageView,
                                        boolean dontAnimate, boolean isCenterCrop) {
        if(imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        if (GlideImageLoader.isActivityDestroyed(context, imageView)) {
            return;
        }
        // The resource id is loaded as a drawable with the same options and size cap as the URL
        // variant, but without a listener.
        RequestBuilder requestBuilder = Glide.with(context)
                .asDrawable()
                .load(resource);
        configRequestBuilder(requestBuilder, imageView, dontAnimate, isCenterCrop);

        ((RequestBuilder) requestBuilder
                .override(imageView.getMaxRequiredWidth(),
                        imageView.getMaxRequiredHeight()))
                .into(imageView);

    }
}
