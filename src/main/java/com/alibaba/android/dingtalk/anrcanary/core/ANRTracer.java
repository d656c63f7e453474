/*
 * Stores each ANRInfo as a JSON file in an "anrCanary" folder under the app's external cache
 * directory, and loads all stored records back sorted newest first. Every public method is
 * synchronized on the class and first asks the shared CacheDirCleaner to drop expired files, so
 * saving, checking and reading all prune the folder. The cleaner is created lazily, once, and
 * serves the whole process.
 */
package com.alibaba.android.dingtalk.anrcanary.core;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACFileUtils;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.data.ANRInfo;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ANRTracer {

  /**
   * Built lazily by getTraceDirCleaner, bound to the directory derived from the first Context
   * passed, and reused afterwards.
   */
  private static volatile CacheDirCleaner sCacheDirCleaner;

  public static synchronized void saveANRInfo(Context context, ANRInfo anrInfo) {
    getTraceDirCleaner(context).cleanExpiredCache();
    final String data = ACUtils.toJsonString(anrInfo);
    // The text before the first dot is what CacheDirCleaner parses with ACConstants.DATE_FORMAT. A
    // name it cannot parse is logged there and never expires.
    final String fileName = anrInfo.getAnrTime() + ".json";
    final String path = getTraceDirPath(context) + File.separator + fileName;
    // A failed write is only logged. Callers get no result and no exception.
    boolean success = ACFileUtils.writeFile(new File(path), data, "UTF-8");
    if (ACUtils.isTest()) {
      ACLog.e(data);
    }
    if (success) {
      ACLog.i("ANRTracer save success : " + fileName);
    } else {
      ACLog.e("ANRTracer save failed : " + fileName);
    }
  }

  /**
   * Counts any entry in the folder, not just .json files, so a stray file makes it return false.
   */
  public static synchronized boolean isEmpty(Context context) {
    getTraceDirCleaner(context).cleanExpiredCache();
    final String cachePath = getTraceDirPath(context);

    final File jsonDir = new File(cachePath);
    if (!jsonDir.exists() || !jsonDir.isDirectory()) {
      return true;
    }
    final String[] subFileNames = jsonDir.list();
    return ACUtils.isEmpty(subFileNames);
  }

  /**
   * Double-checked locking on the class. The volatile field ensures other threads see the fully
   * constructed cleaner.
   */
  private static CacheDirCleaner getTraceDirCleaner(Context context) {
    if (null == sCacheDirCleaner) {
      synchronized (ANRTracer.class) {
        if (null == sCacheDirCleaner) {
          sCacheDirCleaner = new CacheDirCleaner(new File(getTraceDirPath(context)));
        }
      }
    }
    return sCacheDirCleaner;
  }

  private static String getTraceDirPath(Context context) {
    return context.getExternalCacheDir() + File.separator + "anrCanary";
  }

  /**
   * Skips names without a .json suffix, non-files, empty contents and JSON that fails to parse,
   * logging parse failures. A missing or empty folder returns the immutable
   * Collections.EMPTY_LIST, so callers must not add to the result.
   */
  public static synchronized List<ANRInfo> readANRInfoList(Context context) {
    getTraceDirCleaner(context).cleanExpiredCache();
    final String cachePath = getTraceDirPath(context);

    final File jsonDir = new File(cachePath);
    if (!jsonDir.exists() || !jsonDir.isDirectory()) {
      return Collections.EMPTY_LIST;
    }
    final String[] subFileNames = jsonDir.list();
    if (ACUtils.isEmpty(subFileNames)) {
      return Collections.EMPTY_LIST;
    }

    final List<ANRInfo> list = new ArrayList<>();
    for (String subFileName : subFileNames) {
      if (!subFileName.endsWith(".json")) {
        continue;
      }
      final File jsonFile = new File(jsonDir, subFileName);
      if (!jsonFile.exists() || !jsonFile.isFile()) {
        continue;
      }
      final String jsonStr = ACFileUtils.readFile(jsonFile, "UTF-8");
      if (TextUtils.isEmpty(jsonStr)) {
        continue;
      }
      try {
        final ANRInfo anrInfo = JSON.parseObject(jsonStr, ANRInfo.class);
        if (null != anrInfo) {
          list.add(anrInfo);
        }
      } catch (Exception e) {
        ACLog.e("parse fail. subFileName = " + subFileName, e);
      }
    }
    Collections.sort(list, ANR_INFO_COMPARATOR);
    return list;
  }

  // Newest first.
  private static final Comparator<ANRInfo> ANR_INFO_COMPARATOR = new Comparator<ANRInfo>() {
    @Override
    public int compare(ANRInfo anrInfo, ANRInfo anrInfo2) {
      return Long.compare(anrInfo2.getCurTime(), anrInfo.getCurTime());
    }
  };
}
