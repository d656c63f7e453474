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
    /** Creation time in milliseconds; the list pages by it (files created before the last one shown). */
    public long gmtCreateLong;
    public String thumbnailUrl;
    /** Where the file is shown online (a web page) and downloaded from. */
    public String previewUrl;
    public String downloadUrl;
    public String md5;
    /** Creation time as the service writes it for people (e.g. "2024-05-01 12:30"). */
    public String gmtCreate;
    /** The file's node id in the disk and its folder's. */
    public long id;
    public long parentId;
    /** The kind of file ("image", "video", "file" ...). */
    public String materialType;
    public boolean isCheck;

    /** Who sent the file into the chat. */
    public String senderNickName;

    public boolean isImage() {
        return com.alibaba.im.common.utils.AtmFileUtils.isImageType(materialType);
    }

    public boolean isVideo() {
        return com.alibaba.im.common.utils.AtmFileUtils.isVideoType(materialType);
    }

    /** Any file that is neither a picture nor a video. */
    public boolean isFile() {
        return !isImage() && !isVideo();
    }
}
