package com.alibaba.intl.android.picture;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.loader.ImageLoaderFactory;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.param.BlurParam;

import java.util.Map;

/**
 * The image library's entry point: loads urls, resources and parameter sets through the engine in use,
 * and writes the "res://" and "file://" urls it understands.
 */
public class ScrawlerManager {

    private static final String SCHEME_RES = "res://";
    private static final String SCHEME_FILE = "file://";

    /**
     * Nothing is kept in this class; the engine is fetched afresh with the type read at this
     * moment.
     */
    private static IImageLoader loader() {
        return ImageLoaderFactory.getInstance(ImageLoaderRuntime.getImageLoaderType());
    }

    public static String wrapRes(int resId) {
        return SCHEME_RES + resId;
    }

    public static String wrapFile(String path) {
        if (path == null || path.startsWith(SCHEME_FILE)) {
            return path;
        }
        return SCHEME_FILE + path;
    }

    public static void load(String url, ImageView imageView) {
        loader().load(url, imageView);
    }

    public static void load(int resId, ImageView imageView) {
        loader().load(resId, imageView);
    }

    /**
     * The engine is used as a raw IImageLoader, hence the unchecked call; the params returned are
     * whatever the engine returns.
     */
    @SuppressWarnings("unchecked")
    public static BasicImageLoaderParams load(BasicImageLoaderParams params, ImageView imageView) {
        return loader().load(params, imageView);
    }

    @SuppressWarnings("unchecked")
    public static void load(Context context, BasicImageLoaderParams params, IImageLoader.FetchedListener listener) {
        loader().loadBitmap(context, params, listener);
    }

    /**
     * This works like the Context overload of load, but with the application from
     * ImageLoaderRuntime, so the caller needs no Context of its own.
     */
    @SuppressWarnings("unchecked")
    public static void loadBitmap(BasicImageLoaderParams params, IImageLoader.FetchedListener listener) {
        loader().loadBitmap(ImageLoaderRuntime.getApplication(), params, listener);
    }

    public static void loadBitmap(String url, IImageLoader.FetchedListener listener) {
        loader().loadBitmap(url, listener);
    }

    /** The engines offer no cache probe here, so an image is never known to be cached ahead of a load. */
    public static boolean hasBitmapMemoryCached(String url, boolean checkSize) {
        return false;
    }

    /** See hasBitmapMemoryCached. */
    public static boolean hasBitmapDiskCached(String url) {
        return false;
    }

    public static void onLowMemory(Context context) {
        loader().onLowMemory(context);
    }

    public static RequestBuilder requestUrl(String url) {
        return new RequestBuilder(url);
    }

    public static RequestBuilder requestRes(int resId) {
        return new RequestBuilder(wrapRes(resId));
    }

    /**
     * One request with the library's default options, handed to a bitmap or drawable listener.
     */
    public static class RequestBuilder {

        /**
         * This is the only option that varies per request; each getter below returns the same
         * fixed value for every request.
         */
        private final String url;

        RequestBuilder(String url) {
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        public void into(IImageLoader.FetchedListener listener) {
            // The application context is used, so the load is not tied to any Activity the caller
            // may have.
            loader().loadBitmap(ImageLoaderRuntime.getApplication(), new BasicImageLoaderParams(this), listener);
        }

        @SuppressWarnings("unchecked")
        public void into(IImageLoader.DrawableFetchedListener listener) {
            // The drawable load takes no Context.
            loader().loadDrawable(new BasicImageLoaderParams(this), listener);
        }

        public String getUrl() {
            return url;
        }

        public View getTargetView() {
            // There is no target view; the result reaches only the listener passed to into.
            return null;
        }

        public boolean isPreviousDrawableAsHolder() {
            return false;
        }

        public int getBorderInsideColor() {
            return 0xa3b6d2e7;
        }

        public int getBorderThickness() {
            return 2;
        }

        public int getWidth() {
            return -1;
        }

        public int getHeight() {
            return -1;
        }

        public boolean isAnimatorEnabled() {
            return false;
        }

        public int getEmptyImage() {
            return 0;
        }

        public int getDefaultImage() {
            return 0;
        }

        public int getBrokenImage() {
            return 0;
        }

        public boolean isSkipCache() {
            return false;
        }

        public Map<String, Object> getExtData() {
            return null;
        }

        public boolean isCacheOnly() {
            return false;
        }

        public boolean isNetOnly() {
            return false;
        }

        public IImageLoader.ImageLoaderProgressListener getProgressListener() {
            return null;
        }

        public boolean isCircle() {
            return false;
        }

        public boolean isRoundCorner() {
            return false;
        }

        public int getRoundCornerRadius() {
            return 0;
        }

        public BlurParam getBlurParam() {
            return null;
        }

        public boolean isEnableCDNSize() {
            // CDN size and CDN clip are the only boolean options this builder turns on; WebP
            // transform, caching switches and shape options all stay off.
            return true;
        }

        public boolean isEnableCDNClip() {
            return true;
        }

        public boolean isReleasableDrawable() {
            return false;
        }

        public boolean isEnableWebpTransform() {
            return false;
        }

        public boolean isUseDefaultTag() {
            return false;
        }

        public String getPageUrl() {
            return null;
        }

        public String getBizModule() {
            return null;
        }

        public String getModule() {
            return null;
        }

        public String getImageSource() {
            return null;
        }

        public boolean isUseMaxRequiredDimension() {
            return false;
        }

        public String getQuality() {
            return null;
        }

        public boolean isAsGif() {
            return false;
        }

        public boolean isUseAvifAbility() {
            return false;
        }
    }
}
