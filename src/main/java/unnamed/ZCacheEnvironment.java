/*
 * Lazily created singleton that keeps the application Context. init stores the context and
 * initialises ZCache with it. The remaining getters return fixed null or zero values, and setMode,
 * onEvent and onError do nothing. getContext returns null until init has run.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import com.taobao.zcache.ZCache;

/**
 * 项目运行环境配置信息
 */
@Deprecated
public class ZCacheEnvironment {

    public static ZCacheEnvironment instance;
    public Context context;

    /**
     * The null test is repeated inside the class lock, so threads racing on first use create only
     * one instance.
     */
    public static ZCacheEnvironment getInstance() {
        if (null == instance) {
            synchronized (ZCacheEnvironment.class) {
                if (null == instance) {
                    instance = new ZCacheEnvironment();
                }
            }
        }
        return instance;
    }

    public String getTag() {
        return null;
    }

    public String getSessionId() {
        return null;
    }

    public Context getContext() {
        return context;
    }

    public int getVersion() {
        return 0;
    }

    public Handler getHandler() {
        return null;
    }

    public void setMode(int mode) {
    }

    public static final int CACHE_MODE_NONE = 0;
    public static final int CACHE_MODE_MEMORY = 1;
    public static final int CACHE_MODE_DISK = 2;

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_HIGH = 2;

    public static final int FLAG_SMALL_BUFFER = 0x00010000;
    public static final int FLAG_LARGE_BUFFER = 0x00020000;

    public static final String VERSION_NAME = "ZCache3.0";

    public void onEvent(String id) {

    }

    public void onError(String message) {

    }

    @Deprecated
    public void init(Context context) {
        // The context is stored before ZCache.init, so getContext already returns it if
        // initialisation calls back into this object.
        this.context = context;
        ZCache.init(context);
    }

}
