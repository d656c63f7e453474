/*
 * Reads a video message's fields from two maps given at construction, without copying or changing
 * them. The sent fields, including the cover picture address under "pic", come from the message
 * data, and the local video and cover paths come from the local extension.
 */
package com.alibaba.im.common.message.model.newmsgbody;

import androidx.annotation.Nullable;

import com.alibaba.openatm.util.ValueUtil;

import java.util.Map;

/**
 * Video message body: the sent fields (url, cover "pic", duration, width, height, size) and, on the
 * sending device, the local video and cover kept in the message's local extension.
 */
public class NewVideoMsgBody {

    /**
     * These local-extension keys are snake case, unlike the picture body's, so code writing them
     * must use these constants and not the other body's.
     */
    public static final String KEY_LOCAL_VIDEO_PATH = "video_local_path";
    public static final String KEY_LOCAL_PIC_PATH = "cover_local_path";

    private final Map<String, Object> originData;
    private final Map<String, String> localExtension;

    public NewVideoMsgBody(@Nullable Map<String, Object> originData, @Nullable Map<String, String> localExtension) {
        this.originData = originData;
        this.localExtension = localExtension;
    }

    public String getUrl() {
        return ValueUtil.getString(originData, "url", null);
    }

    public String getPic() {
        return ValueUtil.getString(originData, "pic", null);
    }

    public int getDuration() {
        // Read as an int; its unit is whatever the sender wrote under "duration".
        return ValueUtil.getInteger(originData, "duration", 0);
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

    public String getLocalVideoPath() {
        return ValueUtil.getString(localExtension, KEY_LOCAL_VIDEO_PATH, null);
    }

    public String getLocalPicPath() {
        return ValueUtil.getString(localExtension, KEY_LOCAL_PIC_PATH, null);
    }
}
