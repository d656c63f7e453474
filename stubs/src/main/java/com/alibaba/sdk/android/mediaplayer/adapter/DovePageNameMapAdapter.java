// Stand-in for the media SDK's page-to-play-scene map: no map is configured, so a page's scene is its name.
package com.alibaba.sdk.android.mediaplayer.adapter;

public class DovePageNameMapAdapter {
    public static String getPlaySceneName(String pageName) {
        return pageName;
    }
}
