package com.alibaba.intl.android.picture;

import android.content.Context;
import android.widget.ImageView;

import com.alibaba.intl.android.picture.event.ImageRequestListener;

import java.util.List;

/**
 * A request for one url, built up and then fetched or loaded into a view by an engine.
 */
public abstract class ImageRequestBuilder {

    private final String mUrl;
    protected Context mContext;
    protected int mPlaceholderResId;
    protected int mErrorResId;
    protected boolean isAsGif;
    protected List<ImageRequestListener> requestListeners;

    public ImageRequestBuilder(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public abstract ImageRequestTicket fetch();

    public abstract ImageRequestTicket into(ImageView targetView);
}
