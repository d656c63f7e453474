// Stand-in for the ANR canary SDK's context: the application context and the configured limits
// (trace files kept 7 days; an intensive task needs 3 stacks and stays under weight 0.5; a task over 2 s
// is huge; a sampler interval may stretch 1.5 times), the frames where an idle thread waits, and the
// background handler (a thread named "ANRCanary-sub"); no launch tracking here, so the launch-block
// hook finds no ANR blocked by launch. init() keeps the configuration (its force-dump callback); debug and
// rc builds are off; the main thread is sampled every 200 ms, an aggregate of short tasks closes after
// 300 ms and a gap over 50 ms between messages is idle (values of this build's own); memory is low when
// the system says so.
package com.alibaba.android.dingtalk.anrcanary;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.compat.ANRCanaryCompat;
import com.alibaba.android.dingtalk.anrcanary.compat.MarkFallbackUtils;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRThreadInfo;
import com.alibaba.android.dingtalk.anrcanary.data.MemoryState;
import com.alibaba.android.dingtalk.anrcanary.interfaces.ForceDumpCallback;
import com.alibaba.android.dingtalk.anrcanary.interfaces.ILaunchBlockProvider;
import com.alibaba.android.dingtalk.anrcanary.interfaces.PollMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ANRCanaryContext {
    private static int sTraceExpireDay = 7;
    private static int sIntensiveTaskMinStackCount = 3;
    private static float sIntensiveTaskStackMaxWeight = 0.5f;

    private ANRCanaryContext() {
    }

    public static Context getApplicationContext() {
        return ACUtils.getApplicationContext();
    }

    public static int getTraceExpireDay() {
        return sTraceExpireDay;
    }

    public static int getIntensiveTaskMinStackCount() {
        return sIntensiveTaskMinStackCount;
    }

    public static float getIntensiveTaskStackMaxWeight() {
        return sIntensiveTaskStackMaxWeight;
    }

    private static final Set<PollMethod> POLL_METHODS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            new PollMethod("android.os.MessageQueue", "nativePollOnce"),
            new PollMethod("java.lang.Object", "wait"),
            new PollMethod("sun.misc.Unsafe", "park"),
            new PollMethod("jdk.internal.misc.Unsafe", "park"),
            new PollMethod("java.lang.Thread", "sleep"))));
    private static Handler sSubThreadHandler;

    public static Set<PollMethod> getPollMethodSet() {
        return POLL_METHODS;
    }

    public static int getHugeTaskMinDuration() {
        return 2000;
    }

    private static volatile ANRCanaryConfig sConfig;

    public static void init(Context context, ANRCanaryConfig config) {
        ACUtils.init(context);
        sConfig = config;
    }

    public static boolean hasInit() {
        return sConfig != null;
    }

    public static boolean isDebug() {
        return false;
    }

    public static boolean isRc() {
        return false;
    }

    public static ForceDumpCallback getForceDumpCallback() {
        ANRCanaryConfig config = sConfig;
        return config == null ? null : config.getForceDumpCallback();
    }

    public static ANRCanaryCompat.AbortOccurCallback getAbortOccurCallback() {
        return null;
    }

    public static ANRCanaryCompat.LibLoader getLibLoader() {
        return null;
    }

    public static MarkFallbackUtils.Callback getFallbackCallback() {
        return null;
    }

    public static long getStackSamplerInterval() {
        return 200L;
    }

    public static int getAggregateTaskMaxDuration() {
        return 300;
    }

    public static int getIdleTaskMinDuration() {
        return 50;
    }

    public static MemoryState getMemoryState() {
        Context context = ACUtils.getApplicationContext();
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return new MemoryState(info.lowMemory, "availMem=" + info.availMem + ", threshold=" + info.threshold);
    }

    public static float getStackSamplerIntervalExtendFactor() {
        return 1.5f;
    }

    public static synchronized Handler getSubThreadHandler() {
        if (sSubThreadHandler == null) {
            HandlerThread thread = new HandlerThread("ANRCanary-sub");
            thread.start();
            sSubThreadHandler = new Handler(thread.getLooper());
        }
        return sSubThreadHandler;
    }

    private static final ILaunchBlockProvider NO_LAUNCH_BLOCK = new ILaunchBlockProvider() {
        @Override
        public boolean isLaunchBlocked(DiagnosisANRThreadInfo threadInfo) {
            return false;
        }

        @Override
        public boolean isBlockSubThread(DiagnosisANRThreadInfo threadInfo) {
            return false;
        }

        @Override
        public int compare(DiagnosisANRThreadInfo a, DiagnosisANRThreadInfo b) {
            return 0;
        }
    };

    public static ILaunchBlockProvider getLaunchBlockProvider() {
        return NO_LAUNCH_BLOCK;
    }
}
