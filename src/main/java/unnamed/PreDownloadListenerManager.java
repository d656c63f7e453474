package unnamed;

import com.taobao.mediaplay.IPreDownloadListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The listeners of running pre-downloads, one per cache key (a later one for the same key replaces
 * the earlier), with the URL each loads.
 */
public class PreDownloadListenerManager {

    private static final PreDownloadListenerManager INSTANCE = new PreDownloadListenerManager();

    private final Map<String, IPreDownloadListener> listeners = new HashMap<>();
    private final Map<String, String> urls = new HashMap<>();

    public static PreDownloadListenerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(String cacheKey, String url, IPreDownloadListener listener) {
        if (cacheKey == null || listener == null) {
            return;
        }
        listeners.put(cacheKey, listener);
        urls.put(cacheKey, url);
    }

    public synchronized void removeListener(String cacheKey) {
        listeners.remove(cacheKey);
        urls.remove(cacheKey);
    }

    public synchronized IPreDownloadListener getListener(String cacheKey) {
        return listeners.get(cacheKey);
    }
}
