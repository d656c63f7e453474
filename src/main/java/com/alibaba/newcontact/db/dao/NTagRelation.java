package com.alibaba.newcontact.db.dao;

/**
 * A tag put on a contact (row id, contact's ali id, tag id).
 */
public class NTagRelation {

    private String id;
    private String aliId;
    private String tagId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAliId() {
        return aliId;
    }

    public void setAliId(String aliId) {
        this.aliId = aliId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
}
