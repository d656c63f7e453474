package android.alibaba.image.sdk.pojo;

import android.net.Uri;

import java.util.Locale;

/**
 * One image or video of the device's media store as the multi image picker lists it: its file
 * path, content uri (when storage goes through the media APIs), name, type, size, modification
 * time (seconds) and, for videos, duration. Two items are equal when their target paths are.
 */
public class ImageVideoItem {

    public long lastTime;
    public boolean isVideo;

    private final String path;
    private Uri contentUri;
    private String fileName;
    private String fileExtension;
    private long dataSize;
    private long duration;

    public ImageVideoItem(String path) {
        this.path = path;
    }

    /**
     * The content uri when there is one, else the file path: the key the picker selects by.
     */
    public String getItemTargetPath() {
        return contentUri != null ? contentUri.toString() : path;
    }

    public String getPath() {
        return path;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public long getDataSize() {
        return dataSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The duration (milliseconds) as m:ss, or h:mm:ss from an hour on.
     */
    public String getDurationFormat() {
        long seconds = Math.max(0, duration) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageVideoItem)) {
            return false;
        }
        String target = getItemTargetPath();
        return target != null && target.equals(((ImageVideoItem) o).getItemTargetPath());
    }

    @Override
    public int hashCode() {
        String target = getItemTargetPath();
        return target == null ? 0 : target.hashCode();
    }

    @Override
    public String toString() {
        return "ImageVideoItem{path=" + path + ", contentUri=" + contentUri + ", size=" + dataSize
                + ", video=" + isVideo + ", lastTime=" + lastTime + "}";
    }
}
