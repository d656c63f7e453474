/*
 * Works out which thread and which stack frame best explain an ANR, from the thread dump in an ANR
 * process-exit record. analyzeDiagnosisANRInfo filters out records from other processes or without
 * a trace, then parseTraceANRReason parses the dump with DiagnosisThreadInfoParser.
 * parseStackANRReason starts from the main thread and, when no cycle is found, follows held-lock
 * owners or launch-blocking sub-threads to a key thread. The key frame comes from the first stack
 * frame of that key thread that StackTraceAggregationKeyGenerator does not ignore.
 */
package com.alibaba.android.dingtalk.anrcanary.reason;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.RequiresApi;

import com.alibaba.android.dingtalk.anrcanary.ANRCanaryContext;
import com.alibaba.android.dingtalk.anrcanary.base.aggre.Result;
import com.alibaba.android.dingtalk.anrcanary.base.aggre.StackTraceAggregationKeyGenerator;
import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.dag.DagCircleChecker;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRReason;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRThreadInfo;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRType;
import com.alibaba.android.dingtalk.anrcanary.interfaces.ILaunchBlockProvider;
import com.alibaba.android.dingtalk.diagnosis.base.ANRProcessExitInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiagnosisANRAnalyzer {
    /**
     * Dump thread id of the main thread; parseStackANRReason looks up this id (written there as
     * the literal 1) as its starting point.
     */
    public static final int MAIN_THREAD_ID = 1;

    /**
     * Exit records only carry a trace from API 30 on, so older devices get the empty reason
     * without parsing.
     */
    public static DiagnosisANRReason analyzeDiagnosisANRInfo(Context context, ANRProcessExitInfo processExitInfo) {
        if (Build.VERSION.SDK_INT < 30) {
            return DiagnosisANRReason.REASON_EMPTY;
        }
        return analyzeDiagnosisANRInfo(processExitInfo, context.getPackageName());
    }

    /**
     * Climbs the chain of "held by thread" owners to its top and returns that topmost owner, or
     * null if this thread waits on nothing or its owner is not in the array. Example: main waits
     * on a lock held by thread 5, and thread 5 waits on a lock held by 12, which waits on nothing,
     * so 12 is returned. There is no visited set, so the held-by chain must be acyclic.
     */
    private static DiagnosisANRThreadInfo findHeldParentThread(DiagnosisANRThreadInfo anrThreadInfo, SparseArray<DiagnosisANRThreadInfo> threadInfoArray) {
        DiagnosisANRThreadInfo parentThreadInfo;
        if (!anrThreadInfo.isHeldState() || (parentThreadInfo = threadInfoArray.get(anrThreadInfo.getHeldParentThreadId())) == null) {
            return null;
        }
        DiagnosisANRThreadInfo grandFatherThreadInfo = findHeldParentThread(parentThreadInfo, threadInfoArray);
        return grandFatherThreadInfo != null ? grandFatherThreadInfo : parentThreadInfo;
    }

    private static DiagnosisANRThreadInfo findLaunchBlockThread(DiagnosisANRThreadInfo anrThreadInfo, SparseArray<DiagnosisANRThreadInfo> threadInfoArray, List<DiagnosisANRThreadInfo> threadInfos) {
        ILaunchBlockProvider launchBlockProvider = ANRCanaryContext.getLaunchBlockProvider();
        // Only a thread the provider calls launch-blocked is examined; otherwise the caller falls
        // back to the ANR thread itself.
        if (!launchBlockProvider.isLaunchBlocked(anrThreadInfo)) {
            return null;
        }
        List<DiagnosisANRThreadInfo> blockThreads = new ArrayList<>();
        for (DiagnosisANRThreadInfo childThreadInfo : threadInfos) {
            if (!childThreadInfo.equals(anrThreadInfo)) {
                if (launchBlockProvider.isBlockSubThread(childThreadInfo)) {
                    blockThreads.add(childThreadInfo);
                }
            }
        }
        if (!ACUtils.isEmpty(blockThreads)) {
            // The provider also serves as the comparator, and the element it sorts first is taken
            // as the deepest blocking thread.
            Collections.sort(blockThreads, launchBlockProvider);
            DiagnosisANRThreadInfo deepestBlockThread = blockThreads.get(0);
            // If the blocking sub-thread is itself waiting on a lock, its topmost lock owner is
            // blamed rather than the sub-thread.
            DiagnosisANRThreadInfo heldParentThread = findHeldParentThread(deepestBlockThread, threadInfoArray);
            if (heldParentThread == null) {
                heldParentThread = deepestBlockThread;
            }
            return heldParentThread;
        }
        return null;
    }

    /**
     * Order of preference: the topmost held-lock owner, then a launch-blocking sub-thread, then
     * the ANR thread itself, so the result is never null for a non-null input.
     */
    public static DiagnosisANRThreadInfo getANRKeyThreadInfo(DiagnosisANRThreadInfo anrThreadInfo, SparseArray<DiagnosisANRThreadInfo> threadInfoArray, List<DiagnosisANRThreadInfo> threadInfos) {
        DiagnosisANRThreadInfo threadInfo = findHeldParentThread(anrThreadInfo, threadInfoArray);
        if (threadInfo != null) {
            return threadInfo;
        }
        DiagnosisANRThreadInfo launchBlockThread = findLaunchBlockThread(anrThreadInfo, threadInfoArray, threadInfos);
        if (launchBlockThread != null) {
            return launchBlockThread;
        }
        return anrThreadInfo;
    }

    /**
     * Scans from the top frame down and returns the key of the first frame not marked
     * IGNORE_ELEMENT; if that first non-ignored frame is IGNORE_BOTTOM, the result is empty. Null
     * elements are skipped, and an empty or all-ignored stack gives "".
     */
    private static String getTopStackElementKey(AnnotatedStackTraceElement[] stackTrace) {
        Result frameKey;
        if (ACUtils.isEmpty(stackTrace)) {
            return "";
        }
        for (AnnotatedStackTraceElement annotatedStackTraceElement : stackTrace) {
            if (annotatedStackTraceElement != null && !Result.IGNORE_ELEMENT.equals(frameKey = StackTraceAggregationKeyGenerator.getStackTraceFrameKeyString(StackTraceAggregationKeyGenerator.ANNOTATED_STACK_FRAME_GETTER.getFrame(annotatedStackTraceElement), true))) {
                return Result.IGNORE_BOTTOM.equals(frameKey) ? "" : frameKey.getFrameKey();
            }
        }
        return "";
    }

    public static DiagnosisANRReason parseStackANRReason(SparseArray<DiagnosisANRThreadInfo> threadInfoArray, List<DiagnosisANRThreadInfo> threadInfos) {
        // Thread id 1 is the main thread; without it there is no starting point.
        DiagnosisANRThreadInfo keyThreadInfo = threadInfoArray.get(1);
        if (keyThreadInfo == null) {
            return DiagnosisANRReason.REASON_UNKNOWN;
        }
        // Owner chains are walked only when the checker reports nothing, because
        // findHeldParentThread recurses endlessly on a cycle; when a cycle is found the main
        // thread is kept as the key thread and the reason is flagged as a deadlock.
        boolean isEmptycycles = ACUtils.isEmpty(new DagCircleChecker().check(threadInfos));
        boolean hasDeadLock = true ^ isEmptycycles;
        if (isEmptycycles) {
            keyThreadInfo = getANRKeyThreadInfo(keyThreadInfo, threadInfoArray, threadInfos);
        }
        String topStackElementKey = getTopStackElementKey(keyThreadInfo.getStackTraceElements());
        // An empty frame key marks the type UNKNOWN; otherwise the type is STACK.
        return new DiagnosisANRReason.Builder().type(TextUtils.isEmpty(topStackElementKey) ? DiagnosisANRType.UNKNOWN : DiagnosisANRType.STACK).hasDeadLock(hasDeadLock).threadName(keyThreadInfo.getName()).threadId(keyThreadInfo.getThreadId()).keyElement(topStackElementKey).build();
    }

    public static DiagnosisANRReason parseTraceANRReason(String trace) {
        SparseArray<DiagnosisANRThreadInfo> threadInfoArray = new DiagnosisThreadInfoParser(trace).getThreadInfoArray();
        if (ACUtils.isEmpty(threadInfoArray)) {
            return DiagnosisANRReason.REASON_EMPTY;
        }
        List<DiagnosisANRThreadInfo> threadInfoList = new ArrayList<>();
        // SparseArray.valueAt walks entries in ascending key order, so the list is ordered by
        // thread id.
        for (int i = 0; i < threadInfoArray.size(); i++) {
            threadInfoList.add(threadInfoArray.valueAt(i));
        }
        // One non-native thread is enough to analyse the Java stacks; REASON_NATIVE is returned
        // only when every parsed thread is native.
        for (DiagnosisANRThreadInfo threadInfo : threadInfoList) {
            if (!threadInfo.isNativeStack()) {
                return parseStackANRReason(threadInfoArray, threadInfoList);
            }
        }
        return DiagnosisANRReason.REASON_NATIVE;
    }

    @RequiresApi(api = 30)
    public static DiagnosisANRReason analyzeDiagnosisANRInfo(ANRProcessExitInfo processExitInfo, String packageName) {
        String processName = processExitInfo.getProcessName();
        // An empty process name passes this check; a non-empty name that does not contain the app
        // package is reported as REASON_DARK_INDUSTRY before the trace is read.
        if (!TextUtils.isEmpty(processName) && !processName.contains(packageName)) {
            return DiagnosisANRReason.REASON_DARK_INDUSTRY;
        }
        String trace = processExitInfo.getTrace();
        if (TextUtils.isEmpty(trace)) {
            return DiagnosisANRReason.REASON_EMPTY;
        }
        return parseTraceANRReason(trace);
    }
}
