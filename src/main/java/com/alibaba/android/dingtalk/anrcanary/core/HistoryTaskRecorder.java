/*
 * Records a rolling history of main-looper message execution for ANR analysis. In start(), a
 * listener is registered on the main LooperMonitor; it drives dispatchStart and dispatchEnd, which
 * time each message and fold consecutive ordinary messages into one aggregate header. Huge, key
 * and freeze messages are split out with stacks taken from a StackSampler, and gaps between
 * messages become idle entries. Entries are appended to a list that is trimmed to the last 20
 * seconds by end time. getHistoryTaskInfoList returns copies of the list plus the still-open
 * aggregate, and dumpRunningTaskInfo describes what the main thread is doing at the moment of the
 * call.
 */
package com.alibaba.android.dingtalk.anrcanary.core;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.dingtalk.anrcanary.ANRCanaryContext;
import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.monitor.FreezeTaskMonitor;
import com.alibaba.android.dingtalk.anrcanary.base.monitor.LooperMonitor;
import com.alibaba.android.dingtalk.anrcanary.base.stack.ForceThreadStackTraceGetterFactory;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.data.HistoryTaskInfo;
import com.alibaba.android.dingtalk.anrcanary.data.RunningTaskInfo;
import com.alibaba.android.dingtalk.anrcanary.data.StackTraceInfo;
import com.alibaba.android.dingtalk.anrcanary.data.TaskInfo;
import com.alibaba.android.dingtalk.anrcanary.data.TaskType;
import com.alibaba.android.dingtalk.anrcanary.reason.ComponentNameGetter;
import com.alibaba.android.dingtalk.anrcanary.sampler.StackSampler;
import com.alibaba.android.dingtalk.anrcanary.utils.ACBoost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Normal: 当前正在执行的普通 message
 * Key: 消息内容包含 ActivityThread$H 的任务
 * Huge: 耗时达到巨型任务阈值 && !debug 情况下的 message 执行信息
 * Aggregate: message 聚合任务，记录了 聚合任务总耗时、包含的message 数量
 * Idle: message 空转任务，用于标记主线程空转状态，记录时间跨度
 * Freeze: message 卡顿任务，根据采样堆栈判断
 */
public class HistoryTaskRecorder {

    /**
     * Initialized data
     */
    private boolean mHasStarted = false;
    /**
     * Entries are kept in insertion order; clearExpiredInfo only removes from the head, so expiry
     * relies on older entries sitting first and a LinkedList keeps those head removals cheap.
     */
    private final List<HistoryTaskInfo> mHistoryTaskInfoList = new LinkedList<>();

    /**
     * Work data
     */
    // 空转任务最小耗时
    private int mIdleTaskMinDuration;

    // 聚合任务最大耗时
    private int mAggregateTaskMaxDuration;

    // 巨型任务最小耗时
    private int mHugeTaskMinDuration;

    /**
     * Temp data
     */
    // start time info of one task
    private long mStartTime = 0L;
    private long mStartThreadTime = 0L;

    // end time info of one task
    private long mEndTime = 0L;
    /**
     * mEndTime and mEndThreadTime stay 0 until the first message ends, which makes checkIdleTask
     * skip the gap before the first message.
     */
    private long mEndThreadTime = 0;

    // task info
    private int mMessageIndex = 0;
    /**
     * Header of the current aggregate task
     */
    private HistoryTaskInfo mAggreHeaderTaskInfo;
    /**
     * Created in the constructor for the main looper's thread; dispatchStart and dispatchEnd tell
     * it where each message begins and ends, and the recorder later asks it for the samples inside
     * a time window.
     */
    private StackSampler mStackSampler;

    /**
     * records an idle task when the gap since the last message exceeds the idle threshold
     */
    private void checkIdleTask(long startUptimeMs, long startThreadTimeMs,
                               long lastEndTimeMs, long lastEndThreadTimeMs) {
        // A zero previous end means no message has finished yet, so there is no gap to measure.
        if (lastEndTimeMs <= 0 || lastEndThreadTimeMs <= 0) {
            return;
        }

        // Example: with a 1000 ms threshold, a message starting at 5600 after one ended at 4500
        // leaves a 1100 ms gap and records an idle task; a gap of exactly 1000 ms does not.
        if (startUptimeMs - lastEndTimeMs > mIdleTaskMinDuration) {
            onIdleTask(startUptimeMs, startThreadTimeMs,
                    lastEndTimeMs, lastEndThreadTimeMs);
        }
    }

