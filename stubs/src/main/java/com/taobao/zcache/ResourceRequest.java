// Stand-in for ZCache's resource request (com.taobao.zcache.ResourceRequest).
package com.taobao.zcache;

public class ResourceRequest {
    private final String url;

    public ResourceRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
