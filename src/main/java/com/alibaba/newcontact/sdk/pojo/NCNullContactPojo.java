package com.alibaba.newcontact.sdk.pojo;

/**
 * The empty page that stands for a page whose request failed.
 */
public class NCNullContactPojo extends NContactPojo {
}
