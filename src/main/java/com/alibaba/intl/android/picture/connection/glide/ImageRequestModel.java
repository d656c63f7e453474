/*
 * Glide's http loading gets both the url and the extra request headers from this GlideUrl
 * subclass. Headers are gathered through addRequestHeader and exposed through getHeaders. The page
 * and module values are set by chained setters that return this object.
 */
package com.alibaba.intl.android.picture.connection.glide;

import com.alibaba.intl.android.picture.track.TrackInfo;
import com.bumptech.glide.load.model.GlideUrl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An http(s) image url for Glide with its request headers and the page and module asking for it.
 */
public class ImageRequestModel extends GlideUrl {

    private final Map<String, String> mHeaders = new HashMap<>();
    private final TrackInfo mTrackInfo;
    private String mPageName;
    private String mBizModule;
    private String mModule;

    public ImageRequestModel(String url, TrackInfo trackInfo) {
        super(url);
        mTrackInfo = trackInfo;
    }

    public void addRequestHeader(String name, String value) {
        // A null name or value is dropped silently, and a repeated name replaces the earlier
        // value.
        if (name != null && value != null) {
            mHeaders.put(name, value);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Callers get a read-only view. Headers added later still show through it, because
        // unmodifiableMap wraps the map without copying it.
        return Collections.unmodifiableMap(mHeaders);
    }

    /**
     * Each setter returns this, so calls can be chained after the constructor.
     */
    public ImageRequestModel pageName(String pageName) {
        mPageName = pageName;
        return this;
    }

    public ImageRequestModel bizModule(String bizModule) {
        mBizModule = bizModule;
        return this;
    }

    public ImageRequestModel module(String module) {
        mModule = module;
        return this;
    }
}
