package com.alibaba.intl.android.picture.event;

/**
 * A failed image request, as each engine reports it.
 */
public abstract class ImageRequestFailEvent {

    public abstract String getUrl();

    public abstract String getHttpMessage();

    public abstract int getHttpCode();

    public abstract int getResultCode();
}
