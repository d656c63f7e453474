package com.alibaba.newcontact.db.dao;

/**
 * A contact tag of the account, keyed by its tag id.
 */
public class NTag {

    private String tagId;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
}
