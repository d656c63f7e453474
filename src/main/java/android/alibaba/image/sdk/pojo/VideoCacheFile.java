package android.alibaba.image.sdk.pojo;

import java.io.Serializable;

/**
 * One video handed to the video preview page: its cover, where the video is (a cached file or its
 * url), its size in bytes, pixel dimensions and the chat message that carries it.
 */
public class VideoCacheFile implements Serializable {

    private String coverImageUrl;
    private String videoPath;
    private long fileSize;
    private int width;
    private int height;
    private String messageId;

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
