package com.alibaba.im.common.api.pojo;

/** One account's ids as the id lookup answers them. */
public class IdPojo {
    public String loginId;
    public String aliId;
    public String aliMemberId;
}
