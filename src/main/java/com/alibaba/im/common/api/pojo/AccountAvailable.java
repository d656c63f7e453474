package com.alibaba.im.common.api.pojo;

/**
 * Whether a chat partner's account can still be written to, and the notice to show when not.
 */
public class AccountAvailable {
    public boolean available;
    public String alert;
}
