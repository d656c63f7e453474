/*
 * Picks the most likely cause of an ANR from three snapshots of the main looper: tasks that
 * already ran, tasks still queued, and the task running now. analyze tries each cause in a fixed
 * order: huge task, leaked sync barrier, repeated pending task, low memory, deadlock, freeze task,
 * then system ANR info or queue block time, and falls back to MISREPORTED. For each cause that
 * matches, a builder fills a params map keyed by the public string constants and wraps it in a
 * ReasonInfo, sometimes with a signature from ReasonSignatureUtils. The huge and freeze checks
 * share findTopTask, which keeps the accepted task with the longest wall duration.
 */
package com.alibaba.android.dingtalk.anrcanary.core;

import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.dingtalk.anrcanary.ANRCanaryContext;
import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.lost.LostThreadInfo;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACAppUtil;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.data.HistoryTaskInfo;
import com.alibaba.android.dingtalk.anrcanary.data.LostThreadSummaryInfo;
import com.alibaba.android.dingtalk.anrcanary.data.MemoryState;
import com.alibaba.android.dingtalk.anrcanary.data.PendingTaskInfo;
import com.alibaba.android.dingtalk.anrcanary.data.ReasonInfo;
import com.alibaba.android.dingtalk.anrcanary.data.ReasonType;
import com.alibaba.android.dingtalk.anrcanary.data.RepeatPendingInfo;
import com.alibaba.android.dingtalk.anrcanary.data.RunningTaskInfo;
import com.alibaba.android.dingtalk.anrcanary.data.StackInfo;
import com.alibaba.android.dingtalk.anrcanary.data.TaskInfo;
import com.alibaba.android.dingtalk.anrcanary.data.TaskType;
import com.alibaba.android.dingtalk.anrcanary.reason.ReasonSignatureUtils;
import com.alibaba.android.dingtalk.anrcanary.reason.StackKeyMethodGetter;
import com.alibaba.android.dingtalk.anrcanary.utils.ACBoost;
import com.alibaba.android.dingtalk.anrcanary.utils.IntensiveTaskUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state; every member is static, so analyze can be called from any caller without setup.
 */
public class ANRReasonAnalyzer {

  /**
   * These constants are the keys of the params maps that the builder methods below place in
   * ReasonInfo, so readers of a report depend on these exact strings.
   */
  public static final String MESSAGE = "message";
  public static final String IS_RUNNING = "isRunning";
  public static final String FROM_IDLE_HANDLER = "fromIdleHandler";
  public static final String KEY_STACK_INFO = "stackInfo";
  public static final String DURATION = "duration";
  public static final String BLOCK = "block";
  public static final String REASON = "reason";
  public static final String REPEAT_COUNT = "repeatCount";
  public static final String TOTAL_COUNT = "totalCount";
  public static final String TOKEN = "token";
  public static final String INDEX = "index";
  public static final String IS_INTENSIVE = "isIntensive";

