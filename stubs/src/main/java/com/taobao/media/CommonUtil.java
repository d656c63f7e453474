// Stand-in for the Taobao media SDK's common helpers: no live player is kept for reuse here.
package com.taobao.media;

public class CommonUtil {
    public static boolean containLiveMediaPlayer(String url) {
        return false;
    }
}