    private void clearAggreHeaderTaskInfo() {
        mAggreHeaderTaskInfo = null;
    }

    private synchronized void clearExpiredInfo() {
        if (ACUtils.isEmpty(mHistoryTaskInfoList)) {
            return;
        }

        // Drops entries whose end time is more than 20 s before now, starting from the oldest; the
        // loop stops at the first unexpired entry, so anything behind it is kept even if older.
        // Removed entries are recycled and must not be used afterwards.
        long currentUptimeMs = SystemClock.uptimeMillis();
        HistoryTaskInfo taskInfo = mHistoryTaskInfoList.get(0);
        while (taskInfo != null &&
                currentUptimeMs - taskInfo.getEndTime() > 20000L) {
            mHistoryTaskInfoList.remove(0);
            taskInfo.recycle();
            if (mHistoryTaskInfoList.isEmpty()) {
                break;
            }
            taskInfo = mHistoryTaskInfoList.get(0);
        }
    }

    /**
     * Builds the live view of the gap since the last message for dumpRunningTaskInfo: the same
     * fake-idle and freeze classification as createIdleTaskInfo, but using every sample since
     * startUptimeMs and without the coarse freeze split.
     */
    private RunningTaskInfo createIdleRunningTaskInfo(long startUptimeMs, long startThreadTimeMs,
                                                      long endUptimeMs) {

        List<StackTraceInfo> stackTraceInfoList = mStackSampler.getThreadStackEntries(startUptimeMs);

        if (ACUtils.isTest()) {
            ACLog.t("createIdleRunningTaskInfo, stackSize = " + stackTraceInfoList.size() +
                    ", duration = " + (endUptimeMs - startUptimeMs));
        }

        // A gap counts as fake idle when the main thread was sampled running during it, meaning it
        // was busy outside any dispatched message; such a gap is reported as FREEZE or HUGE
        // instead of IDLE.
        boolean isFakeIdle = isFakeIdle(startUptimeMs, endUptimeMs, stackTraceInfoList);
        if (ACUtils.isTest()) {
            ACLog.t("createIdleRunningTaskInfo, isFakeIdle = " + isFakeIdle);
        }
        // fake idle task
        if (isFakeIdle) {
            boolean isFreeze = isFreezeTask(startUptimeMs, endUptimeMs, stackTraceInfoList);
            if (ACUtils.isTest()) {
                ACLog.t("createIdleRunningTaskInfo, isFreeze = " + isFreeze);
            }
            return isFreeze ?
                    new RunningTaskInfo(startUptimeMs, startThreadTimeMs, endUptimeMs, mMessageIndex, TaskType.FREEZE, "fakeIdle", ACUtils.isDebugging(), stackTraceInfoList, getCurStackTraceInfo(startUptimeMs)) :
                    new RunningTaskInfo(startUptimeMs, startThreadTimeMs, endUptimeMs, mMessageIndex, TaskType.HUGE, "fakeIdle", ACUtils.isDebugging(), stackTraceInfoList, getCurStackTraceInfo(startUptimeMs));
        }
        return new RunningTaskInfo(startUptimeMs, startThreadTimeMs, endUptimeMs, mMessageIndex, TaskType.IDLE, "", ACUtils.isDebugging(), Collections.<StackTraceInfo>emptyList(), getCurStackTraceInfo(startUptimeMs));
    }

