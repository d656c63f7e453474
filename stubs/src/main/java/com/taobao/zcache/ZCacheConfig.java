// Stand-in for ZCache's config (com.taobao.zcache.ZCacheConfig): where offline package configs and zips come from.
package com.taobao.zcache;

public class ZCacheConfig {
    public String configPrefixRelease;
    public String zipPrefixRelease;
    public int configUpdateInterval;
}
