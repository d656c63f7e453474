/*
 * Supplies DinamicX image widgets with ImageViews and images, using the image loader held by
 * ConfigCenter for both. setImage works out a request size from the view, may first show the
 * resource in option.g, and then hands the url to the loader. On success the drawable goes either
 * to option.j as a DXImageWidgetNode.d event or straight into the view.
 */
package com.alibaba.intl.android.freeblock.engine.dinamic.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.freeblock.config.ConfigCenter;
import com.alibaba.intl.android.freeblock.imageloader.ImageLoaderCallback;
import com.taobao.android.dinamicx.widget.DXImageWidgetNode;
import com.taobao.android.dinamicx.widget.IDXWebImageInterface;

public class DxImageViewImpl implements IDXWebImageInterface {
    @Override
    public ImageView buildView(Context context) {
        return ConfigCenter.getInstance().getImageLoader().buildView(context);
    }

    @Override
    public void setImage(final ImageView view, String imageUrl, final DXImageWidgetNode.c option) {
        // Missing url, option or view returns at once, so nothing is shown and no load starts.
        if (TextUtils.isEmpty(imageUrl) || option == null || view == null) {
            return;
        }

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        // Measured size is zero before the first layout pass, and then the layout params are used
        // instead. These may be MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather than pixels.
        // Example: an unmeasured view with params 300x200 requests 300x200, while a view measured
        // at 0x50 keeps 0x50 because both sides must be zero.
        if (layoutParams != null && width == 0 && height == 0) {
            width = layoutParams.width;
            height = layoutParams.height;
        }

        // Saved so the FIT_XY forced for the default drawable can be undone when the loaded image
        // replaces it.
        final ImageView.ScaleType originalScaleType = view.getScaleType();

        if (option.g > 0) {
            // Only the ic_dx_default resource is stretched with FIT_XY, and any other resource
            // keeps the view's current scale type.
            if (option.g == R.drawable.ic_dx_default) {
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            view.setImageResource(option.g);
        }

        ConfigCenter.getInstance().getImageLoader().loadImage(imageUrl, view, width, height, new ImageLoaderCallback() {
            @Override
            public void onLoadSuccess(Drawable drawable) {
                // When option.j is set, the drawable is handed over in an event and this callback
                // does not touch the view itself.
                if (option.j != null) {
                    DXImageWidgetNode.d event = new DXImageWidgetNode.d();
                    event.a = drawable;
                    option.j.onHappen(event);
                } else {
                    // The scale type is restored only on this branch, after the default drawable
                    // was shown.
                    if (option.g == R.drawable.ic_dx_default) {
                        view.setScaleType(originalScaleType);
                    }
                    view.setImageDrawable(drawable);
                }
            }

            // A failed load leaves whatever the view already shows, such as the option.g resource.
            @Override
            public void onLoadFailed(String url, Throwable throwable) {
            }
        });
    }
}