    /**
     * The parameters come in as end first, then start: onIdleTask passes the current message's
     * start as the end and the previous message's end as the start, so the entry spans the gap
     * between the two messages.
     */
    private HistoryTaskInfo createIdleTaskInfo(long endUptimeMs, long endThreadTimeMs,
                                               long startUptimeMs, long startThreadTimeMs) {
        List<StackTraceInfo> stackTraceInfoList = getThreadStackEntries(startUptimeMs, endUptimeMs);
        if (ACUtils.isTest()) {
            ACLog.t("createIdleTaskInfo, stackSize = " + stackTraceInfoList.size() +
                    ", duration = " + (endUptimeMs - startUptimeMs));
        }
        if (ACUtils.isTestFreeze()) {
            // Test-only trimming keeps just the first and last samples. Example: with 6 samples
            // the loop removes indexes 4, 3, 2 and 1, leaving 0 and 5; lists of fewer than 5
            // samples are left whole.
            if (stackTraceInfoList.size() >= 5) {
                for (int i = stackTraceInfoList.size() - 2; i > 0; i--) {
                    stackTraceInfoList.remove(i);
                }
            }
        }
        boolean isFakeIdle = isFakeIdle(startUptimeMs, endUptimeMs, stackTraceInfoList);
        if (ACUtils.isTest()) {
            ACLog.t("createIdleTaskInfo, isFakeIdle = " + isFakeIdle);
        }
        // fake idle task
        if (isFakeIdle) {
            boolean isFreeze = isFreezeTask(startUptimeMs, endUptimeMs, stackTraceInfoList);
            if (ACUtils.isTest()) {
                ACLog.t("createIdleTaskInfo, isFreeze = " + isFreeze);
            }
            return isFreeze ?
                    HistoryTaskInfo.obtain(startUptimeMs, endUptimeMs,
                            startThreadTimeMs, endThreadTimeMs,
                            mMessageIndex, mMessageIndex, TaskType.FREEZE, "fakeIdle", stackTraceInfoList) :
                    HistoryTaskInfo.obtain(startUptimeMs, endUptimeMs,
                            startThreadTimeMs, endThreadTimeMs,
                            mMessageIndex, mMessageIndex, TaskType.HUGE, "fakeIdle", stackTraceInfoList);
        }

        // A true idle entry carries no stacks, but the sampled list is still used below to
        // estimate the freeze time.
        HistoryTaskInfo idleTaskInfo = HistoryTaskInfo.obtain(startUptimeMs, endUptimeMs,
                startThreadTimeMs, endThreadTimeMs,
                mMessageIndex, mMessageIndex, TaskType.IDLE, "", Collections.<StackTraceInfo>emptyList());

        long wallDuration = idleTaskInfo.getWallDuration();

        // for intensive task, freeze duration
        if (wallDuration >= 5000L) {
            // For gaps of 5 s or more, ACBoost derives a freeze-time wall duration from the
            // samples. If the remainder exceeds 5 s, it is stored as the coarse freeze duration
            // and the wall duration shrinks to the freeze part. Example: a wall time of 12000 and
            // a returned 4000 give a remainder of 8000, so the entry keeps wall 4000 and coarse
            // 8000.
            long freezeTaskWallDuration = ACBoost.getFreezeTaskWallDuration(wallDuration, stackTraceInfoList);
            long coarseFreezeDuration = wallDuration - freezeTaskWallDuration;
            if (coarseFreezeDuration > 5000L) {
                idleTaskInfo.setCoarseFreezeDuration(coarseFreezeDuration);
                idleTaskInfo.setWallDuration(freezeTaskWallDuration);
            }
        }

        return idleTaskInfo;
    }

    /**
     * Closes the message opened by dispatchStart. The previous end times are saved before being
     * overwritten, because an aggregate that precedes the current message must end where the
     * previous message ended.
     */
    private synchronized void dispatchEnd() {

        long lastEndUptimeMs = mEndTime;
        long lastEndThreadTimeMs = mEndThreadTime;
        mEndTime = SystemClock.uptimeMillis();
        mEndThreadTime = SystemClock.currentThreadTimeMillis();

        /**
         * 未处理耗时任务结束
         */
        if (mAggreHeaderTaskInfo != null) {
            // Huge is judged on the current message's own span, not the aggregate's, and never
            // applies while a debugger is attached.
            boolean isHugeTask = mEndTime - mStartTime >= mHugeTaskMinDuration
                    && !ACUtils.isDebugging();
            boolean isKeyTask = isKeyTask(mLatestMessageStr);

            // Huge and key messages go through onSingleTask, which records the open aggregate if
            // it holds earlier messages and then clears the header, so the next dispatchStart
            // opens a fresh one.
            if (isHugeTask) {
                if (isKeyTask) {
                    onSingleTask(mLatestMessageStr, lastEndUptimeMs, lastEndThreadTimeMs,
                            TaskType.HUGE_KEY);
                } else {
                    onSingleTask(mLatestMessageStr, lastEndUptimeMs, lastEndThreadTimeMs,
                            TaskType.HUGE);
                }
            } else {
                if (isKeyTask(mLatestMessageStr)) {
                    onSingleTask(mLatestMessageStr,
                            lastEndUptimeMs, lastEndThreadTimeMs, TaskType.KEY);
                } else {
                    // 聚合任务时长达到上限, 以当前 message 结尾
                    if (mEndTime - mAggreHeaderTaskInfo.getStartTime() >= mAggregateTaskMaxDuration
                            && mAggreHeaderTaskInfo.getStartIndex() != mMessageIndex) {
                        // The aggregate is cut only when it started at an earlier message index,
                        // so a single ordinary message never closes itself. The cut ends at the
                        // previous message, and the current message heads the new aggregate.
                        onAggregateTask(
                                mLatestMessageStr, lastEndUptimeMs, lastEndThreadTimeMs);
                    }
                }
            }
        }


        // The sampler is told of the end only after the stack lists above have been fetched for
        // this message.
        mStackSampler.dispatchEvent(false, mLatestMessageStr);
        // clear dispatching flag
        mInDispatching = false;
    }

