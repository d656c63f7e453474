/*
 * Deletes files in one directory whose names start with a date older than
 * ANRCanaryContext.getTraceExpireDay() days. Scans are throttled to at most one per hour of
 * uptime. Within this code it is only used from ANRTracer's synchronized static methods, which
 * serialize the unsynchronized mPreCleanTime updates.
 */
package com.alibaba.android.dingtalk.anrcanary.core;

import android.os.SystemClock;

import com.alibaba.android.dingtalk.anrcanary.ANRCanaryContext;
import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.utils.ACConstants;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class CacheDirCleaner {
  /**
   * One hour in milliseconds, compared against SystemClock.uptimeMillis, so time spent in deep
   * sleep does not count.
   */
  private static final long CLEAN_EXPIRE_MIN_INTERVAL = 3600000L;

  private File mCacheDir;
  /**
   * Zero means no scan has happened yet, so the first call always scans.
   */
  private long mPreCleanTime = 0L;

  public CacheDirCleaner(File cacheDir) {
    mCacheDir = cacheDir;
  }

  /**
   * Records the time before any scan, so a scan that finds no folder or fails still uses up the
   * hour. For example, after a scan at 1000 ms, a call at 3,000,000 ms is skipped and one at
   * 3,601,000 ms runs.
   */
  private boolean needClean() {
    long now = SystemClock.uptimeMillis();
    if (mPreCleanTime > 0L && now - mPreCleanTime < CLEAN_EXPIRE_MIN_INTERVAL) {
      return false;
    }
    mPreCleanTime = now;
    return true;
  }

  public void cleanExpiredCache() {
    if (!needClean()) {
      return;
    }
    if (!mCacheDir.exists() || !mCacheDir.isDirectory()) {
      return;
    }
    final String[] subFileNames = mCacheDir.list();
    if (ACUtils.isEmpty(subFileNames)) {
      return;
    }
    final Calendar calendar = Calendar.getInstance();
    // The cutoff is now minus the expiry days. With 7 days, any file dated before this moment a
    // week ago is deleted.
    calendar.add(Calendar.DATE, ANRCanaryContext.getTraceExpireDay() * -1);
    final Date date = calendar.getTime();
    for (String subFileName : subFileNames) {
      try {
        // File names start with a date; files older than the expiry date are deleted.
        final int index = subFileName.indexOf(".");
        final String prefixDateStr = index == -1 ? subFileName : subFileName.substring(0, index);
        final Date fileDate = ACConstants.DATE_FORMAT.parse(prefixDateStr);
        if (null != fileDate && fileDate.before(date)) {
          // The result of delete is ignored. A file that cannot be removed is retried on a later
          // scan.
          new File(mCacheDir, subFileName).delete();
        }
      } catch (Exception e) {
        ACLog.e("cleanExpiredCache fail. subFileName = " + subFileName, e);
      }
    }
  }
}
