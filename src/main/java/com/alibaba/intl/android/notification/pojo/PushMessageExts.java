package com.alibaba.intl.android.notification.pojo;

import android.alibaba.support.base.service.pojo.ImageInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The "exts" part of a push body: where a tap leads (SC: schema address), the message type (MT),
 * ids for tracking and how the notification looks (images, style).
 */
public class PushMessageExts implements Serializable {

    public String SC;
    public String MT;
    public String uuid;
    public String tag;
    public String wangxinMsgId;
    public PushAgooExitInfo AGOO_EXTINFO;
    private ArrayList<ImageInfo> imageInfo = new ArrayList<>();
    private String style;

    public List<ImageInfo> getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ArrayList<ImageInfo> imageInfo) {
        this.imageInfo = imageInfo;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
