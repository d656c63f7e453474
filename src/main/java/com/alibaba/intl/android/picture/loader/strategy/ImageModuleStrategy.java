package com.alibaba.intl.android.picture.loader.strategy;

/**
 * The image library's strategy for a named image module (for example chat messages); null when the
 * module has none.
 */
public interface ImageModuleStrategy<T> {
    T get(String module);
}
