/*
 * Holds a contact's avatar, company name, contact source and first and last name. All five are set
 * once by the constructor and only read afterwards; any may be null, as in the empty profile
 * WxImContact hands out for a user known by ids only.
 */
package com.alibaba.openatm.openim.model;

import com.alibaba.openatm.model.ImUserProfile;

/**
 * Profile of an IM contact: avatar, company, names and where the contact came from.
 */
public class WxImContactProfile implements ImUserProfile {

    private String avatar;
    private String companyName;
    private String contactSource;
    private String firstName;
    private String lastName;

    public WxImContactProfile(String avatar, String companyName, String contactSource, String firstName, String lastName) {
        this.avatar = avatar;
        this.companyName = companyName;
        this.contactSource = contactSource;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public String getContactSource() {
        return contactSource;
    }

    /**
     * Not part of ImUserProfile: WxImContact.getDisplayName reads both names to build "first
     * last", or uses whichever one is non-empty.
     */
    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
