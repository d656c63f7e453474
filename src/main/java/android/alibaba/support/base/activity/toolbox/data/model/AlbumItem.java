package android.alibaba.support.base.activity.toolbox.data.model;

import android.net.Uri;

/**
 * One album (media-store bucket) of the picker's album list: its id and name, the newest item's
 * path and content uri as the cover, and how many items it holds. A new item with no bucket
 * stands for "all albums".
 */
public class AlbumItem {

    public Uri contentUri;
    public int mediaType;

    private String bucketId;
    private String bucketName;
    private long albumId;
    private String data;
    private int count;

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