    /**
     * The idle check must run before the index is incremented and before a new header is opened.
     * That way an idle gap closes the previous aggregate with the previous index and gets an index
     * of its own.
     */
    private synchronized void dispatchStart(String messageStr) {
        // set dispatching flag
        mInDispatching = true;

        // set current startTime
        mStartTime = SystemClock.uptimeMillis();
        mStartThreadTime = SystemClock.currentThreadTimeMillis();

        // must be first step
        checkIdleTask(mStartTime, mStartThreadTime,
                mEndTime, mEndThreadTime);

        // must be second step
        mStackSampler.dispatchEvent(true, messageStr);

        // current task is meaningful, then increase currentMessageId
        incrementMessageId();

        // A header is opened only when none is active, so consecutive ordinary messages share the
        // header created at the first of them.
        if (mAggreHeaderTaskInfo == null) {
            mAggreHeaderTaskInfo = HistoryTaskInfo.obtain(mStartTime,
                    mStartThreadTime, mMessageIndex, messageStr);
        }

        mLatestMessageStr = messageStr;
    }

    private List<StackTraceInfo> getThreadStackEntries(long startTime, long endTime) {
        return mStackSampler.getThreadStackEntries(startTime, endTime);
    }

    private void incrementMessageId() {
        // Wraps to 0 instead of going negative: incrementing Integer.MAX_VALUE yields
        // Integer.MIN_VALUE, which Math.max turns into 0.
        mMessageIndex = Math.max(0, ++mMessageIndex);
    }

