package com.alibaba.newcontact.sdk.pojo;

import java.util.List;

/**
 * A page of contact profiles as the contact service answers it.
 */
public class NContactPojo {

    public List<NContactItemPojo> accountInfoList;

    public List<NContactItemPojo> getList() {
        return accountInfoList;
    }
}
