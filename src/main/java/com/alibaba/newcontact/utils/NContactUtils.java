package com.alibaba.newcontact.utils;

import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.newcontact.sdk.pojo.NContactItemPojo;

/**
 * Copies the contact service's answers onto the stored contact rows.
 */
public class NContactUtils {

    /** Fills the row from the profile and stamps it with updateTime (ms); the row stays enabled. */
    public static void fillValuesByRemotePojo(NContactItemPojo pojo, NContact contact, long updateTime) {
        contact.setAliId(pojo.aliId);
        contact.setLoginId(pojo.loginId);
        contact.setFirstName(pojo.firstName);
        contact.setLastName(pojo.lastName);
        contact.setCompanyName(pojo.companyName);
        contact.setAvatarUrl(pojo.avatarUrl);
        contact.setEnable(true);
        contact.setUpdateTime(updateTime);
    }
}
