package com.alibaba.hermes.im.sdk.pojo.accioinquiry;

/** Answer of the auto-follow query: {"data":{"autoFollow","show","hasTask"}}. */
public class AccioInquiryQueryData {
    public Data data;

    public static class Data {
        public Boolean autoFollow;
        public Boolean show;
        public Boolean hasTask;
    }
}
