/*
 * Keeps a per-process set of message signatures judged to be intensive tasks, stored as preference
 * keys in a file named from a prefix plus the process's simple name. onNewReasonTask adds a
 * signature when its stack statistics pass configured thresholds, isIntensiveTask looks one up,
 * and onInit clears the set after an app update.
 */
package com.alibaba.android.dingtalk.anrcanary.utils;

import android.text.TextUtils;

import com.alibaba.android.dingtalk.anrcanary.ANRCanaryContext;
import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACPreferenceUtils;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.compat.ProcessUtils;
import com.alibaba.android.dingtalk.anrcanary.data.StackInfo;
import com.alibaba.android.dingtalk.anrcanary.data.TaskInfo;
import com.alibaba.android.dingtalk.anrcanary.reason.ReasonSignatureUtils;

public class IntensiveTaskUtils {
  public static final String INTENSIVE_TASK_PREF = "ACIntensiveTask_";

  public static String getSharedPrefName() {
    return INTENSIVE_TASK_PREF + ProcessUtils.getCurrentProcessSimpleName(
        ANRCanaryContext.getApplicationContext());
  }

  public static boolean isIntensiveTask(String signature) {
    if (TextUtils.isEmpty(signature)) {
      return false;
    }

    // Normalized with the same getMessageSignature used by onNewReasonTask, so a raw message
    // string finds the key stored there.
    signature = ReasonSignatureUtils.getMessageSignature(signature);

    String sharedPrefName = getSharedPrefName();
    return ACPreferenceUtils.contains(sharedPrefName, signature);
  }

  /**
   * 判断是否为高密集任务
   */
  public static boolean isIntensiveReasonTask(TaskInfo taskInfo, StackInfo stackInfo) {
    if (taskInfo == null || stackInfo == null) {
      return false;
    }
    if (stackInfo.getStackCount() < ANRCanaryContext.getIntensiveTaskMinStackCount()) {
      return false;
    }

    float maxWeight = ANRCanaryContext.getIntensiveTaskStackMaxWeight();

    // After the minimum stack count is met, one of normalized depth or normalized duration below
    // the max weight is enough.
    return stackInfo.getNormalizeDeep() < maxWeight || stackInfo.getNormalizeDuration() < maxWeight;
  }

  /**
   * 当有新的ANRReasonTask时，判断其是否可能是高密集任务
   */
  public static boolean onNewReasonTask(TaskInfo taskInfo, StackInfo stackInfo) {
    // taskInfo must be non-null, because its message string is read before isIntensiveReasonTask
    // checks it.
    String signature = ReasonSignatureUtils.getMessageSignature(taskInfo.getMessageStr());

    String sharedPrefName = getSharedPrefName();
    // already recorded as an intensive task
    if (ACPreferenceUtils.contains(sharedPrefName, signature)) {
      return true;
    }

    if (!isIntensiveReasonTask(taskInfo, stackInfo)) {
      return false;
    }
    // Only whether the key exists is read back; the stored value is always true.
    ACPreferenceUtils.setBoolean(sharedPrefName, signature, true);
    if (ACUtils.isTest()) {
      ACLog.t("newIntensiveTask, signature = " + signature);
    }

    return true;
  }

  public static void onInit() {
    // recheck the intensive task signature list when the app version changed
    if (ACUtils.isAppUpdated()) {
      ACPreferenceUtils.removeAll(getSharedPrefName());
      if (ACUtils.isTest()) {
        ACLog.t("IntensiveTask, remove all preference, for app version change");
      }
    }
  }

}
