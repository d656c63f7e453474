/*
 * Holds one process-wide OAID in static fields and fills it from an injected provider, retrying a
 * bounded number of times inside a caller-supplied time budget. loadBlocking drives a loop that
 * calls requestOnce once per attempt. requestOnce sets the in-flight flag and blocks on a latch
 * until the provider's callback or its own timeout. The callback stores only values that pass
 * isValid, through save. It also records the elapsed time or a failure reason. The attempt
 * counter, in-flight flag, cost and reason are shared by every caller and are cleared only by
 * resetForTest.
 */
package com.alibaba.intl.android.tc.flowin;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.intl.android.tc.debug.TcLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * OAID 持有者。
 *
 * <p>通过 {@link #setProvider} 注入的 provider 获取 OAID；未注入 provider 或 OAID 不可用时保持未填充。
 *
 * <p>{@link #loadBlocking(Context, long)} 在超时时间内阻塞等待回调，失败时按 backoff 有限次重试。
 * 成功回调的耗时以 {@link #costMs()} 暴露，失败原因通过 {@link #failReason()} 暴露，
 * 供监测区分超时、无回调和 provider 抛异常。
 */
public class TcOaidStore {

    /**
     * Reason codes reported by failReason(). The store itself sets timeout, no-provider,
     * provider-threw, callback-null and invalid-value, while onFail stores whatever string the
     * provider passes.
     */
    public static final String FAIL_TIMEOUT = "timeoutNoCallback";
    public static final String FAIL_NO_PROVIDER = "noProvider";
    public static final String FAIL_SDK_THREW = "sdkThrew";
    public static final String FAIL_PROVIDER_THREW = "providerThrew";
    public static final String FAIL_CALLBACK_NULL = "callbackNull";
    public static final String FAIL_INVALID_VALUE = "invalidValue";
    public static final String FAIL_PRIVACY_NOT_AGREED = "privacyNotAgreed";
    public static final String FAIL_INIT_FAILED = "initFailed";
    public static final long NO_COST = -1L;

    /**
     * All state is static and volatile so the callback thread's writes are visible to the thread
     * blocked in loadBlocking.
     */
    private static volatile ITcOaidProvider sProvider;
    private static volatile String sOaid;
    /** 请求进行中的标志，防止重复请求。 */
    private static volatile boolean sRequested;
    /** 请求总次数。 */
    private static volatile int sAttempts;
    /**
     * 成功回调相对该次 requestOnce 开始时的耗时；未成功时为 {@link #NO_COST}。
     */
    private static volatile long sCostMs = NO_COST;

    /**
     * Waits before the second and third attempts; its length fixes MAX_ATTEMPTS at 3.
     */
    private static final long[] RETRY_BACKOFF_MS = new long[] {200L, 800L};
    /**
     * sAttempts is never reset outside tests, so this caps attempts across all loadBlocking calls
     * in the process, not per call.
     */
    @VisibleForTesting
    static final int MAX_ATTEMPTS = 1 + RETRY_BACKOFF_MS.length;
    /** 最近一次请求的失败原因。 */
    @Nullable
    private static volatile String sFailReason;

    public static void setProvider(@Nullable ITcOaidProvider provider) {
        sProvider = provider;
    }

    /**
     * OAID 有效性判断：null、空串、"null"/"unknown" 占位以及全 0 / 全 f（忽略 '-'）的值均视为无效。
     *
     * @param oaid 原始值
     * @return 是否为可存储/透传的有效 OAID
     */
    public static boolean isValid(@Nullable String oaid) {
        if (oaid == null) {
            return false;
        }
        String trimmed = oaid.trim();
        if (TextUtils.isEmpty(trimmed)) {
            return false;
        }
        if ("null".equalsIgnoreCase(trimmed) || "unknown".equalsIgnoreCase(trimmed)) {
            return false;
        }
        // 纯 0 / 纯 f / 只有 '-' 的占位值排除
        boolean allZero = true;
        boolean allF = true;
        boolean hasAny = false;
        // Dashes are skipped, so "0000-0000" leaves hasAny, allZero true and returns false. "00f0"
        // clears allF at the first '0' and allZero at 'f', returning true early.
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c == '-') {
                continue;
            }
            hasAny = true;
            if (c != '0') {
                allZero = false;
            }
            if (c != 'f' && c != 'F') {
                allF = false;
            }
            if (!allZero && !allF) {
                return true;
            }
        }
        // A string made only of dashes reaches here with hasAny false and is rejected.
        return hasAny && !allZero && !allF;
    }

    /**
     * 阻塞等待获取 OAID，最多尝试 {@link #MAX_ATTEMPTS} 次，总等待不超过 timeoutMs。
     * provider 未注入或 OAID 不可用时返回 null。
     */
    @Nullable
    public static String loadBlocking(@NonNull Context context, long timeoutMs) {
        // A stored value short-circuits every later call, without touching the attempt counter or
        // the failure reason.
        if (!TextUtils.isEmpty(sOaid)) return sOaid;
        final ITcOaidProvider provider = sProvider;
        if (provider == null) {
            TcLog.d("TcOaidStore: no provider, skip oaid");
            sFailReason = FAIL_NO_PROVIDER;
            return null;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        // sRequested stays true after a wait that timed out, because only the callback or a
        // provider exception clears it. Later calls then skip the loop and report a timeout
        // instead of starting a second concurrent request.
        while (TextUtils.isEmpty(sOaid)
                && sAttempts < MAX_ATTEMPTS
                && !sRequested) {
            // Each attempt gets only the time left in the shared budget, e.g. 3000 ms total minus
            // time already spent.
            long remain = deadline - System.currentTimeMillis();
            if (remain <= 0) break;
            boolean settled = requestOnce(context, provider, remain);
            // A false result means the latch wait expired or was interrupted, so retrying inside
            // the same budget is pointless.
            if (!settled) break;
            if (!TextUtils.isEmpty(sOaid)) break;
            // After attempt 1 this is 200 ms, after attempt 2 it is 800 ms, and after attempt 3 it
            // is 0, which ends the loop.
            long backoff = backoffMs(sAttempts);
            // A sleep that would reach the deadline is skipped, since no time would remain for
            // another request.
            if (backoff <= 0 || backoff >= deadline - System.currentTimeMillis()) break;
            TcLog.d("TcOaidStore: attempt " + sAttempts + " failed(" + sFailReason
                    + "), retry in " + backoff + "ms");
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Still in flight means no callback arrived. A null reason means the loop never ran, e.g.
        // timeoutMs ≤ 0; both are reported as a timeout.
        if (TextUtils.isEmpty(sOaid) && (sRequested || sFailReason == null)) {
            sFailReason = FAIL_TIMEOUT;
        }
        TcLog.d("TcOaidStore: got=" + (sOaid != null) + ", cost=" + sCostMs
                + ", attempts=" + sAttempts + ", reason=" + sFailReason);
        return sOaid;
    }

    /**
     * 发起一次 provider 请求，等待回调或超时。
     *
     * @return true 表示收到回调或 provider 抛异常，loop 继续判断是否重试；
     *         false 表示等待超时或被中断，loop 直接退出。
     */
    private static boolean requestOnce(@NonNull Context context,
                                       @NonNull ITcOaidProvider provider,
                                       long timeoutMs) {
        // Set before calling the provider so a callback delivered synchronously on this thread can
        // clear it and count the latch down before await.
        sRequested = true;
        sAttempts++;
        final CountDownLatch latch = new CountDownLatch(1);
        // Cost is measured from this attempt's start, so backoff sleeps and earlier attempts are
        // excluded.
        final long start = System.currentTimeMillis();
        try {
            provider.requestOaid(
                    context,
                    new ITcOaidProvider.Callback() {
                        @Override
                        public void onResult(@Nullable String oaid) {
                            // A callback arriving after the wait expired still stores a valid
                            // value, so peek() can return it later even though loadBlocking
                            // returned null.
                            String saved = save(oaid);
                            if (saved != null) {
                                sCostMs = System.currentTimeMillis() - start;
                                sFailReason = null;
                            } else {
                                // 回调已返回，但值为 null 或无效占位；与没有回调区分开
                                sFailReason = oaid == null ? FAIL_CALLBACK_NULL : FAIL_INVALID_VALUE;
                            }
                            sRequested = false;
                            latch.countDown();
                        }

                        @Override
                        public void onFail(@NonNull String reason) {
                            sFailReason = reason;
                            sRequested = false;
                            latch.countDown();
                        }
                    });
        } catch (Throwable t) {
            // provider 抛异常：记录失败原因，本次请求视为已结束
            TcLog.d("TcOaidStore: request oaid failed: " + t.getMessage());
            sFailReason = FAIL_PROVIDER_THREW;
            sRequested = false;
            // Returning true lets the loop back off and retry a provider that throws.
            return true;
        }
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Invalid input leaves any previously stored OAID unchanged and returns null.
     */
    @Nullable
    public static String save(@Nullable String oaid) {
        if (isValid(oaid)) {
            sOaid = oaid;
            return oaid;
        }
        return null;
    }

    @Nullable
    public static String peek() { return sOaid; }

    public static int attempts() { return sAttempts; }

    public static long costMs() { return sCostMs; }

    /** 最近一次失败原因；null = 成功 / 未跑。 */
    @Nullable
    public static String failReason() { return sFailReason; }

    /** 重试 backoff（毫秒）；attempt 是已尝试次数（从 1 开始）。 */
    private static long backoffMs(int attempt) {
        int i = attempt - 1;
        // An attempt of 0 or beyond the table length yields 0, which the caller treats as "no more
        // retries".
        if (i < 0 || i >= RETRY_BACKOFF_MS.length) return 0L;
        return RETRY_BACKOFF_MS[i];
    }

    /** 仅供测试清空静态状态。 */
    @VisibleForTesting
    public static void resetForTest() {
        sProvider = null;
        sOaid = null;
        sRequested = false;
        sAttempts = 0;
        sCostMs = NO_COST;
        sFailReason = null;
    }
}
