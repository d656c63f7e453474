package com.alibaba.intl.android.picture.event;

/**
 * Receives the outcome of an image request.
 */
public interface ImageRequestListener {

    void onImageRequestSuccess(ImageRequestSuccessEvent event);

    void onImageRequestFail(ImageRequestFailEvent event);
}
