/*
 * Holds one N_RELATION row as NRelationDao writes and reads it; isFriend derives a friendship flag
 * from the raw status string.
 */
package com.alibaba.newcontact.db.dao;

/**
 * The self account's relation to a contact: friend status ("1" = friend), remark name, extra data.
 */
public class NRelation {

    private String aliId;
    private String friendStatus;
    private String remarkName;
    private String extra1;

    public String getAliId() {
        return aliId;
    }

    public void setAliId(String aliId) {
        this.aliId = aliId;
    }

    public String getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(String friendStatus) {
        this.friendStatus = friendStatus;
    }

    public boolean isFriend() {
        // Exact string match: "1" gives true, while null, "0", " 1" or any other text gives false,
        // since equals is called on the literal, never on the field.
        return "1".equals(friendStatus);
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }
}
