package com.alibaba.openatm.openim.model;

import android.text.TextUtils;

import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.model.ImUserProfile;

/**
 * An IM user on the PaaS: ali id, login id (may be learnt later) and profile, if known.
 */
public class WxImContact implements ImUser {

    private final String aliId;
    private String loginId;
    private final WxImContactProfile profile;

    public WxImContact(String aliId, String loginId, WxImContactProfile profile) {
        this.aliId = aliId;
        this.loginId = loginId;
        this.profile = profile;
    }

    @Override
    public String getAliId() {
        return aliId;
    }

    @Override
    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /** "first last" from the profile, else one of them, else the login id, else the ali id. */
    @Override
    public String getDisplayName() {
        String first = profile != null ? profile.getFirstName() : null;
        String last = profile != null ? profile.getLastName() : null;
        if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(last)) {
            return first + " " + last;
        }
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        if (!TextUtils.isEmpty(last)) {
            return last;
        }
        return !TextUtils.isEmpty(loginId) ? loginId : aliId;
    }

    @Override
    public ImUserProfile getUserProfile() {
        // a user known by ids only has an empty profile
        return profile != null ? profile : new WxImContactProfile(null, null, null, null, null);
    }
}