  // Reasons are checked in priority order; the first match wins.
  public static ReasonInfo analyze(List<HistoryTaskInfo> historicalTasks, List<PendingTaskInfo> pendingTasks, RunningTaskInfo mRunningTask) {
    long startTime = 0;
    if (ANRCanaryContext.isDebug()) {
      startTime = SystemClock.uptimeMillis();
    }
    // The finally block logs the analysis cost on every exit path, including early returns and
    // exceptions.
    try {
      ReasonInfo runningTaskInfo;
      HistoryTaskInfo topHugeTask = findTopHugeTask(historicalTasks);
      // The running task beats the top historical huge task only when it is huge itself and its
      // wall duration is at least as long; for example, 6000 ms running against 5000 ms in history
      // reports the running task, and ties also go to it.
      if (isRunningTaskTopHuge(mRunningTask, topHugeTask)) {
        runningTaskInfo = getTaskReasonInfo(mRunningTask, ReasonType.HUGE);
        return runningTaskInfo;
      } else if (null != topHugeTask) {
        runningTaskInfo = getTaskReasonInfo(topHugeTask, ReasonType.HUGE);
        return runningTaskInfo;
      }

      final PendingTaskInfo barrierTask = findLeakBarrierTask(pendingTasks);
      if (null != barrierTask) {
        runningTaskInfo = getBarrierReasonInfo(barrierTask);
        return runningTaskInfo;
      }

      final RepeatPendingInfo repeatTask = findRepeatTask(pendingTasks);
      if (null != repeatTask) {
        runningTaskInfo = getRepeatReasonInfo(pendingTasks, repeatTask);
        return runningTaskInfo;
      }

      final MemoryState memoryState = ANRCanaryContext.getMemoryState();
      if (null != memoryState && memoryState.isLowMemory()) {
        runningTaskInfo = getMemoryReasonInfo(memoryState);
        return runningTaskInfo;
      }

      final Map<Thread, LostThreadInfo> deadLockMap = ACBoost.checkDeadLock();
      if (!ACUtils.isEmpty(deadLockMap)) {
        runningTaskInfo = getDeadLockReasonInfo(deadLockMap);
        return runningTaskInfo;
      }

      final HistoryTaskInfo topFreezeTask = findTopFreezeTask(historicalTasks);
      if (isRunningTaskTopFreeze(mRunningTask, topFreezeTask)) {
        runningTaskInfo = getTaskReasonInfo(mRunningTask, ReasonType.FREEZE);
        return runningTaskInfo;
      }
      if (null != topFreezeTask) {
        runningTaskInfo = getTaskReasonInfo(topFreezeTask, ReasonType.FREEZE);
        return runningTaskInfo;
      }

      // blockTime is -1 for an empty queue, so only a positive head-of-queue block time, or
      // non-empty system info, yields UNKNOWN.
      final Map<String, Object> anrInfo = ACAppUtil.getANRSystemInfo();
      final long blockTime = getPendingTaskBlockTime(pendingTasks);
      if (!ACUtils.isEmpty(anrInfo) || blockTime > 0) {
        // getUnknownReasonInfo adds the BLOCK entry to a fresh copy, not to the map ACAppUtil
        // returned.
        runningTaskInfo = getUnknownReasonInfo(new HashMap<>(anrInfo), blockTime);
        return runningTaskInfo;
      }

      // Reached only when no check above produced evidence.
      return new ReasonInfo(ReasonType.MISREPORTED);
    } finally {
      if (ACUtils.isTest()) {
        ACLog.t("analyseReason, cost = " + (SystemClock.uptimeMillis() - startTime));
      }
    }
  }

  /**
   * Reports a leaked barrier only when at least 20 tasks are queued and the head of the queue is a
   * barrier blocked for 10000 ms or more. No other entry is inspected.
   */
  private static PendingTaskInfo findLeakBarrierTask(List<PendingTaskInfo> pendingTasks) {
    if (ACUtils.isEmpty(pendingTasks) || pendingTasks.size() < 20) {
      return null;
    }
    final PendingTaskInfo firstTask = pendingTasks.get(0);
    if (null != firstTask && firstTask.isBarrier() && firstTask.getBlockTime() >= 10000) {
      return firstTask;
    }
    return null;
  }

  /**
   * Groups pending tasks by signature and returns the most frequent group when it is large enough.
   * Queues shorter than 20 are never reported as repeating. Null entries are skipped.
   */
  public static RepeatPendingInfo findRepeatTask(List<PendingTaskInfo> pendingTasks) {
    if (ACUtils.isEmpty(pendingTasks) || pendingTasks.size() < 20) {
      return null;
    }
    final Map<String, RepeatPendingInfo> pendingInfoMap = new HashMap<>();
    for (PendingTaskInfo currPendingInfo : pendingTasks) {
      if (null == currPendingInfo) {
        continue;
      }
      final String signature = ReasonSignatureUtils.getPendingTaskInfoSignature(currPendingInfo);
      RepeatPendingInfo repeatPendingInfo = pendingInfoMap.get(signature);
      if (null == repeatPendingInfo) {
        // The first task with a signature only creates its entry. Each later task with the same
        // signature calls increment on that entry.
        pendingInfoMap.put(signature, new RepeatPendingInfo(signature));
      } else {
        repeatPendingInfo.increment();
      }
    }

    // The map is empty only when every queued entry was null.
    if (ACUtils.isEmpty(pendingInfoMap)) {
      return null;
    }

    final List<RepeatPendingInfo> repeatPendingInfos = new ArrayList<>(pendingInfoMap.values());
    // The parameter names are swapped, so the comparator returns the second count minus the first
    // and the sort is descending by count.
    Collections.sort(repeatPendingInfos, new Comparator<RepeatPendingInfo>() {
      @Override
      public int compare(RepeatPendingInfo rhs, RepeatPendingInfo lhs) {
        return lhs.count - rhs.count;
      }
    });
    // Index 0 holds the highest count. With 20 pending tasks the threshold is 20 / 3 = 6 by
    // integer division, so a count of 6 qualifies.
    final RepeatPendingInfo topInfo = repeatPendingInfos.get(0);
    // A signature counts as repeated when it covers at least a third of the pending tasks.
    if (topInfo.count >= pendingTasks.size() / 3) {
      return topInfo;
    }
    return null;
  }

