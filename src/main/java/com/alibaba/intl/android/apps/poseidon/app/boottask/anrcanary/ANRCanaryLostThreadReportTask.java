/*
 * Turns detector results about stuck threads into error reports: onLostThreadDetected first
 * filters the dead-lock and dead-loop maps into string-keyed maps, then sends one report per
 * surviving dead-loop thread and one combined report for the whole dead-lock set through
 * BizErrorReporter. Filtering drops dead loops below the HIGH degree, stacks matched by the
 * whitelist or too shallow, and any case whose key was already reported. The static set of
 * reported keys is shared by both paths and lives as long as the process, so a given case is
 * reported at most once per process run.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.alibaba.android.dingtalk.anrcanary.base.lost.LostThreadInfo;
import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACAppUtil;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.base.utils.LostThreadException;
import com.alibaba.android.dingtalk.anrcanary.lost.DeadLoopDegree;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.ha.bizerrorreporter.BizErrorReporter;
import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;
import com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary.pojo.LostThreadBizErrorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 捕获 LostThread 异常统一通过 BizErrorReporter 上报
 */
public class ANRCanaryLostThreadReportTask {

	private static final String TAG = "ANRCanaryLostThreadReportTask";

	private static final String DEAD_LOOP_PREFIX = "DEAD_LOOP : ";
	private static final String DEAD_LOCK_PREFIX = "DEAD_LOCK : ";
	/**
	 * Substrings searched for in each stack frame; a dead-loop stack containing any of them is not
	 * reported.
	 */
	private static final List<String> DEAD_LOOP_WHITE_LIST = new ArrayList<>();

	static {
		DEAD_LOOP_WHITE_LIST.add("java.util.concurrent.locks.LockSupport.park");
	}

	/**
	 * Keys already reported in this process; dead-loop keys look like "123false45" and dead-lock
	 * keys like "[123true45, 678true90]", so the two kinds never collide.
	 */
	private static final HashSet<String> mAlarmedLostThreadSet = new HashSet<>();

	/**
	 * 触发结果回调
	 *
	 * @param detectType     触发类型
	 * @param mapLostLocked  键为死锁线程，值为对应死锁线程信息
	 * @param mapLostLoop    键为死循环线程，值为对应死循环线程信息
	 * @param deadLoopDegree 死循环判定级别描述
	 */
	public static void onLostThreadDetected(String detectType,
											@Nullable final Map<Thread, LostThreadInfo> mapLostLocked,
											@Nullable final Map<Thread, LostThreadInfo> mapLostLoop,
											final DeadLoopDegree deadLoopDegree) {
		// Both filters run before either commit, and each filter records its keys in the shared
		// set as it goes, so a case counts as reported before anything is sent.
		Map<String, LostThreadInfo> deadLockMap = filterDeadLockMapInfo(mapLostLocked);
		Map<String, LostThreadInfo> deadLoopMap = filterDeadLoopMapInfo(mapLostLoop, deadLoopDegree);
		commitDeadLoop(detectType, deadLoopMap);
		commitDeadLock(detectType, deadLockMap);
	}

