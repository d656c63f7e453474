package com.alibaba.im.common.model.cloud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of the cloud disk by its node id and its folder's node id; 0 stands for no id (the text
 * setters take the ids as they come in links and card parameters, and anything that is not a
 * number is no id).
 */
public class FileNode implements Parcelable {

    public long id;
    public long parentId;

    public FileNode() {
    }

    public FileNode(long id, long parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public long getId() {
        return id;
    }

    public void setId(String id) {
        this.id = parse(id);
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parse(parentId);
    }

    private static long parse(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public String toString() {
        return "FileNode{id=" + id + ", parentId=" + parentId + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(parentId);
    }

    public static final Creator<FileNode> CREATOR = new Creator<FileNode>() {
        @Override
        public FileNode createFromParcel(Parcel in) {
            return new FileNode(in.readLong(), in.readLong());
        }

        @Override
        public FileNode[] newArray(int size) {
            return new FileNode[size];
        }
    };
}