    /**
     * Requires the gap to reach the huge threshold, no attached debugger, at least one sample, and
     * one sample that ACBoost considers running; null samples are skipped.
     */
    private boolean isFakeIdle(long startTimeMs, long endTimeMs, List<StackTraceInfo> stackTraceList) {
        if (endTimeMs - startTimeMs < mHugeTaskMinDuration) {
            return false;
        }

        if (ACUtils.isDebugging()) {
            return false;
        }

        if (ACUtils.isEmpty(stackTraceList)) {
            return false;
        }

        // fake idle when any sampled stack is running
        for (StackTraceInfo info : stackTraceList) {
            if (info == null) {
                continue;
            }
            if (ACBoost.isRunning(info.getStackTraceElements())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Never a freeze while debugging or under 5 s, and always a freeze when a span of 5 s or more
     * has no samples at all. Otherwise ACBoost checks each sample against the total duration and
     * the previous sample's wall time, and the last sample's wall time and interval decide the
     * remaining tail.
     */
    private static boolean isFreezeTask(long startTimeMs, long endTimeMs,
                                        List<StackTraceInfo> stackTraceList) {

        // for debug freeze optimize
        if (ACUtils.isDebugging()) {
            return false;
        }

        long wallDuration = endTimeMs - startTimeMs;

        // for freeze optimize
        if (wallDuration < 5000L) {
            return false;
        }

        if (ACUtils.isEmpty(stackTraceList)) {
            return true;
        }

        long stackWallTime = 0;
        long stackInterval = 0;
        for (StackTraceInfo info : stackTraceList) {

            if (ACBoost.isFreezeStackTrace(wallDuration, stackWallTime, info)) {
                return true;
            }

            stackWallTime = info.getWallTime();
            stackInterval = info.getInterval();
        }

        return ACBoost.isLastStackTraceFreeze(wallDuration, stackWallTime, stackInterval);
    }

    private static boolean isKeyTask(String messageStr) {
        return !TextUtils.isEmpty(messageStr)
                && messageStr.contains("ActivityThread$H");
    }

    /**
     * Only types whose isHuge is true can be promoted to FREEZE; every other type keeps its value.
     */
    private boolean needUpdateToFreeze(TaskType taskType, long startUptimeMs, long endUptimeMs,
                                       List<StackTraceInfo> stackTraceInfoList) {
        return taskType != null && taskType.isHuge()
                && isFreezeTask(startUptimeMs, endUptimeMs, stackTraceInfoList);
    }

    /**
     * Closes the aggregate at the previous message's end with index mMessageIndex - 1. It then
     * starts a new header from the current message, which has already finished but stays open so
     * later messages can merge into it.
     */
    private void onAggregateTask(String messageStr, long lastEndUptimeMs, long lastEndThreadTimeMs) {
        mAggreHeaderTaskInfo.setEndInfo(lastEndUptimeMs, lastEndThreadTimeMs,
                TaskType.AGGREGATE, mMessageIndex - 1,
                Collections.<StackTraceInfo>emptyList());
        recordTaskInfo(mAggreHeaderTaskInfo);
        mAggreHeaderTaskInfo = HistoryTaskInfo.obtain(mStartTime,
                mStartThreadTime, mMessageIndex, messageStr);
    }

    private void onIdleTask(long startUptimeMs, long startThreadTimeMs,
                            long lastEndTimeMs, long lastEndThreadTimeMs) {
        // add idle message id
        incrementMessageId();

        // The idle gap has already taken an index through incrementMessageId, so mMessageIndex - 1
        // below is the aggregate's last real message.
        HistoryTaskInfo taskInfo = createIdleTaskInfo(startUptimeMs, startThreadTimeMs,
                lastEndTimeMs, lastEndThreadTimeMs);
        // With an open aggregate, the aggregate is recorded before the idle entry so the list
        // stays in time order. The header is then cleared so dispatchStart opens a new one.
        if (mAggreHeaderTaskInfo == null) {
            recordTaskInfo(taskInfo);
        } else {
            // 聚合任务只记录耗时、任务个数，退化成普通任务时再记录完整信息
            mAggreHeaderTaskInfo.setEndInfo(lastEndTimeMs,
                    lastEndThreadTimeMs, TaskType.AGGREGATE,
                    mMessageIndex - 1, Collections.<StackTraceInfo>emptyList());
            recordTaskInfo(mAggreHeaderTaskInfo);
            recordTaskInfo(taskInfo);
            clearAggreHeaderTaskInfo();
        }
    }

    /**
     * When the header's start index equals the current index, the header began at this message: it
     * becomes the single entry, and its start time is used for the freeze check. Otherwise the
     * earlier messages are recorded as an aggregate ending at the previous message, and the
     * current message gets its own entry.
     */
    private void onSingleTask(String messageStr, long lastEndUptimeMs, long lastEndThreadTimeMs,
                              TaskType taskType) {
        // Stacks cover this message from its start to its end; mEndTime was already updated by
        // dispatchEnd.
        List<StackTraceInfo> stackTraceInfoList = getThreadStackEntries(mStartTime, mEndTime);

        if (ACUtils.isTestFreeze()) {
            if (stackTraceInfoList.size() >= 5) {
                for (int i = stackTraceInfoList.size() - 2; i > 0; i--) {
                    stackTraceInfoList.remove(i);
                }
            }
        }

        // standalone task
        if (mAggreHeaderTaskInfo.getStartIndex() == mMessageIndex) {
            TaskType newTaskType = needUpdateToFreeze(
                    taskType,
                    mAggreHeaderTaskInfo.getStartTime(),
                    mEndTime, stackTraceInfoList) ?
                    TaskType.FREEZE : taskType;
            mAggreHeaderTaskInfo.setEndInfo(mEndTime,
                    mEndThreadTime, newTaskType, mMessageIndex, stackTraceInfoList);
            recordTaskInfo(mAggreHeaderTaskInfo);
        }
        // aggregate task
        else {
            // previous is aggregate task
            mAggreHeaderTaskInfo.setEndInfo(lastEndUptimeMs,
                    lastEndThreadTimeMs, TaskType.AGGREGATE,
                    mMessageIndex - 1, Collections.<StackTraceInfo>emptyList());
            recordTaskInfo(mAggreHeaderTaskInfo);

            // current task
            TaskType newTaskType = needUpdateToFreeze(
                    taskType,
                    mStartTime,
                    mEndTime, stackTraceInfoList) ?
                    TaskType.FREEZE : taskType;
            HistoryTaskInfo historyTaskInfo = HistoryTaskInfo.obtain(mStartTime,
                    mEndTime,
                    mStartThreadTime,
                    mEndThreadTime,
                    mMessageIndex, mMessageIndex,
                    newTaskType,
                    messageStr, stackTraceInfoList);
            recordTaskInfo(historyTaskInfo);
        }
        clearAggreHeaderTaskInfo();
    }

    /**
     * Every entry passes through here. Expired entries are dropped first, then the debug flag and
     * component name are set before appending. Freeze entries also notify FreezeTaskMonitor on the
     * sub-thread handler with the total (wall plus coarse) and the coarse part; for example, wall
     * 4000 and coarse 8000 report 12000 and 8000.
     */
    private synchronized void recordTaskInfo(final HistoryTaskInfo taskInfo) {
        clearExpiredInfo();
        taskInfo.setDebugging(ACUtils.isDebugging());
        updateComponentName(taskInfo);
        mHistoryTaskInfoList.add(taskInfo);
        if (taskInfo.isFreezeTask()) {
            ANRCanaryContext.getSubThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    long CoarseFreezeDuration = taskInfo.getCoarseFreezeDuration();
                    FreezeTaskMonitor.notifyTaskFreeze(taskInfo.getWallDuration()
                            + CoarseFreezeDuration, CoarseFreezeDuration);
                }
            });
        }
    }

