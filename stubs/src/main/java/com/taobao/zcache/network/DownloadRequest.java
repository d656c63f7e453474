// Stand-in for ZCache's download request (com.taobao.zcache.network.DownloadRequest).
package com.taobao.zcache.network;

import java.util.Map;

public class DownloadRequest {
    public String url;
    public Map<String, String> header;
    public int timeout;
}
