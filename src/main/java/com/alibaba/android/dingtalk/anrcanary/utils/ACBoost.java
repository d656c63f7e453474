/*
 * Static helpers for stall analysis: finding deadlocked threads, telling whether a stack's top
 * frame is a poll method, estimating a task's freeze time from sampled stacks, and running work
 * off the main thread. checkDeadLock gathers BLOCKED threads with annotated stacks, passes them to
 * a cycle checker and keeps only the threads that lie in a cycle. getFreezeTaskWallDuration walks
 * samples in order and asks isFreezeStackTrace about each one, then asks isLastStackTraceFreeze
 * about the tail after the last sample.
 */
package com.alibaba.android.dingtalk.anrcanary.utils;

import android.util.Log;

import com.alibaba.android.dingtalk.anrcanary.ANRCanaryContext;
import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.lost.LostThreadInfo;
import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.base.stack.StackTraceFallbackManager;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.dag.DagCircleChecker;
import com.alibaba.android.dingtalk.anrcanary.dag.DagNode;
import com.alibaba.android.dingtalk.anrcanary.data.StackTraceInfo;
import com.alibaba.android.dingtalk.anrcanary.interfaces.PollMethod;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACBoost {
  private static final PollMethod NATIVE_POLL_ONCE_METHOD =
      new PollMethod("android.os.MessageQueue", "nativePollOnce");

  /**
   * Returns an empty map when annotated stacks are unsupported, when the thread list is null or
   * when no cycle is found; otherwise it returns only the blocked threads that take part in a
   * cycle.
   */
  public static Map<Thread, LostThreadInfo> checkDeadLock() {
    if (!StackTraceFallbackManager.isSystemSupportAnnotatedThreadStackTrace()) {
      return Collections.emptyMap();
    }

    Thread[] allThreads = ACUtils.getAllThreads();
    if (allThreads == null) {
      return Collections.emptyMap();
    } else {
      ACLog.i("ACBoost: checkDeadLock, allThreadCount = " + allThreads.length);
    }

    Map<Thread, LostThreadInfo> blockedThreadMap = new ConcurrentHashMap<>();

    for (Thread thread : allThreads) {
      if (thread == null) {
        continue;
      }

      // The calling thread and the library's own "ANRCanary-" threads are left out of the graph.
      if (Thread.currentThread().equals(thread)) {
        continue;
      }

      if (thread.getName().startsWith("ANRCanary-")) {
        continue;
      }

      Thread.State threadState;
      // getState can throw here; such a thread is logged and skipped rather than ending the whole
      // check.
      try {
        threadState = thread.getState();
      } catch (Exception e) {
        ACLog.i(
            "ACBoost: checkDeadLock, thread = " + thread.getName() + ", " +
            Log.getStackTraceString(e));
        continue;
      }

      if (Thread.State.BLOCKED.equals(threadState)) {
        AnnotatedStackTraceElement[] stackTraces = ACUtils.getAnnotatedThreadStack(thread);
        blockedThreadMap.put(thread, new LostThreadInfo(thread.getName(), stackTraces, threadState));
      }
    }

    ACLog.i("ACBoost: checkDeadLock, blockedThreadCount = " + blockedThreadMap.size());

    DagCircleChecker<LostThreadInfo> dagCircleChecker = new DagCircleChecker<>();
    List<List<DagNode<LostThreadInfo>>> circleNodeList = dagCircleChecker.check(blockedThreadMap.values());
    ACLog.i("ACBoost: checkDeadLock, circleNodeList = " + (circleNodeList == null ? 0 : circleNodeList.size()));
    if (ACUtils.isEmpty(circleNodeList)) {
      return Collections.emptyMap();
    }

    // Each node's extra is the LostThreadInfo passed in, so marking it here marks the value stored
    // in blockedThreadMap.
    for (List<DagNode<LostThreadInfo>> circleNodeLost : circleNodeList) {
      if (ACUtils.isEmpty(circleNodeLost)) {
        continue;
      }
      for (DagNode<LostThreadInfo> dagNode : circleNodeLost) {
        LostThreadInfo extra = dagNode.getExtra();
        if (extra != null) {
          extra.setDeadLock(true);
        }
      }
    }

    // Removes every blocked thread not marked in a cycle, so a thread that waits on a deadlock
    // without being part of it is dropped.
    Iterator<Map.Entry<Thread, LostThreadInfo>> iterator = blockedThreadMap.entrySet().iterator();
    while (iterator.hasNext()) {
      if (!iterator.next().getValue().isDeadLock()) {
        iterator.remove();
      }
    }
    return blockedThreadMap;
  }

  /**
   * False for an empty stack or when the top frame is MessageQueue.nativePollOnce, the looper's
   * wait for the next message.
   */
  public static boolean isRunning(AnnotatedStackTraceElement[] stackTraces) {
    if (ACUtils.isEmpty(stackTraces)) {
      return false;
    }

    if (NATIVE_POLL_ONCE_METHOD.isMatch(stackTraces[0])) {
      return false;
    }

    return true;
  }

  /**
   * Like isRunning, but checks the top frame against the configurable poll-method set and logs
   * which one matched.
   */
  public static boolean isRunningStack(String threadName, AnnotatedStackTraceElement[] stackTraces) {
    if (ACUtils.isEmpty(stackTraces)) {
      ACLog.d("name=" + threadName + ", EmptyStack");
      return false;
    }

    final AnnotatedStackTraceElement stackTrace = stackTraces[0];
    for (PollMethod pollMethod : ANRCanaryContext.getPollMethodSet()) {
      if (pollMethod.isMatch(stackTrace)) {
        ACLog.d("name=" + threadName + ", PollStack:" + pollMethod);
        return false;
      }
    }

    return true;
  }

  public static boolean isHugeFreezeTask(long wallDuration) {
    // The threshold is strict, and while a debugger is attached the result is always false.
    if (wallDuration > ANRCanaryContext.getHugeTaskMinDuration()) {
      if (!ACUtils.isDebugging()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each freeze sample adds only its interval plus suspend time, and each other sample adds the
   * whole gap since the previous sample. The tail up to wallDuration is added only if it is not a
   * freeze. Example: wallDuration 900, samples (wallTime 100, interval 100) and (600, 100), no
   * suspend: the first adds 100, the second is a freeze (600-100-100=400 >= 300) and adds 100.
   * With an extend factor of 1 the 300 ms tail is a freeze, so the result is 200.
   */
  public static long getFreezeTaskWallDuration(long wallDuration, List<StackTraceInfo> stackTraceInfoList) {
    if (ACUtils.isEmpty(stackTraceInfoList) || wallDuration <= 0) {
      return 0L;
    }
    long freezeDuration = 0;
    long lastPseudoWallTime = 0;
    long lastInterval = 0;
    for (StackTraceInfo stackTraceInfo : stackTraceInfoList) {
      if (stackTraceInfo == null) {
        continue;
      }
      final boolean isFreezeStackTrace = isFreezeStackTrace(wallDuration, lastPseudoWallTime, stackTraceInfo);
      long pseudoWallTime = stackTraceInfo.getWallTime();
      if (isFreezeStackTrace) {
        freezeDuration += stackTraceInfo.getInterval();
        long stackSuspendTime = stackTraceInfo.getSuspendTime();
        // suspend times of 10s or more are counted as 30ms
        if (stackSuspendTime >= 10 * 1000) {
          stackSuspendTime = 30;
        }
        freezeDuration += stackSuspendTime;
      } else {
        long pti = pseudoWallTime - lastPseudoWallTime;
        freezeDuration += pti;
      }
      lastInterval = stackTraceInfo.getInterval();
      lastPseudoWallTime = pseudoWallTime;
    }
    if (!isLastStackTraceFreeze(wallDuration, lastPseudoWallTime, lastInterval)) {
      freezeDuration += wallDuration - lastPseudoWallTime;
    }
    return freezeDuration;
  }

  /**
   * A sample is a freeze when its suspend time reaches 10 s, or when the gap not explained by its
   * interval and suspend time is at least a third of wallDuration, using integer division.
   */
  public static boolean isFreezeStackTrace(long wallDuration, long lastPseudoWallTime, StackTraceInfo stackTraceInfo) {
    long suspendTime = stackTraceInfo.getSuspendTime();
    if (suspendTime >= 10 * 1000) {
      return true;
    }
    return stackTraceInfo.getWallTime() - stackTraceInfo.getInterval() - suspendTime
        - lastPseudoWallTime >= wallDuration / 3;
  }

  public static boolean isLastStackTraceFreeze(long wallDuration, long lastPseudoWallTime, long lastInterval) {
    // The tail is a freeze when it is at least twice the last interval times the extend factor.
    if (wallDuration - lastPseudoWallTime >= lastInterval * ANRCanaryContext.getStackSamplerIntervalExtendFactor() * 2) {
      return true;
    }
    return false;
  }

  /**
   * Null is ignored; on the main thread the runnable is posted to the sub-thread handler, and on
   * any other thread it runs at once on the caller's thread.
   */
  public static void runOnSubThread(Runnable runnable) {
    if (runnable == null) {
      return;
    }

    if (ACUtils.isMainThread()) {
      ANRCanaryContext.getSubThreadHandler().post(runnable);
    } else {
      runnable.run();
    }
  }

}
