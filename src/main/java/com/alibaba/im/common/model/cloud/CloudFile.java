package com.alibaba.im.common.model.cloud;

import java.io.Serializable;

/**
 * One file of the personal cloud disk as listed: its name, size in bytes, last change time in
 * milliseconds, thumbnail, and whether it is ticked in the picker.
 */
public class CloudFile implements Serializable {
    public String nodeName;
    public long nodeSize;
    public long gmtModifiedLong;
    public String thumbnailUrl;
    /** The file's node id in the disk and its folder's. */
    public String id;
    public String parentId;
    /** The kind of file ("image", "video", "file" ...). */
    public String materialType;
    public boolean isCheck;
}
