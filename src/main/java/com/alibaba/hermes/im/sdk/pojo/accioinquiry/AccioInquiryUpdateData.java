package com.alibaba.hermes.im.sdk.pojo.accioinquiry;

/** Answer of the auto-follow update: {"data": true} when the switch was set. */
public class AccioInquiryUpdateData {
    public Boolean data;
}
