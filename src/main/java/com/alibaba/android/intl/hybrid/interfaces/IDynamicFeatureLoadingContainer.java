package com.alibaba.android.intl.hybrid.interfaces;

/** A web container that hands its activity results to a dynamic-feature loading callback. */
public interface IDynamicFeatureLoadingContainer {
    void setDynamicFeatureLoadingCallback(IDynamicFeatureLoadingCallback callback);
}
