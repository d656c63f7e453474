package com.alibaba.openatm.openim.model;

/**
 * The element of an image message: the image (url, or local path before upload), its preview,
 * size in pixels and bytes, and mime type. Its content is the image url.
 */
public class AtmImageMessageElement extends AtmMessageElement {

    private String imageUrl;
    private String imagePreviewUrl;
    private int width;
    private int height;
    private long fileSize;
    private String mimeType;

    public AtmImageMessageElement() {
        setType(MessageType._TYPE_IMAGE);
    }

    @Override
    public String content() {
        return imageUrl;
    }

    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getImagePreviewUrl() { return imagePreviewUrl; }

    public void setImagePreviewUrl(String imagePreviewUrl) { this.imagePreviewUrl = imagePreviewUrl; }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }

    public long getFileSize() { return fileSize; }

    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
