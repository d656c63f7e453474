package unnamed;

import com.taobao.tao.log.TLog;

/**
 * Provide basic log debugging and printing interfaces.
 */
public class SoLoaderLog {
    public static final String TAG = "SoLoader";
    
    public static void debug(String msg)
    {
        debugWithTag(TAG, msg);
    }
    
    public static void debugWithTag(String tag, String msg)
    {
        // Debug and info lines call com.taobao.soloader.a.k().t() before logging; the error
        // methods never do.
        com.taobao.soloader.a.k().t();
        TLog.logd(tag, msg);
    }
    
    public static void info(String msg)
    {
        infoWithTag(TAG, msg);
    }
    
    public static void infoWithTag(String tag, String msg)
    {
        com.taobao.soloader.a.k().t();
        TLog.logi(tag, msg);
    }
    
    /**
     * Discards the message.
     */
    public static void noop(String msg) {
        
    }
    
    /**
     * Error message printing is enabled all the time.
     */
    public static void error(String msg)
    {
        errorWithTag(TAG, msg);
    }
    
    /**
     * Error message printing is enabled all the time.
     */
    public static void errorWithTag(String tag, String msg)
    {
        TLog.loge(tag, msg);
    }
    
    public static void errorWithException(Throwable exception) 
    {
        // Logs the string com.taobao.soloader.d.p builds from the throwable, under TAG.
        error(com.taobao.soloader.d.p(exception));
    }    
}
