package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Timing of one web page load: begin() starts a new load, mark/record note when a named step
 * happened (ms since begin), and whether and how fast the main document and resources came from
 * the offline cache. Registered as the container module "performance", which hands these numbers
 * to the page.
 */
public class CacheStatistics extends BaseModulePlugin {

    private static long sBegin = SystemClock.elapsedRealtime();
    private static final Map<String, Long> sSteps = new LinkedHashMap<>();
    private static final Map<String, Long> sResourceCacheCost = new LinkedHashMap<>();
    private static boolean sMainDocCacheHit;
    private static long sMainDocCacheCost = -1L;

    public static synchronized void begin() {
        sBegin = SystemClock.elapsedRealtime();
        sSteps.clear();
        sResourceCacheCost.clear();
        sMainDocCacheHit = false;
        sMainDocCacheCost = -1L;
    }

    public static synchronized void mark(String step) {
        sSteps.put(step, SystemClock.elapsedRealtime() - sBegin);
    }

    public static void record(String step) {
        mark(step);
    }

    public static synchronized void setMainDocCacheHit(boolean hit) {
        sMainDocCacheHit = hit;
    }

    public static synchronized void setMainDocCacheCost(long cost) {
        sMainDocCacheCost = cost;
    }

    /**
     * A cost of -1 means the resource was not in the cache.
     */
    public static synchronized void recordResourceCacheCost(String url, long cost) {
        sResourceCacheCost.put(url, cost);
    }

    public static synchronized JSONObject snapshot() {
        JSONObject data = new JSONObject();
        data.putAll(sSteps);
        data.put("mainDocCacheHit", sMainDocCacheHit);
        data.put("mainDocCacheCost", sMainDocCacheCost);
        data.put("resourceCacheCost", new JSONObject(new LinkedHashMap<String, Object>(sResourceCacheCost)));
        return data;
    }

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject param, ResultCallback resultCallback) {
        if (resultCallback != null) {
            resultCallback.sendResult(Result.setResultSuccess(snapshot()));
        }
        return true;
    }

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject param) {
        return Result.setResultSuccess(snapshot());
    }
}