	/**
	 * 检查结果上报前过滤处理
	 * 1 根据 key 去重复
	 * 2 根据 白名单名单过滤 异常信息
	 *
	 * @param deadLoopDegree    死循环判定级别，仅 HIGH 级别上报
	 */
	private static Map<String, LostThreadInfo> filterDeadLoopMapInfo(@Nullable final Map<Thread, LostThreadInfo> map,
															   final DeadLoopDegree deadLoopDegree) {
		// Any degree other than HIGH, null included, yields an empty map without touching the
		// reported set.
		if (!DeadLoopDegree.HIGH.equals(deadLoopDegree)) {
			// 过滤判定级别
			return Collections.EMPTY_MAP;
		}
		if (ACUtils.isEmpty(map)) {
			return Collections.EMPTY_MAP;
		}
		final Map<String, LostThreadInfo> newMap = new HashMap<>();
		for (Map.Entry<Thread, LostThreadInfo> entry : map.entrySet()) {
			final Thread lostThread = entry.getKey();
			final LostThreadInfo lostThreadInfo = entry.getValue();
			final AnnotatedStackTraceElement[] annotatedStackTraceElementList = lostThreadInfo.getStackTraceElements();
			if (isInDeadLoopWhiteList(annotatedStackTraceElementList)) {
				// 过滤白名单
				continue;
			}
			// The dedup key joins the thread's hash code with the stack's aggregation key; e.g.
			// hash 123 and caseKey 45 give "123false45", so the same thread seen again with
			// another stack gets a new key.
			final int caseKey = ACUtils.getStacktraceAggregationKey(annotatedStackTraceElementList);
			final String alarmedKey = getLostThreadKey(lostThread, false, caseKey);
			if (!mAlarmedLostThreadSet.contains(alarmedKey)) {
				// 过滤重复
				mAlarmedLostThreadSet.add(alarmedKey);
				// Report keys use the thread name instead of its hash, e.g. caseKey 45 on a thread
				// named "main" gives "case:45:main".
				final String mapKey = getLostThreadMapKey(lostThread, caseKey);
				newMap.put(mapKey, lostThreadInfo);
			}
		}
		return newMap;
	}

	/**
	 * The boolean concatenates as "true" or "false", keeping dead-lock and dead-loop keys for one
	 * thread and stack apart.
	 */
	private static String getLostThreadKey(final Thread lostThread, final boolean isDeadLock, final int caseKey) {
		return String.valueOf(lostThread.hashCode()) + isDeadLock + caseKey;
	}

	private static String getLostThreadMapKey(final Thread lostThread, final int caseKey) {
		return "case:"
			+ caseKey
			+ ":"
			+ lostThread.getName();
	}

