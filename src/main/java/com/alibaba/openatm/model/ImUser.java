package com.alibaba.openatm.model;

/**
 * A chat user, known by ali id (the IM account) and login id.
 */
public interface ImUser {

    String getAliId();

    String getLoginId();

    String getDisplayName();

    ImUserProfile getUserProfile();

    /** His own name, before any remark the account gave him; with no remarks kept, the display name. */
    default String getOriginName() {
        return getDisplayName();
    }
}
