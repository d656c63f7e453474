// Stand-in for the Taobao media SDK's live-stream record: its play addresses and media config.
package com.taobao.mediaplay.model;

import java.util.ArrayList;

public class MediaLiveInfo {
    public ArrayList<String> liveUrlList;
    public String mediaConfig;
    public MediaConfig mMediaConfigData;
}