  /**
   * Returns -1 for an empty list so that analyze's positive check fails. Otherwise it returns the
   * block time of the head task only.
   */
  private static long getPendingTaskBlockTime(List<PendingTaskInfo> pendingTasks) {
    if (ACUtils.isEmpty(pendingTasks)) {
      return -1;
    }
    final PendingTaskInfo firstTask = pendingTasks.get(0);
    return firstTask.getBlockTime();
  }

  private static HistoryTaskInfo findTopFreezeTask(List<HistoryTaskInfo> historicalTasks) {
    return findTopTask(historicalTasks, new ITaskFilter() {
      @Override
      public boolean accept(HistoryTaskInfo info) {
        return isFreezeTask(info);
      }
    });
  }

  private static HistoryTaskInfo findTopHugeTask(List<HistoryTaskInfo> historicalTasks) {
    return findTopTask(historicalTasks, new ITaskFilter() {
      @Override
      public boolean accept(HistoryTaskInfo info) {
        return isHugeTask(info);
      }
    });
  }

  /**
   * Linear scan keeping the accepted task with the longest wall duration. Because of <=, a later
   * task of equal duration replaces an earlier one; for durations [300, 500, 500] the third task
   * wins. A null filter accepts nothing, so the result is null.
   */
  private static HistoryTaskInfo findTopTask(List<HistoryTaskInfo> historicalTasks, ITaskFilter filter) {
    if (ACUtils.isEmpty(historicalTasks)) {
      return null;
    }
    HistoryTaskInfo topTaskInfo = null;
    for (HistoryTaskInfo taskInfo : historicalTasks) {
      if (null != filter && filter.accept(taskInfo)) {
        if (null == topTaskInfo || topTaskInfo.getWallDuration() <= taskInfo.getWallDuration()) {
          topTaskInfo = taskInfo;
        }
      }
    }
    return topTaskInfo;
  }

  /**
   * When no historical freeze task exists, a running freeze task wins by default.
   */
  private static boolean isRunningTaskTopFreeze(TaskInfo runningTask, TaskInfo topFreezeTask) {
    return isFreezeTask(runningTask) && (null == topFreezeTask || runningTask.getWallDuration() >= topFreezeTask.getWallDuration());
  }

  private static boolean isRunningTaskTopHuge(TaskInfo runningTask, TaskInfo topHugeTask) {
    return isHugeTask(runningTask) && (null == topHugeTask || runningTask.getWallDuration() >= topHugeTask.getWallDuration());
  }

