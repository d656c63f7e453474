/*
 * Builds a config URL for each API name from biztype and api parameters through
 * ApiAdapterFormatter, caches it, and logs every URL it returns.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Map;

public class ApiUrlResolver {
    public static String logTag = "core.ApiUrlManager";
    /**
     * Keyed by api only, so the bizType of the first lookup decides the cached URL for that api.
     */
    public static Map<String, String> urlCache = new Hashtable<String, String>();

    public static String getConfigUrl(String api, String bizType) {
        // Returns before touching the Hashtable, whose get throws NullPointerException on a null
        // key.
        if (api == null) {
            return null;
        }
        String url = urlCache.get(api);
        if (url != null) {
            return logConfigUrl(url);
        }
        // Re-reading under the lock means two threads that miss the cache together build the URL
        // only once.
        synchronized (logTag) {
            url = urlCache.get(api);
            if (url == null) {
                ApiConfigParams request = new ApiConfigParams();
                request.put("biztype", bizType);
                request.put("api", api);
                url = ApiAdapterFormatter.buildUrl(request, ApiUrlConfig.class);
                urlCache.put(api, url);
                return logConfigUrl(url);
            }
            return logConfigUrl(url);
        }
    }

    public static String logConfigUrl(String url) {
        WVLog.log(logTag, "config url: " + url);
        return url;
    }
}