	/**
	 * 检测 lost 线程是否在白名单中
	 *
	 * @param annotatedStackTraceElementList lost 锁住的 stack
	 */
	private static boolean isInDeadLoopWhiteList(@Nullable final AnnotatedStackTraceElement[] annotatedStackTraceElementList) {
		// A null or empty stack is not whitelisted, so it still goes on to dedup and reporting.
		if (ACUtils.isEmpty(annotatedStackTraceElementList)) {
			return false;
		}
		// 栈深度不超过3的一定是未采样到完整的栈，忽略
		if (annotatedStackTraceElementList.length <= 3) {
			return true;
		}
		for (AnnotatedStackTraceElement element : annotatedStackTraceElementList) {
			// Null elements and elements without an inner frame are skipped; matching is done on
			// the element's string form.
			final StackTraceElement stackTraceElementInner = element == null ? null : element.getStackTraceElement();
			if (stackTraceElementInner == null) {
				continue;
			}
			for (String deadLoopWhiteItem : DEAD_LOOP_WHITE_LIST) {
				if (element.toString().contains(deadLoopWhiteItem)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void commitDeadLoop(String detectType, @Nullable final Map<String, LostThreadInfo> map) {
		// Each surviving dead-loop thread becomes its own report, whose detail JSON holds just
		// that one entry and whose throwable carries that thread's stack.
		for (Map.Entry<String, LostThreadInfo> entry : map.entrySet()) {
			final LostThreadInfo lostThreadInfo = entry.getValue();
			if (lostThreadInfo == null) {
				continue;
			}
			final String mapKey = entry.getKey();
			final LostThreadBizErrorModel statisticModel = new LostThreadBizErrorModel();
			final String exceptionCode = DEAD_LOOP_PREFIX
				+ " : " + lostThreadInfo.getName();
			statisticModel.exceptionCode = exceptionCode;
			final Map<String, LostThreadInfo> bizExceptionMap = new HashMap<>();
			bizExceptionMap.put(mapKey, lostThreadInfo);
			statisticModel.exceptionDetail = ACUtils.toJsonString(bizExceptionMap);
			statisticModel.isBackground = ACAppUtil.isAppBackgroundCompat();
			statisticModel.detectType = detectType;
			statisticModel.throwable = new LostThreadException(exceptionCode, lostThreadInfo.getStackTraceElements());
			BizErrorModule model = statisticModel.buildBizErrorModule();
			BizErrorReporter.getInstance().send(SourcingBase.getInstance().getApplicationContext(), model);
		}
	}

	private static Map<String, LostThreadInfo> filterDeadLockMapInfo(@Nullable final Map<Thread, LostThreadInfo> map) {
		if (ACUtils.isEmpty(map)) {
			return Collections.EMPTY_MAP;
		}
		final Map<String, LostThreadInfo> newMap = new HashMap<>();
		// 以所有死锁线程 key 列表整体去重
		final String resultKey = String.valueOf(getDeadLockMapInfoKeyList(map));
		if (mAlarmedLostThreadSet.contains(resultKey)) {
			return Collections.EMPTY_MAP;
		} else {
			mAlarmedLostThreadSet.add(resultKey);
			for (Map.Entry<Thread, LostThreadInfo> entry : map.entrySet()) {
				// 生成上报数据 map
				final Thread lostThread = entry.getKey();
				final LostThreadInfo lostThreadInfo = entry.getValue();
				final int caseKey = ACUtils.getStacktraceAggregationKey(lostThreadInfo.getStackTraceElements());
				final String mapKey = getLostThreadMapKey(lostThread, caseKey);
				newMap.put(mapKey, lostThreadInfo);
			}
		}
		return newMap;
	}

	/**
	 * 对死锁的所有涉及线程信息计算 Key 列表
	 */
	private static List<String> getDeadLockMapInfoKeyList(final Map<Thread, LostThreadInfo> map) {
		final List<String> resultKeyList = new ArrayList<>();
		for (Map.Entry<Thread, LostThreadInfo> entry : map.entrySet()) {
			final LostThreadInfo lostThreadInfo = entry.getValue();
			final Thread lostThread = entry.getKey();
			final int caseKey = ACUtils.getStacktraceAggregationKey(lostThreadInfo.getStackTraceElements());
			final String key = getLostThreadKey(lostThread, true, caseKey);
			resultKeyList.add(key);
		}
		// Sorting makes the list, and so its string key, independent of HashMap ordering.
		Collections.sort(resultKeyList);
		return resultKeyList;
	}

	private static void commitDeadLock(String detectType, @Nullable final Map<String, LostThreadInfo> map) {
		if (ACUtils.isEmpty(map)) {
			return;
		}
		final LostThreadBizErrorModel statisticModel = new LostThreadBizErrorModel();
		LostThreadInfo lostThreadInfo = null;
		// Picks the entry that compares greatest under LostThreadInfo.compareTo; its name goes
		// into the exception code and its stack into the throwable, while the detail JSON carries
		// every entry.
		for (Map.Entry<String, LostThreadInfo> entry : map.entrySet()) {
			final LostThreadInfo info = entry.getValue();
			if (lostThreadInfo == null) {
				lostThreadInfo = info;
			} else if (info.compareTo(lostThreadInfo) > 0) {
				lostThreadInfo = info;
			}
		}
		if (lostThreadInfo == null) {
			return;
		}
		final String exceptionCode = DEAD_LOCK_PREFIX
			+ " : " + lostThreadInfo.getName();
		statisticModel.exceptionCode = exceptionCode;
		final Map<String, LostThreadInfo> deadMapCopy = new HashMap<>();
		deadMapCopy.putAll(map);
		statisticModel.exceptionDetail = ACUtils.toJsonString(deadMapCopy);
		statisticModel.isBackground = ACAppUtil.isAppBackgroundCompat();
		statisticModel.detectType = detectType;
		// Dead-lock reports also capture the main thread's stack and state, read at send time
		// rather than at detection time.
		final Thread mainThread = Looper.getMainLooper().getThread();
		statisticModel.mainThreadStack = ACUtils.toJsonString(ACUtils.getAnnotatedStackTraceList(ACUtils.getAnnotatedThreadStack(mainThread)));
		statisticModel.mainThreadState = String.valueOf(mainThread.getState());
		statisticModel.throwable = new LostThreadException(exceptionCode, lostThreadInfo.getStackTraceElements());
		BizErrorModule model = statisticModel.buildBizErrorModule();
		BizErrorReporter.getInstance().send(SourcingBase.getInstance().getApplicationContext(), model);
	}

}
