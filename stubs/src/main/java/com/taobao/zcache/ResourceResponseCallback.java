// Stand-in for ZCache's resource callback (com.taobao.zcache.ResourceResponseCallback).
package com.taobao.zcache;

public interface ResourceResponseCallback {
    void finish(ResourceResponse response);
}
