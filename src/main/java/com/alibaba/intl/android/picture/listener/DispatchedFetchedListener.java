/*
 * Wraps a FetchedListener so that a load result is first shown on a LoadableImageView and then
 * passed on to the wrapped listener. The view is held weakly. Once it is gone, the wrapped
 * listener is dropped and no further results are forwarded. A missing bitmap or a failure shows
 * the broken image if set, else the empty image, where a resource id of 0 means unset.
 */
package com.alibaba.intl.android.picture.listener;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import java.lang.ref.WeakReference;

public class DispatchedFetchedListener implements IImageLoader.FetchedListener {
    private WeakReference<LoadableImageView> mImageViewRef;
    private IImageLoader.FetchedListener mFetchedListener;

    public DispatchedFetchedListener(LoadableImageView imageView,
                                     IImageLoader.FetchedListener fetchedListener) {
        this.mImageViewRef = new WeakReference<>(imageView);
        this.mFetchedListener = fetchedListener;
    }

    @Override
    public void onSuccess(BasicImageLoaderParams params, Bitmap bitmap) {
        // If the view has been collected, the delegate is released and this result, and every
        // later one, is not forwarded.
        if (mImageViewRef == null || mImageViewRef.get() == null) {
            if (mImageViewRef != null) {
                mFetchedListener = null;
            }
            return;
        }

        LoadableImageView loadableImageView = mImageViewRef.get();
        // The bitmap is shown only if the view still wants this URL. A view reused for another URL
        // keeps its image, but the result is still forwarded below.
        if (bitmap != null && TextUtils.equals(loadableImageView.getUrl(), params.getUrl())) {
            loadableImageView.setImageBitmap(bitmap);
        } else if (bitmap == null) {
            // The broken image takes precedence over the empty image; if both are 0, the view is
            // left as it is.
            if (params.getBrokenImage() != 0) {
                loadableImageView.setImageResource(params.getBrokenImage());
            } else if (params.getEmptyImage() != 0) {
                loadableImageView.setImageResource(params.getEmptyImage());
            }
        }

        if (mFetchedListener != null) {
            mFetchedListener.onSuccess(params, bitmap);
        }
    }

    @Override
    public void onFailed(BasicImageLoaderParams loaderParams, String message, Throwable e) {
        if (mImageViewRef == null || mImageViewRef.get() == null) {
            if (mImageViewRef != null) {
                mFetchedListener = null;
            }
            return;
        }

        LoadableImageView loadableImageView = mImageViewRef.get();
        // A failure uses the same placeholder order as a null bitmap on success, then forwards
        // message and cause unchanged.
        if (loaderParams.getBrokenImage() != 0) {
            loadableImageView.setImageResource(loaderParams.getBrokenImage());
        } else if (loaderParams.getEmptyImage() != 0) {
            loadableImageView.setImageResource(loaderParams.getEmptyImage());
        }

        if (mFetchedListener != null) {
            mFetchedListener.onFailed(loaderParams, message, e);
        }
    }
}
