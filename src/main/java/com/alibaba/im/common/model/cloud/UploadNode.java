package com.alibaba.im.common.model.cloud;

/**
 * A file to put into a cloud disk: its MD5 and name, size in bytes, kind (extension) and the
 * storage bucket it is in.
 */
public class UploadNode {
    public String md5;
    public String nodeName;
    public long nodeSize;
    public String materialType;
    public String bucket;

    @Override
    public String toString() {
        return "UploadNode{md5=" + md5 + ", nodeName=" + nodeName + ", nodeSize=" + nodeSize + ", materialType="
                + materialType + ", bucket=" + bucket + "}";
    }
}
