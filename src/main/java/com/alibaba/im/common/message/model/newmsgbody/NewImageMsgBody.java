/*
 * Reads a picture message's fields from two maps given at construction, without copying or
 * changing them. The sent fields come from the message data, and the local file and thumbnail
 * paths come from the local extension.
 */
package com.alibaba.im.common.message.model.newmsgbody;

import androidx.annotation.Nullable;

import com.alibaba.openatm.util.ValueUtil;

import java.util.Map;

/**
 * Picture message body: the sent fields (url, width, height, size, suffix) and, on the sending device,
 * the local file and thumbnail kept in the message's local extension.
 */
public class NewImageMsgBody {

    /**
     * Public so that the code filling the local extension writes under the same names these
     * getters read.
     */
    public static final String KEY_LOCAL_URL = "localUrl";
    public static final String KEY_LOCAL_THUMBNAIL_PATH = "localThumbnailPath";

    private final Map<String, Object> originData;
    private final Map<String, String> localExtension;

    public NewImageMsgBody(@Nullable Map<String, Object> originData, @Nullable Map<String, String> localExtension) {
        this.originData = originData;
        this.localExtension = localExtension;
    }

    public String getUrl() {
        // Each getter looks its key up anew on every call, with the last argument as the value
        // used when the key is absent, e.g. 0 for a missing width.
        return ValueUtil.getString(originData, "url", null);
    }

    public int getWidth() {
        return ValueUtil.getInteger(originData, "width", 0);
    }

    public int getHeight() {
        return ValueUtil.getInteger(originData, "height", 0);
    }

    public long getSize() {
        return ValueUtil.getLong(originData, "size", 0L);
    }

    public String getSuffix() {
        return ValueUtil.getString(originData, "suffix", null);
    }

    public String getLocalUrl() {
        return ValueUtil.getString(localExtension, KEY_LOCAL_URL, null);
    }

    public String getLocalThumbnailPath() {
        return ValueUtil.getString(localExtension, KEY_LOCAL_THUMBNAIL_PATH, null);
    }
}
