package unnamed;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handlers a hybrid page asks before it loads a URL itself; the first that takes the URL wins.
 */
public class HybridUrlHandlerManager {

    public interface UrlHandler {
        /** @return true when the handler took the URL */
        boolean handleUrl(Context context, String url, boolean targetBlank);
    }

    private static final HybridUrlHandlerManager INSTANCE = new HybridUrlHandlerManager();
    private final List<UrlHandler> handlers = new CopyOnWriteArrayList<>();

    public static HybridUrlHandlerManager getInstance() {
        return INSTANCE;
    }

    public void addHandler(UrlHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    public void removeHandler(UrlHandler handler) {
        handlers.remove(handler);
    }

    public boolean handleUrl(Context context, String url, boolean targetBlank) {
        for (UrlHandler handler : handlers) {
            if (handler.handleUrl(context, url, targetBlank)) {
                return true;
            }
        }
        return false;
    }
}