    private void updateComponentName(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return;
        }

        TaskType taskType = taskInfo.getType();
        // Component names are resolved only for huge or freeze types, from the task's stacks and
        // its message text.
        if (taskType == null || (!taskType.isHuge() && !taskType.isFreeze())) {
            return;
        }

        taskInfo.setComponentName(ComponentNameGetter.getComponentName(taskInfo.getThreadStackList(), taskInfo.getMessageStr()));
    }

    ////////////////////////////////////// Public Methods ///////////////////////////////////////

    /**
     * Temp data
     */
    private String mLatestMessageStr;
    /**
     * Set in dispatchStart and cleared at the end of dispatchEnd. dumpRunningTaskInfo and
     * getHistoryTaskInfoList use it to tell a running message from a looper between messages.
     */
    private volatile boolean mInDispatching = false;

    /**
     * Registered with the main LooperMonitor in start(). It forwards to the synchronized recorder
     * methods; the message string passed to dispatchEnd is ignored in favour of mLatestMessageStr.
     */
    private final LooperMonitor.LooperDispatchListener mLooperDispatchListener = new LooperMonitor.LooperDispatchListener() {
        @Override
        public void dispatchEnd(String messageStr) {
            HistoryTaskRecorder.this.dispatchEnd();
        }

        @Override
        public void dispatchStart(String messageStr) {
            HistoryTaskRecorder.this.dispatchStart(messageStr);
        }
    };

    /**
     * The sampler's interval is read from ANRCanaryContext, so the context must be initialized
     * before this recorder is constructed.
     */
    public HistoryTaskRecorder() {
        mStackSampler = new StackSampler(
                Looper.getMainLooper().getThread(),
                ANRCanaryContext.getStackSamplerInterval());
    }

    /**
     * While dispatching, the running message is classified as freeze first, then huge, then key,
     * else normal. Otherwise the time since the last end decides between a LOOPER entry and an
     * idle entry. Both non-dispatching branches advance mMessageIndex, so each such dump consumes
     * an index.
     */
    public synchronized RunningTaskInfo dumpRunningTaskInfo() {
        long currentUptime = SystemClock.uptimeMillis();
        RunningTaskInfo runningTaskInfo;
        if (mInDispatching) {
            List<StackTraceInfo> stackTraceInfoList = mStackSampler.getThreadStackEntries(mStartTime);
            boolean isFreeze = isFreezeTask(mStartTime, currentUptime, stackTraceInfoList);
            boolean isKeyTask = isKeyTask(mLatestMessageStr);
            // Unlike dispatchEnd, this requires strictly more than the threshold, read live from
            // ANRCanaryContext. A message that has run exactly the threshold is therefore not huge
            // here, while dispatchEnd's >= would count it.
            boolean isHugeTask = currentUptime - mStartTime >
                    ANRCanaryContext.getHugeTaskMinDuration() &&
                    !ACUtils.isDebugging();
            TaskType taskType = isFreeze ? TaskType.FREEZE :
                    (isHugeTask ? (isKeyTask ? TaskType.HUGE_KEY : TaskType.HUGE) :
                            (isKeyTask ? TaskType.KEY : TaskType.NORMAL));
            runningTaskInfo = new RunningTaskInfo(mStartTime, mStartThreadTime,
                    currentUptime, mMessageIndex, taskType,
                    mLatestMessageStr, ACUtils.isDebugging(), stackTraceInfoList, getCurStackTraceInfo(mStartTime));
        } else {
            long currentDuration = currentUptime - mEndTime;
            if (currentDuration < ANRCanaryContext.getIdleTaskMinDuration()) {
                incrementMessageId();
                runningTaskInfo = new RunningTaskInfo(mEndTime, mEndThreadTime,
                        currentUptime, mMessageIndex, TaskType.LOOPER,
                        "", ACUtils.isDebugging(), Collections.<StackTraceInfo>emptyList(), getCurStackTraceInfo(mEndTime));
            } else {
                incrementMessageId();
                runningTaskInfo = createIdleRunningTaskInfo(mEndTime, mEndThreadTime,
                        currentUptime);
            }
        }
        updateComponentName(runningTaskInfo);
        return runningTaskInfo;
    }

    /**
     * Fetches the main thread's stack now through the forced stack getter and stamps it with the
     * current uptime and the given start time.
     */
    public StackTraceInfo getCurStackTraceInfo(long startTime) {
        Thread cur = Looper.getMainLooper().getThread();
        long currentTimeMillis = SystemClock.uptimeMillis();
        return StackTraceInfo.obtain(0, ForceThreadStackTraceGetterFactory.getImpl().get(cur), cur.getState(), cur.getState()
                , currentTimeMillis, startTime);
    }

    /**
     * Returns new HistoryTaskInfo copies, so callers never hold the entries that clearExpiredInfo
     * later recycles.
     */
    public synchronized List<HistoryTaskInfo> getHistoryTaskInfoList() {

        // 过期数据需要清除
        clearExpiredInfo();

        if (mHistoryTaskInfoList.isEmpty()) {
            return Collections.emptyList();
        }

        List<HistoryTaskInfo> tmp = new ArrayList<>();
        for (HistoryTaskInfo task : mHistoryTaskInfoList) {
            if (null == task) {
                continue;
            }
            HistoryTaskInfo copy = new HistoryTaskInfo();
            copy.copyFrom(task);
            tmp.add(copy);
        }
        // The still-open aggregate is appended as a copy closed at the last end time. While a
        // message is dispatching, that message's index is excluded because it has not ended yet.
        if (null != mAggreHeaderTaskInfo) {
            HistoryTaskInfo copy = new HistoryTaskInfo();
            copy.copyFrom(mAggreHeaderTaskInfo);
            int endIndex = mInDispatching ? mMessageIndex - 1 : mMessageIndex;
            copy.setEndInfo(mEndTime, mEndThreadTime,
                    TaskType.AGGREGATE, endIndex, Collections.<StackTraceInfo>emptyList());
            tmp.add(copy);
        }
        return tmp;
    }

    public void release() {
        mStackSampler.release();
    }

    public void start() {
        // Repeated start calls are ignored. The thresholds below are cached here and used by
        // dispatchEnd, isFakeIdle and checkIdleTask.
        if (mHasStarted) {
            ACLog.i("HistoryTaskRecorder, repeat start!");
            return;
        }

        mHasStarted = true;

        mAggregateTaskMaxDuration = ANRCanaryContext.getAggregateTaskMaxDuration();

        mHugeTaskMinDuration = ANRCanaryContext.getHugeTaskMinDuration();

        mIdleTaskMinDuration = ANRCanaryContext.getIdleTaskMinDuration();

        mStackSampler.start();

        LooperMonitor.getMainMonitor().addListener(mLooperDispatchListener);
    }

    public void stop() {
        mHasStarted = false;
        mStackSampler.stop();
    }
}
