// Stand-in for the Taobao media SDK's live media config.
package com.taobao.mediaplay.model;

import java.util.ArrayList;

public class MediaConfig {
    public ArrayList<MediaConfigInfo> mediaConfigInfoList;
}
