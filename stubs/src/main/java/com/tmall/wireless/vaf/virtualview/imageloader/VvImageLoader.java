// Stand-in for Tmall VirtualView's image loader, plain: one loader per app that hands each image
// request to the adapter the app sets (none set: the request is dropped, as the SDK does). The names
// are the ones the project's code calls.
package com.tmall.wireless.vaf.virtualview.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tmall.wireless.vaf.virtualview.core.ViewBase;

public class VvImageLoader {

    private static volatile VvImageLoader sInstance;

    private IImageLoaderAdapter adapter;

    /** The app's loader. */
    public static VvImageLoader a(Context context) {
        if (sInstance == null) {
            synchronized (VvImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new VvImageLoader();
                }
            }
        }
        return sInstance;
    }

    /** Loads url for the node at the given size through the adapter. */
    public void b(String url, ViewBase view, int width, int height, Listener listener) {
        if (adapter != null) {
            adapter.loadImage(url, view, width, height, listener);
        }
    }

    /** Sets the adapter that loads the images. */
    public void c(IImageLoaderAdapter adapter) {
        this.adapter = adapter;
    }

    public interface IImageLoaderAdapter {
        void loadImage(String url, ViewBase view, int width, int height, Listener listener);
    }

    public interface Listener {
        void onImageLoadSuccess(Drawable drawable);

        void onImageLoadFailed();
    }
}
