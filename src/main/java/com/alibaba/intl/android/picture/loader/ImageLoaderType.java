package com.alibaba.intl.android.picture.loader;

/**
 * The engines behind the image loader.
 */
public enum ImageLoaderType {
    Glide,
    Phenix
}
