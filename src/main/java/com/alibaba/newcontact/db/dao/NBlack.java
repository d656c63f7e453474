package com.alibaba.newcontact.db.dao;

/**
 * Block entry of a contact: isBlack is "true" while the self account blocks him.
 */
public class NBlack {

    private String aliId;
    private String isBlack;
    private String extra;

    public String getAliId() {
        return aliId;
    }

    public void setAliId(String aliId) {
        this.aliId = aliId;
    }

    public String getIsBlack() {
        return isBlack;
    }

    public void setIsBlack(String isBlack) {
        this.isBlack = isBlack;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
