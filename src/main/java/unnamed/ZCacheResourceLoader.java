package unnamed;

import com.taobao.zcache.ResourceRequest;
import com.taobao.zcache.ResourceResponse;
import com.taobao.zcache.ResourceResponseCallback;

/**
 * Looks a URL up in the offline packages. With no offline package present, the answer is "not
 * found" (an unsuccessful response), given at once.
 */
public class ZCacheResourceLoader {
    public static void requestResource(ResourceRequest request, ResourceResponseCallback callback) {
        ResourceResponse response = new ResourceResponse();
        response.isSuccess = false;
        response.errorMessage = "no offline package for " + (request == null ? null : request.getUrl());
        if (callback != null) {
            callback.finish(response);
        }
    }
}
