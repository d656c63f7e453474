package com.alibaba.openatm.model;

/**
 * A chat user, known by ali id (the IM account) and login id.
 */
public interface ImUser {

    String getAliId();

    String getLoginId();

    String getDisplayName();

    ImUserProfile getUserProfile();
}
