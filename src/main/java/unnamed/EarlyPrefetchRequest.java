package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An early request for a page that is about to open: made with the page URL, it is recorded so the
 * page's own request can be matched to it (SSRPageInterceptor, header REQUEST_FLAG_SSR_PAGE_PREFETCH).
 * The web core's network layer that would send it is not part of this build; the record is all it
 * leaves.
 */
public class EarlyPrefetchRequest {
    private static final ConcurrentHashMap<String, Long> STARTED = new ConcurrentHashMap<>();
    public final String url;

    public EarlyPrefetchRequest(String url) {
        this.url = url;
        if (url != null) {
            STARTED.put(url, android.os.SystemClock.elapsedRealtime());
        }
    }

    public static boolean isStarted(String url) {
        return url != null && STARTED.containsKey(url);
    }
}
