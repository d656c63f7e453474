/*
 * Stores page snapshots as JSON strings in a file cache, keyed by each page index's snapshot key.
 * ensureInit sets the cache up once, initializing the cache environment if needed and applying a
 * size range of 512 KB to 10 MB. Until that succeeds the cache field stays null, and reads,
 * checks, writes and removals then return null or false or do nothing. Each of those operations
 * catches Throwable and logs it instead of throwing.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshot;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.alivfssdk.cache.IAVFSCache;

/**
 * 离线缓存SDK快照数据
 */
public class SSRPageSnapshotCache {

    public static final String TAG = "SSRPageSnapshotManager";
    public static final String TAG_LOG = "SSRPageSnapshotManager";
    /**
     * 512 * 1024 gives 524,288 bytes, and the maximum of 10 * 1024 * 1024 gives 10,485,760 bytes.
     * Both are boxed as Long.
     */
    public static final Long MIN_CACHE_SIZE = (long) 512 * 1024;
    public static final Long MAX_CACHE_SIZE = (long) 10 * 1024 * 1024;

    /**
     * Created lazily with double-checked locking in getInstance.
     */
    public static SSRPageSnapshotCache instance = null;

    public IAVFSCache cache = null;

    public static SSRPageSnapshotCache getInstance() {
        if (instance == null) {
            synchronized (SSRPageSnapshotCache.class) {
                if (instance == null) {
                    instance = new SSRPageSnapshotCache();
                }
            }
        }
        return instance;
    }

    public final void reset() {
    }

    public void clearAll(){
        try {
            if (cache != null) {
                cache.removeAllObject();
            }
        }catch (Throwable e){
            SSRPageLogUtil.e(TAG, e.toString());
        }
    }

    public SSRPageSnapshot getSnapshot(SSRPageIndex pageIndex){
        try {
            if (cache == null) {
                return null;
            }
            // A null pageIndex, or a failure in the cache lookup or in parsing, is logged and
            // yields null.
            return SSRPageSnapshot.from(cache.objectForKey(pageIndex.getSnapshotKey(),String.class));
        } catch (Throwable e) {
            SSRPageLogUtil.e(TAG, "getSnapShot failed: " + e.toString());
            return null;
        }
    }

    public boolean hasSnapshot(SSRPageIndex pageIndex){
        try {
            return cache != null && cache.containObjectForKey(pageIndex.getSnapshotKey());
        } catch (Throwable e) {
            // This failure is logged at debug level, while the other operations log at error
            // level.
            SSRPageLogUtil.d(TAG, "hasSnapShot failed: " + e.toString());
            return false;
        }
    }

    /**
     * The flag is static, so it covers every instance. It is set before initCache runs, so a
     * failed init is not retried and cache stays null.
     */
    public static volatile boolean initialized;
    public void ensureInit(){
        if (!initialized) {
            initialized = true;
            initCache();
        }
    }

    public final void initCache() {
        // The environment is initialized with the application context only when it is not yet set
        // up. This call sits outside the try block, so its exceptions propagate to the caller of
        // ensureInit.
        if (!CacheEnvironment.getInstance().isInitialized()) {
            CacheEnvironment.getInstance().init(SourcingBase.getInstance().getApplicationContext());
        }
        try {
            FileCache fileCache = CacheFactory.getInstance().getFileCache(TAG_LOG);
            if(fileCache != null) {
                CacheConfig cacheConfig = new CacheConfig();
                cacheConfig.minSize = MIN_CACHE_SIZE;
                cacheConfig.maxSize = MAX_CACHE_SIZE;
                // The size limits are applied to the file cache before the underlying AVFS cache
                // is taken from it.
                fileCache.setConfig(cacheConfig);
                cache = fileCache.getAvfsCache();
                SSRPageLogUtil.d(TAG_LOG, "mFileCache Init Success");
            }else{
                cache = null;
                SSRPageLogUtil.d(TAG_LOG, "mFileCache Init Failed");
            }
        } catch (Exception e) {
            cache = null;
            SSRPageLogUtil.d(TAG_LOG, "mFileCache Init Failed have exception");
        }
    }

    public void removeSnapshot(SSRPageIndex pageIndex){
        try {
            if (cache != null) {
                cache.removeObjectForKey(pageIndex.getSnapshotKey());
            }
        }catch (Throwable e) {
            SSRPageLogUtil.e(TAG, "removeSnapShot exception: " + e.toString());
        }
    }

    public void putSnapshot(SSRPageIndex pageIndex, SSRPageSnapshot snapshot){
        try {
            // An empty snapshot key skips the write; otherwise the snapshot is serialized with
            // toJsonString.
            if (cache == null || TextUtils.isEmpty(pageIndex.getSnapshotKey())) {
                return;
            }
            cache.setObjectForKey(pageIndex.getSnapshotKey(), snapshot.toJsonString());
        } catch (Throwable e) {
            SSRPageLogUtil.e(TAG,e.toString());
        }
    }

}