  /**
   * Builds a HUGE or FREEZE reason for one task. IS_RUNNING is true only for RunningTaskInfo
   * instances. FROM_IDLE_HANDLER is true when the message string starts with "IdleHandler:". The
   * stack picked by getMaxStackInfo is stored, passed to IntensiveTaskUtils.onNewReasonTask for
   * the IS_INTENSIVE flag, and reduced to a key frame. That frame, together with the message
   * string and the component name, forms the signature.
   */
  private static ReasonInfo getTaskReasonInfo(TaskInfo topTask, ReasonType reasonType) {
    final HashMap<String, Object> params = new HashMap<>();
    params.put(IS_RUNNING, topTask instanceof RunningTaskInfo);
    params.put(INDEX, topTask.getStartIndex());
    params.put(DURATION, topTask.getWallDuration());
    final String messageStr = topTask.getMessageStr();
    params.put(MESSAGE, messageStr);
    final boolean fromIdleHandler = !TextUtils.isEmpty(messageStr) && messageStr.startsWith("IdleHandler:");
    params.put(FROM_IDLE_HANDLER, fromIdleHandler);

    final StackKeyMethodGetter keyMethodGetter = new StackKeyMethodGetter(topTask.getThreadStackList());

    final StackInfo stackInfo = keyMethodGetter.getMaxStackInfo(topTask.getMessageStr());
    params.put(KEY_STACK_INFO, stackInfo);
    params.put(IS_INTENSIVE, IntensiveTaskUtils.onNewReasonTask(topTask, stackInfo));
    final StackTraceElement keyMethodMaybe = keyMethodGetter.extractKeyElement(stackInfo);

    return new ReasonInfo(reasonType, ReasonSignatureUtils.getTaskSignature(topTask.getMessageStr(), topTask.getComponentName(), keyMethodMaybe), params);
  }

  /**
   * Which task types count as huge is decided by the type's isHuge, not here. A null task or type
   * is never huge.
   */
  private static boolean isHugeTask(TaskInfo taskInfo) {
    return null != taskInfo && null != taskInfo.getType() && taskInfo.getType().isHuge();
  }

  /**
   * Only the exact FREEZE type matches, and a null task never does.
   */
  private static boolean isFreezeTask(TaskInfo taskInfo) {
    return null != taskInfo && TaskType.FREEZE.equals(taskInfo.getType());
  }

  private static ReasonInfo getUnknownReasonInfo(Map<String, Object> params, long blockTime) {
    params.put(BLOCK, blockTime);
    return new ReasonInfo(ReasonType.UNKNOWN, params);
  }

  private static ReasonInfo getMemoryReasonInfo(MemoryState memoryState) {
    final HashMap<String, Object> params = new HashMap<>();
    params.put(REASON, memoryState.getReason());
    return new ReasonInfo(ReasonType.MEMORY, params);
  }

  /**
   * Android sync barrier messages carry their token in arg1. When the task has no copied message,
   * the token is reported as 0.
   */
  private static ReasonInfo getBarrierReasonInfo(PendingTaskInfo barrierTask) {
    final HashMap<String, Object> params = new HashMap<>();
    params.put(INDEX, barrierTask.getIndex());
    final Message copyMessageObj = barrierTask.getCopyMessageObj();
    final int token = null == copyMessageObj ? 0 : copyMessageObj.arg1;
    params.put(TOKEN, token);
    params.put(BLOCK, barrierTask.getBlockTime());
    return new ReasonInfo(ReasonType.BARRIER, ReasonSignatureUtils.getPendingTaskInfoSignature(barrierTask), params);
  }

  /**
   * Each deadlocked thread is stored under "0", "1", and so on, in the map's iteration order. The
   * Thread keys themselves are not kept, only the name and stack from each LostThreadInfo.
   */
  private static ReasonInfo getDeadLockReasonInfo(Map<Thread, LostThreadInfo> deadLockMap) {
    final HashMap<String, Object> params = new HashMap<>();
    int index = 0;
    for (LostThreadInfo info : deadLockMap.values()) {
      final LostThreadSummaryInfo summaryInfo = new LostThreadSummaryInfo(info.getName(), info.getStackTraceElements(), true);
      params.put(String.valueOf(index), summaryInfo);
      index++;
    }
    return new ReasonInfo(ReasonType.DEADLOCK, params);
  }

  /**
   * Reports the group's size next to the queue length so a reader can see the share; for example,
   * 8 of 20. The group's signature becomes the reason signature.
   */
  private static ReasonInfo getRepeatReasonInfo(List<PendingTaskInfo> pendingInfoList, RepeatPendingInfo repeatPendingInfo) {
    final HashMap<String, Object> params = new HashMap<>();
    params.put(REPEAT_COUNT, repeatPendingInfo.count);
    params.put(TOTAL_COUNT, pendingInfoList.size());
    return new ReasonInfo(ReasonType.REPEAT, repeatPendingInfo.signature, params);
  }

  /**
   * Predicate that findTopTask applies to each historical task before comparing durations.
   */
  public interface ITaskFilter {
    boolean accept(HistoryTaskInfo info);
  }
}
