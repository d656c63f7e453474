package com.alibaba.newcontact.sdk.pojo;

/**
 * One contact's profile as the contact service answers it: his ali id (the id it is keyed by),
 * login id, virtual account id, name, company and avatar.
 */
public class NContactItemPojo {

    public String aliId;
    public String loginId;
    public String vaccountId;
    public String firstName;
    public String lastName;
    public String companyName;
    public String avatarUrl;

    public String getId() {
        return aliId;
    }
}
