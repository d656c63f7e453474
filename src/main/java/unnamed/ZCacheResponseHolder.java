package unnamed;

import com.taobao.zcache.ResourceResponse;

/**
 * Holds the answer of one ZCache lookup for whoever waits for it.
 */
public class ZCacheResponseHolder {
    public volatile ResourceResponse zCacheResourceResponse;

    public void wrapZCacheResourceResponse(ResourceResponse response) {
        zCacheResourceResponse = response;
    }
}
