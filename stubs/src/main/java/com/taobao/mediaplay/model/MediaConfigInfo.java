// Stand-in for one entry of the Taobao media SDK's live media config (parsed from JSON).
package com.taobao.mediaplay.model;

public class MediaConfigInfo {
    public String definition;
    public String url;
}
