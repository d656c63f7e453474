package com.alibaba.hermes.im.model;

/**
 * The message business types drawn in the one-click style (an icon first, then one action):
 * none in this app.
 */
public class FirstIconOneClickBusinessCenter {

    public static boolean isFirstIconOneClickStyleMsg(long bizType) {
        return false;
    }
}
