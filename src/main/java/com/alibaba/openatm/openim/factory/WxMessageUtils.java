package com.alibaba.openatm.openim.factory;

/**
 * Helpers for messages of the former Wangxin (YW) format.
 */
public class WxMessageUtils {

    public static class WxSystemMessageUtil {

        /** A plain system line; nothing in the app tells system lines apart by their text. */
        public static final int TYPE_NORMAL = 0;

        public static int getSystemMessageType(String content) {
            return TYPE_NORMAL;
        }
    }
}
