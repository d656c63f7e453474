/*
 * Performs the ANR library's setup from an ANRCanaryConfig and reports whether the stack-trace
 * abort workaround succeeded. init wires up configuration, logging, launch tracking, ignore rules,
 * the force-dump and fallback callbacks and optional ANR diagnosis. It runs the abort workaround
 * last and returns that step's success. The workaround's result type is kept in a static field, so
 * notifyInitViability can later report it to ViabilityManager.
 */
package com.alibaba.android.dingtalk.anrcanary.core;

import android.content.Context;

import com.alibaba.android.dingtalk.anrcanary.ANRCanaryConfig;
import com.alibaba.android.dingtalk.anrcanary.ANRCanaryContext;
import com.alibaba.android.dingtalk.anrcanary.base.aggre.StackTraceAggregationKeyGenerator;
import com.alibaba.android.dingtalk.anrcanary.base.launch.LaunchManager;
import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.base.viability.ViabilityManager;
import com.alibaba.android.dingtalk.anrcanary.base.viability.ViabilityResult;
import com.alibaba.android.dingtalk.anrcanary.base.viability.ViabilityType;
import com.alibaba.android.dingtalk.anrcanary.compat.ANRCanaryCompat;
import com.alibaba.android.dingtalk.anrcanary.compat.CompatGrayUtils;
import com.alibaba.android.dingtalk.anrcanary.compat.FixGetStacktraceAbortResult;
import com.alibaba.android.dingtalk.anrcanary.compat.MarkFallbackUtils;
import com.alibaba.android.dingtalk.anrcanary.compat.ProcessUtils;
import com.alibaba.android.dingtalk.anrcanary.compat.log.CompatLog;
import com.alibaba.android.dingtalk.anrcanary.dag.DagLog;
import com.alibaba.android.dingtalk.anrcanary.utils.IntensiveTaskUtils;
import com.alibaba.android.dingtalk.diagnosis.Diagnosis;

import java.util.Objects;

public class Initializer {

    public static final String FREE_REFLECTION_RESULT = "FreeReflectionResult = ";

    /**
     * Stays UNKNOWN until init has run fixGetStacktraceAbort.
     */
    private static FixGetStacktraceAbortResult.Type sFixAbortResult = FixGetStacktraceAbortResult.Type.UNKNOWN;

    /**
     * Runs the compat workaround with the context's abort callback and library loader; the result
     * type is cached for notifyInitViability, and its success is the return value.
     */
    private static boolean fixGetStacktraceAbort(Context context) {
        FixGetStacktraceAbortResult result = ANRCanaryCompat.fixGetStacktraceAbort(context, ANRCanaryContext.getAbortOccurCallback(), ANRCanaryContext.getLibLoader());
        if (ACUtils.isTest()) {
            ACLog.i("fixGetStacktraceAbort, result = " + result);
        }

        sFixAbortResult = result.getType();
        Objects.toString(sFixAbortResult);

        return sFixAbortResult.isSuccess();
    }

    public static boolean init(final Context context, ANRCanaryConfig config) {
        // The config switch reaches CompatGrayUtils before ANRCanaryContext.init, and the context
        // must be initialized before the isDebug and isRc reads that follow.
        CompatGrayUtils.setConfigSwitch(config.getConfigSwitch());

        ANRCanaryContext.init(context, config);
        DagLog.setDebug(ANRCanaryContext.isDebug());
        ACUtils.init(context, ANRCanaryContext.isDebug(), ANRCanaryContext.isRc());
        // Routes compat-layer log output into ACLog: plain messages as info, messages with a
        // throwable as errors.
        CompatLog.setLogger(new CompatLog.Logger() {
            @Override
            public void log(String msg) {
                ACLog.i(msg);
            }

            @Override
            public void log(String msg, Throwable e) {
                ACLog.e(msg, e);
            }
        });
        boolean isInitSucceed;
        LaunchManager.onLaunchStart();
        StackTraceAggregationKeyGenerator.addIgnoreRule(config.getStackElementIgnoreRules());

        // Force dump is enabled exactly when a callback is supplied; the same flag gates the
        // diagnosis query below.
        boolean needForceDump = config.getForceDumpCallback() != null;
        CompatGrayUtils.setNeedForceDump(needForceDump);

        MarkFallbackUtils.setCallback(ANRCanaryContext.getFallbackCallback());
        IntensiveTaskUtils.onInit();

        // Diagnosis starts only when the config enables it and the device supports it, and it is
        // named after the current process.
        if (config.isEnableDiagnosisANR() && Diagnosis.isSupport()) {
            Diagnosis.init(context, ProcessUtils.getCurrentProcessSimpleName(context));
            if (needForceDump) {
                ForceDumpManager.getInstance().queryDiagnosisANR(context,
                        config.getForceDumpCallback());
            }
        }
        // 修复获取堆栈时的 abort 问题
        isInitSucceed = fixGetStacktraceAbort(context);
        return isInitSucceed;
    }

    /**
     * Maps the cached result to a FIX_ABORT viability event: success and failure map directly, any
     * other type is reported as NA, and each case passes the result's error code.
     */
    public static void notifyInitViability() {
        if (sFixAbortResult.isSuccess()) {
            ViabilityManager.getInstance().notifyViabilityEvent(
                    ViabilityType.FIX_ABORT,
                    ViabilityResult.SUCCESS,
                    sFixAbortResult.getErrorCode());
        } else if (sFixAbortResult.isFail()) {
            ViabilityManager.getInstance().notifyViabilityEvent(
                    ViabilityType.FIX_ABORT,
                    ViabilityResult.FAIL,
                    sFixAbortResult.getErrorCode());
        } else {
            ViabilityManager.getInstance().notifyViabilityEvent(
                    ViabilityType.FIX_ABORT,
                    ViabilityResult.NA,
                    sFixAbortResult.getErrorCode());
        }
    }
}
