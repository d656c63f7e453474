/*
 * Bridges VirtualView image requests to the image loader configured in ConfigCenter, as a lazily
 * created single instance. Each request forwards the url and size with viewBase.U() as the target
 * and relays success or failure to the VirtualView listener.
 */
package com.alibaba.intl.android.freeblock.engine.vv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alibaba.intl.android.freeblock.config.ConfigCenter;
import com.alibaba.intl.android.freeblock.imageloader.IFbImageLoader;
import com.alibaba.intl.android.freeblock.imageloader.ImageLoaderCallback;
import com.tmall.wireless.vaf.virtualview.core.ViewBase;
import com.tmall.wireless.vaf.virtualview.imageloader.VvImageLoader;

public class VvImageLoaderAdapter implements VvImageLoader.IImageLoaderAdapter {

    private static VvImageLoaderAdapter sInstance;

    private Context mContext;

    private VvImageLoaderAdapter(Context context) {
        // Keeps only the application context, so the shared instance holds no Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * The context matters only on the first call, and later calls return the existing instance.
     */
    public static VvImageLoaderAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VvImageLoaderAdapter(context);
        }

        return sInstance;
    }

    @Override
    public void loadImage(String url, ViewBase viewBase, int uiWidth, int uiHeight, final VvImageLoader.Listener listener) {
        // An empty url or a missing loader returns without calling the listener.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        IFbImageLoader imageLoader = ConfigCenter.getInstance().getImageLoader();
        if (imageLoader == null) {
            return;
        }

        // A null viewBase passes a null target to the loader.
        imageLoader.loadImage(url, viewBase == null ? null : viewBase.U(), uiWidth, uiHeight, new ImageLoaderCallback() {
            @Override
            public void onLoadSuccess(Drawable drawable) {
                if (listener != null) {
                    listener.onImageLoadSuccess(drawable);
                }
            }

            @Override
            public void onLoadFailed(String url, Throwable throwable) {
                if (listener != null) {
                    listener.onImageLoadFailed();
                }
            }
        });
    }
}
