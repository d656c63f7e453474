/*
 * Keeps a singleton list of preload template indexes, stored as JSON in a file cache with a
 * preference-file fallback. init runs once: initFileCache sets up the cache and cacheReady, then
 * restoreFromStorage loads the list. refreshIndexes does nothing unless cacheReady is set.
 * Otherwise, on a background queue, it optionally syncs the list with orange-type PreloadInfo,
 * saves it, and hands qualifying indexes to DownloadManager. Lookups and merges match entries by
 * preloadInfo.bizName.
 */
package unnamed;

import android.alibaba.support.dinamicpreload.pojo.PreloadInfo;
import android.alibaba.support.dinamicpreload.pojo.PreloadInfoType;
import android.alibaba.support.dinamicpreload.pojo.PreloadTemplateIndex;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.taobao.alivfssdk.cache.IAVFSCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemplateIndexManager {
  public static final String LOG_TAG = "TemplateIndexManager";
  
  public static final String CACHE_NAME = "DinamicPreloadTemplateIndexManager";
  
  public static final String LIST_KEY = "DinamicPreloadTemplateIndexManager_LIST";
  
  public static final Long MIN_SIZE_BYTES = Long.valueOf(0L);
  
  /**
   * Upper bound applied to the file cache in initFileCache, 10485760 bytes being 10 × 1024 × 1024.
   */
  public static final Long MAX_SIZE_BYTES = Long.valueOf(10485760L);
  
  /**
   * Volatile so that the double-checked locking in getInstance never hands another thread a partly
   * constructed instance.
   */
  public static volatile TemplateIndexManager instance;
  
  /**
   * True only when initFileCache obtained a cache, and restoreFromStorage and refreshIndexes
   * return immediately while it is false.
   */
  public static volatile boolean cacheReady;
  
  /**
   * Set before any work is done, so a second init call returns even if the first one failed to
   * open the cache.
   */
  public static volatile boolean initStarted;
  
  /**
   * Null until a restore succeeds. Restores install a CopyOnWriteArrayList, so background
   * iteration tolerates concurrent changes.
   */
  public List<PreloadTemplateIndex> templateIndexes = null;
  
  public static final double USAGE_THRESHOLD = 0.8D;
  
  public static final int CACHE_THRESHOLD = 40;
  
  public IAVFSCache fileCache = null;
  
  /**
   * Returns early when no indexes are loaded. Otherwise it may pass an empty list to addTasks when
   * no index qualifies.
   */
  public final void dispatchUpdates(List<PreloadInfo> infos, PreloadInfoType infoType, String source) {
    if (this.templateIndexes == null || this.templateIndexes.isEmpty())
      return; 
    ArrayList<PreloadTemplateIndex> arrayList = new ArrayList<>();
    Iterator<PreloadTemplateIndex> iterator1 = this.templateIndexes.iterator();
    while (iterator1.hasNext()) {
      PreloadTemplateIndex preloadTemplateIndex = iterator1.next();
      // An index qualifies only if it reports needUpdate, its bizName is not blacklisted in
      // PreloadControl, and it is whitelisted by WhiteListChecker.
      if (preloadTemplateIndex.needUpdate() && !PreloadControl.getInstance().isBizBlackListed(preloadTemplateIndex.preloadInfo.bizName) && WhiteListChecker.getInstance().isWhiteListed(preloadTemplateIndex.preloadInfo.bizName))
        arrayList.add(preloadTemplateIndex); 
    } 
    DownloadManager.getInstance().addTasks(arrayList, false, source);
  }
  
  public static TemplateIndexManager getInstance() {
    if (instance == null)
      synchronized (TemplateIndexManager.class) {
        if (instance == null)
          instance = new TemplateIndexManager(); 
      }  
    return instance;
  }
  
  public void init() {
    if (initStarted)
      return; 
    initStarted = true;
    initFileCache();
    restoreFromStorage();
  }
  
  public final void initFileCache() {
    // The cache environment is set up lazily with the application context before the factory is
    // asked for the named cache.
    if (!CacheEnvironment.getInstance().isInitialized())
      CacheEnvironment.getInstance().init(SourcingBase.getInstance().getApplicationContext()); 
    try {
      FileCache fileCache = CacheFactory.getInstance().getFileCache("DinamicPreloadTemplateIndexManager");
      // cacheReady ends up mirroring whether fileCache was assigned, and any exception resets both
      // to null and false.
      boolean ready = false;
      if (fileCache != null) {
        CacheConfig cacheConfig = new CacheConfig();
        cacheConfig.minSize = MIN_SIZE_BYTES;
        cacheConfig.maxSize = MAX_SIZE_BYTES;
        fileCache.configure(cacheConfig);
        this.fileCache = fileCache.getCache();
        PreloadLogger.info("TemplateIndexManager", "mFileCache Init Success");
      } else {
        this.fileCache = null;
        PreloadLogger.info("TemplateIndexManager", "mFileCache Init Failed");
      } 
      if (this.fileCache != null)
        ready = true; 
      cacheReady = ready;
    } catch (Exception exception) {
      this.fileCache = null;
      PreloadLogger.info("TemplateIndexManager", "mFileCache Init Failed and have exception");
      cacheReady = false;
    } 
  }
  
  /**
   * Returns the first entry with an equal bizName, or null when the list is missing or empty or
   * the name is empty.
   */
  public PreloadTemplateIndex findIndexByBizName(String bizName) {
    return (this.templateIndexes != null && !this.templateIndexes.isEmpty() && !TextUtils.isEmpty(bizName)) ? this.templateIndexes.stream().filter(index -> index.preloadInfo.bizName.equals(bizName)).findFirst().orElse(null) : null;
  }
  
  /**
   * Mutates the given list in place. For indexes {A,B} and orange infos {B,C}, A is removed, B is
   * updated from its info and C is appended, and null infos remove every entry.
   */
  public final void syncOrangeIndexes(List<PreloadTemplateIndex> indexes, List<PreloadInfo> infos, PreloadInfoType infoType) {
    if (indexes == null)
      indexes = new CopyOnWriteArrayList<>(); 
    // A null type is treated as api, which makes the check below return without changes.
    if (infoType == null)
      infoType = PreloadInfoType.api; 
    if (!PreloadInfoType.orange.equals(infoType))
      return; 
    PreloadLogger.info("TemplateIndexManager", "orange indexs changed");
    List<PreloadInfo> list = infos;
    if (infos == null)
      list = new ArrayList<>(); 
    // Iterates over a snapshot so that removing from indexes cannot disturb the iteration.
    Iterator<PreloadTemplateIndex> iterator1 = new ArrayList<>(indexes).iterator();
    while (iterator1.hasNext()) {
      PreloadTemplateIndex preloadTemplateIndex = iterator1.next();
      if (list.stream().noneMatch(
            info -> preloadTemplateIndex.preloadInfo.bizName.equals(info.bizName))) {
        indexes.remove(preloadTemplateIndex);
        PreloadLogger.info("TemplateIndexManager", "remove pageIndex:" + preloadTemplateIndex.preloadInfo.bizName);
      }
    } 
    Iterator<PreloadInfo> iterator = list.iterator();
    while (iterator.hasNext()) {
      PreloadInfo preloadInfo = iterator.next();
      PreloadTemplateIndex preloadTemplateIndex = indexes.stream().filter(
          index -> preloadInfo.bizName.equals(index.preloadInfo.bizName))
        .findFirst().orElse(null);
      if (preloadTemplateIndex != null) {
        preloadTemplateIndex.updateBaseSSRPageConfig(preloadInfo);
        PreloadLogger.info("TemplateIndexManager", "update pageIndex:" + preloadTemplateIndex.preloadInfo.bizName);
        continue;
      } 
      preloadTemplateIndex = new PreloadTemplateIndex(preloadInfo);
      indexes.add(preloadTemplateIndex);
      PreloadLogger.info("TemplateIndexManager", "add pageIndex:" + preloadTemplateIndex.preloadInfo.bizName);
    } 
  }
  
  /**
   * Returns at once when cacheReady is false.
   */
  public final void restoreFromStorage() {
    if (!cacheReady)
      return; 
    // Cleared first, so a failed read or parse leaves the list null, and methods such as
    // dispatchUpdates and updateTemplateIndex then treat it as absent.
    this.templateIndexes = null;
    try {
      String str;
      if (this.fileCache != null) {
        str = this.fileCache.objectForKey("DinamicPreloadTemplateIndexManager_LIST", String.class);
      } else {
        str = PreferenceHelper.getStringFromFile(SourcingBase.getInstance().getApplicationContext().getApplicationContext(), "DinamicPreloadTemplateIndexManager", "DinamicPreloadTemplateIndexManager_LIST");
      } 
      // A missing or empty stored value yields an empty list rather than null.
      if (!TextUtils.isEmpty(str)) {
        List<PreloadTemplateIndex> list = JSON.parseObject(str, new TypeReference<List<PreloadTemplateIndex>>() {});
        CopyOnWriteArrayList<PreloadTemplateIndex> copyOnWriteArrayList = new CopyOnWriteArrayList<>();
        copyOnWriteArrayList.addAll(list);
        this.templateIndexes = copyOnWriteArrayList;
      } else {
        this.templateIndexes = new CopyOnWriteArrayList<>();
      } 
      PreloadLogger.info("TemplateIndexManager", "restoreFileData success" + String.valueOf(this.templateIndexes.size()));
      return;
    } catch (Throwable throwable) {
      PreloadLogger.error("TemplateIndexManager", throwable.toString());
      PreloadLogger.info("TemplateIndexManager", "restoreFileData failed");
      return;
    } 
  }
  
  public final void saveToStorage(List<PreloadTemplateIndex> indexes) {
    PreloadLogger.info("TemplateIndexManager", "saveListToStorage");
    try {
      // An empty or null list clears the whole file cache, not just this key, and stores an empty
      // value in the preference file, which restoreFromStorage reads back as an empty list.
      if (indexes == null || indexes.size() == 0) {
        if (this.fileCache != null)
          this.fileCache.removeAllObject(); 
        PreferenceHelper.putStringInFile(SourcingBase.getInstance().getApplicationContext().getApplicationContext(), "DinamicPreloadTemplateIndexManager", "DinamicPreloadTemplateIndexManager_LIST", "");
        return;
      } 
      String str = JSON.toJSONString(indexes);
      // fall back to the preference file when there is no cache or the cache write fails
      boolean useFallback = true;
      // setObjectForKey reporting failure, or a missing cache, routes the JSON to the preference
      // file instead. Exceptions are logged, not thrown.
      if (this.fileCache != null)
        useFallback = !this.fileCache.setObjectForKey("DinamicPreloadTemplateIndexManager_LIST", str); 
      if (useFallback)
        PreferenceHelper.putStringInFile(SourcingBase.getInstance().getApplicationContext().getApplicationContext(), "DinamicPreloadTemplateIndexManager", "DinamicPreloadTemplateIndexManager_LIST", str); 
      return;
    } catch (Throwable throwable) {
      PreloadLogger.error("TemplateIndexManager", throwable.toString());
    } 
  }
  
  /**
   * Returns before any work when the cache is not ready.
   */
  public void refreshIndexes(List<PreloadInfo> infos, PreloadInfoType infoType, boolean syncIndexes, String source) {
    if (!cacheReady)
      return; 
    // Runs on the default queue, so the caller returns before the work is done. Within the job,
    // sync and save happen before dispatch, so dispatch sees the updated list.
    android.nirvana.core.async.TaskFactory.forJob(() -> {
          if (syncIndexes) {
            syncOrangeIndexes(this.templateIndexes, infos, infoType);
            saveToStorage(this.templateIndexes);
          } 
          dispatchUpdates(infos, infoType, source);
          return null;
        }).execute(ExecutorRegistry.getDefaultQueue());
  }
  
  /**
   * Returns null without saving when the argument is null or the list was never loaded.
   */
  public PreloadTemplateIndex updateTemplateIndex(PreloadTemplateIndex templateIndex) {
    if (templateIndex == null || this.templateIndexes == null)
      return null; 
    PreloadTemplateIndex preloadTemplateIndex = this.templateIndexes.stream().filter(
        index -> index.preloadInfo.bizName.equals(templateIndex.preloadInfo.bizName))
      .findFirst().orElse(null);
    // Merges into the stored entry with the same bizName, saves the whole list and returns the
    // stored entry, not the argument. With no match, nothing is saved and null is returned.
    if (preloadTemplateIndex != null) {
      preloadTemplateIndex.update(templateIndex);
      PreloadLogger.info("TemplateIndexManager", "update templateIndex" + preloadTemplateIndex.preloadInfo.bizName);
      saveToStorage(this.templateIndexes);
      return preloadTemplateIndex;
    } 
    PreloadLogger.info("TemplateIndexManager", "update templateIndex fail, target is null");
    return null;
  }
}
