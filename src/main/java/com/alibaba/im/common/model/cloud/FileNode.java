package com.alibaba.im.common.model.cloud;

/**
 * A file of the cloud disk by its node id and its folder's node id.
 */
public class FileNode {

    private String id;
    private String parentId;

    public FileNode() {
    }

    public FileNode(String id, String parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
