package com.alibaba.im.common.model.cloud;

/**
 * A cloud-disk file made ready for a chat: the card link the message carries (its "type"
 * parameter is the card type), the file's download and thumbnail addresses, name, size, kind,
 * pixel size and length, and its node in the disk.
 */
public class CloudFileCard {
    public String fileCardUrl;
    public String redirectFileUrl;
    public String thumbnailUrl;
    public String name;
    public long size;
    /** "image", "video" or "file". */
    public String fileType;
    public String mimeType;
    public int width;
    public int height;
    public int duration;
    public long nodeId;
    public long parentNodeId;
    public String md5;
    /** The file's node and folder node in the chat's disk, as a relation answers them. */
    public long id;
    public long parentId;
    /** The message made for the file, when the service made one to forward. */
    public transient com.alibaba.openatm.model.ImMessage message;
}
