package com.alibaba.intl.android.picture.loader;

import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.intl.android.picture.loader.impl.GlideImageLoader;
import com.alibaba.intl.android.picture.loader.impl.PhenixImageLoader;

/**
 * The loader for an engine type; Glide when no type is given.
 */
public class ImageLoaderFactory {

    /** The loader of the engine in use, the one ScrawlerManager loads through. */
    public static IImageLoader getInstance() {
        return getInstance(ImageLoaderRuntime.getImageLoaderType());
    }

    public static IImageLoader getInstance(ImageLoaderType type) {
        if (type == ImageLoaderType.Phenix) {
            return PhenixImageLoader.getInstance();
        }
        return GlideImageLoader.getInstance();
    }
}
