package com.alibaba.openatm.openim.model;

/**
 * The element of a video message: the video (its content: url, or local path before upload), the
 * cover picture, length in ms, size in pixels and bytes.
 */
public class AtmVideoMessageElement extends AtmMessageElement {

    private String previewUrl;
    private long duration;
    private int width;
    private int height;
    private long size;

    public AtmVideoMessageElement() {
        setType(MessageType._TYPE_VIDEO);
    }

    public String getVideoPath() { return content(); }

    public String getPreviewUrl() { return previewUrl; }

    public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }

    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }

    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }
}
