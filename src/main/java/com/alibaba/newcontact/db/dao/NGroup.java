package com.alibaba.newcontact.db.dao;

/**
 * A contact group of the account, keyed by its group id.
 */
public class NGroup {

    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
