/*
 * Caches an early, prefetched network response (status code, headers, body chunks and finish
 * event) and also passes every event on to the interceptor chain's own callback. A later real
 * request attaches through merge. If the early request has finished and the cache is still valid,
 * it gets the whole cached response replayed at once. Otherwise it becomes realRequestCallback and
 * receives the buffered chunks first, then live events as they arrive. merge and the three
 * callbacks change shared state under one write lock, and headersForwarded and bodyReplayed stop
 * headers or buffered body from being delivered twice.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.alibaba.support.hybird.ssrpage.core.prefetch.EarlyNetworkStatus;
import android.os.SystemClock;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.interceptor.Callback;
import anetwork.channel.interceptor.Interceptor;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 预加载回调封装类
 * fetchEarly 回调以数据块的形式自动缓存，回调事件执行，即为 EarlyRequest请求完成状态
 * 提供merge来合并实际请求回调
 *
 */
public class EarlyNetworkCallback implements Callback {
    public static final String TAG = "SSPageEarlyNetworkCallback";
    public Interceptor.Chain chain;
    public String requestId;
    /**
     * How long after the finish, in TimeUtils.getCurrentTime() units, the cached response may be reused.
     */
    public long timeoutMs = 5000;
    /**
     * Chunks of the early response in arrival order. The list is cleared when a chunk with index 1
     * arrives, so a restarted body does not pile onto old data. Replays renumber the chunks from
     * 1.
     */
    public List<BodyChunk> bodyChunks = new ArrayList<>();
    public boolean bodyReplayed = false; // body重放状态
    public boolean headersForwarded = false; // header转发状态

    public Map<String, List<String>> responseHeaders;
    public int responseCode;
    /**
     * Set only in onFinish and 0 before that, but merge consults isCacheValid only in the
     * request_finish state, after this has been set.
     */
    public long lastResponseTime = 0;
    public int contentLength;

    public DefaultFinishEvent finishEvent = null;

    /**
     * Goes from ready to request_transmission when headers arrive and to request_finish in
     * onFinish. merge picks its branch from this value.
     */
    public EarlyNetworkStatus earlyStatus = EarlyNetworkStatus.ready;

    /**
     * Set by the first merge made before the early request finishes; a second merge in that state
     * is rejected. Finished-state merges leave it unset, so they do not block one another.
     */
    public Callback realRequestCallback = null;

    public EarlyRequestInfo earlyRequestInfo = null;

    // 耗时打点标志，确保只记录一次
    public boolean timingRecorded = false;

    // 复用次数追踪，防重放循环
    public int reuseCount = 0;
    /**
     * reuseCount goes up only in finished-state merges, so with this cap the counts 0, 1 and 2
     * pass and the fourth such merge fails isCacheValid.
     */
    public final int maxReuseCount = 3; // 最大复用次数，防止无限循环

    /**
     * Only the write lock is taken, which serialises merge and the three callbacks. isCacheValid,
     * repeatResponse and finishTiming take no lock and are called here only from inside it.
     */
    public ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public EarlyNetworkCallback(Interceptor.Chain chain, String requestId) {
        super();
        this.chain = chain;
        this.requestId = requestId;
    }

    public boolean isReuseLimitReached() {
        return reuseCount >= maxReuseCount;
    }

    /**
     * 检查当前缓存是否可用（在时长内且未超过复用次数）
     *
     * @return true:可复用; false:不可用
     */
    public final boolean isCacheValid() {
        long now = TimeUtils.getCurrentTime();
        // Example: finished at 1000 with timeoutMs 5000. At 5500 the delta is 4500, so the cache
        // is valid. At 6001 the delta is 5001, so it is invalid. A negative delta, from a clock
        // that moved back, is also invalid.
        long delta = now - lastResponseTime;
        return delta <= timeoutMs && delta >= 0 && !isReuseLimitReached();
    }

    /**
     * 检查并合并请求，判断是是否可以合并
     *
     * @return true，合并成功; false,合并失败
     */
    public boolean merge(Callback realRequestCallback, EarlyRequestInfo earlyRequestInfo) {
        lock.writeLock().lock();
        try {
            // Binding happens only after the checks pass, so a failed merge keeps no info.
            if (EarlyNetworkStatus.request_finish.equals(earlyStatus)) {
                // 1、如果预加载状态已完成request_finish，需要校验缓存时间段
                if (!isCacheValid()) {
                    SSRPageLogUtil.d(TAG, "cache is invalid, merge failed");
                    return false;
                }
                // Counted before the replay, so the reuse is recorded even if the replay throws.
                reuseCount++;
                bindEarlyRequestInfo(earlyRequestInfo);
                SSRPageLogUtil.d(TAG, "cache is valid, repeatResponse");
                // With isFinish true, headers are sent again even if headersForwarded is set,
                // followed by every chunk and the stored finish event. Each reusing request
                // therefore gets a complete response without becoming realRequestCallback.
                repeatResponse(realRequestCallback, true);
            } else {
                // 2、如果预加载状态未完成，只需校验是否已经合并过
                if (this.realRequestCallback != null) {
                    SSRPageLogUtil.d(TAG, "already update realRequestCallback");
                    return false;
                }
                this.realRequestCallback = realRequestCallback;
                bindEarlyRequestInfo(earlyRequestInfo);
                // Headers that arrived before this merge are forwarded now, because onResponseCode
                // ran while no real callback existed. Chunks buffered so far are replayed later,
                // by the next onDataReceiveSize or by onFinish.
                if (EarlyNetworkStatus.request_transmission.equals(earlyStatus) && !this.headersForwarded) {
                    realRequestCallback.onResponseCode(this.responseCode, this.responseHeaders);
                    this.headersForwarded = true;
                }
                SSRPageLogUtil.d(TAG, "merge into request_transmission");
            }
        } catch (Exception ex) {
            SSRPageLogUtil.e(TAG, ex.toString());
            // An exception here, including one thrown by the real callback, makes the merge report
            // failure, but fields assigned before the throw keep their values.
            return false;
        } finally {
            lock.writeLock().unlock();
        }
        return true;
    }

    /**
     * 回调重放
     * 1.将缓存的fetchEarly回调填充到实际fetch中
     * 2.isFinish = true，执行finishCallback
     *
     * @param target：目标callback
     * @param isFinish:是否整个链接已完成
     */
    public final void repeatResponse(Callback target, boolean isFinish) {
        if (target == null) {
            return;
        }
        // 回放 header
        if (isFinish || !headersForwarded) {
            SSRPageLogUtil.d(TAG, "repeatResponse onResponseCode");
            target.onResponseCode(this.responseCode, this.responseHeaders);
            headersForwarded = true;
        }

        // Replay numbering starts at 1, the same index onDataReceiveSize treats as the start of a
        // body.
        int index = 1;
        for (BodyChunk chunk : this.bodyChunks) {
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                SSRPageLogUtil.d(TAG, "repeatResponse callback index:" + index);
            }
            target.onDataReceiveSize(index++, contentLength, chunk);
        }
        if (isFinish) {
            target.onFinish(this.finishEvent);
            // 请求完成，记录预加载耗时
            finishTiming();
        }
    }

    /**
     * 请求完成时记录耗时
     * 使用 elapsedRealtime() 确保与 bindEarlyRequestInfo 的起始时间口径一致
     */
    public final void finishTiming() {
        // timingRecorded lets this report only once, even though both onFinish and a
        // finished-state replay call it.
        if (earlyRequestInfo != null && !timingRecorded) {
            earlyRequestInfo.requestEndTime = android.os.SystemClock.elapsedRealtime();
            SSRPageMonitorReporter.reportEarlyRequest(earlyRequestInfo);
            timingRecorded = true;
        }
    }

    /**
     * 设置有效期
     */
    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * 绑定预加载请求信息，记录开始时间
     * 使用 elapsedRealtime() 避免系统时间变化影响
     */
    public final void bindEarlyRequestInfo(EarlyRequestInfo info) {
        // Only the first non-null info is bound. Later merges keep the first start time and do not
        // get timing of their own.
        if (info != null && this.earlyRequestInfo == null) {
            this.earlyRequestInfo = info;
            this.earlyRequestInfo.isHit = true;
            this.earlyRequestInfo.realReqStartTime = android.os.SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onDataReceiveSize(int i, int i1, BodyChunk bodyChunk) {

        lock.writeLock().lock();
        try {
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                SSRPageLogUtil.d(TAG, "mEarlyRequest callback index:" + i);
            }
            if (i == 1) {
                bodyChunks.clear();
            }

            if (realRequestCallback != null) {
                // realRequest已完成merge，且有未回放的body数据，执行body数据回放
                if (bodyChunks.size() > 0 && !this.bodyReplayed) {
                    SSRPageLogUtil.d(TAG, "resume auto record body data");
                    this.repeatResponse(realRequestCallback, false);
                }
                this.bodyReplayed = true;
                if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                    SSRPageLogUtil.d(TAG, "mRealRequestCallback callback index:" + i);
                }
                // The live chunk is forwarded and also buffered below, so a later finished-state
                // replay includes it.
                realRequestCallback.onDataReceiveSize(i, i1, bodyChunk);
            }
            SSRPageLogUtil.d(TAG, "auto record body data index:" + i);
            bodyChunks.add(bodyChunk);
        } catch (Exception ex) {
            SSRPageLogUtil.e(TAG, "auto record body data failed");
        } finally {
            lock.writeLock().unlock();
        }
        //continue origin request
        chain.callback().onDataReceiveSize(i, i1, bodyChunk);
    }

    @Override
    public void onFinish(DefaultFinishEvent defaultFinishEvent) {
        lock.writeLock().lock();
        try {
            if (this.realRequestCallback != null) {
                // realRequest已完成merge，执行body回放
                if (this.bodyChunks.size() > 0 && !this.bodyReplayed) {
                    SSRPageLogUtil.d(TAG, "resume auto record body data");
                    repeatResponse(realRequestCallback, false);
                    this.bodyReplayed = true;
                }
                SSRPageLogUtil.d(TAG, "mRealRequestCallback onFinish");

                // realRequest 已完成merge，使用realRequest的回调
                realRequestCallback.onFinish(defaultFinishEvent);
                earlyStatus = EarlyNetworkStatus.request_finish;
                // realRequest 已完成merge，记录预加载耗时
                finishTiming();
            } else {
                SSRPageLogUtil.d(TAG, "mEarlyRequestCallback onFinish");
                earlyStatus = EarlyNetworkStatus.request_finish;
            }
            // Start of the reuse window checked by isCacheValid, recorded in both branches.
            this.lastResponseTime = TimeUtils.getCurrentTime();
            this.finishEvent = defaultFinishEvent;
        } catch (Exception ex) {
            SSRPageLogUtil.e(TAG, "onFinish failed");
        } finally {
            lock.writeLock().unlock();
        }
        //continue origin request
        chain.callback().onFinish(defaultFinishEvent);
    }

    @Override
    public void onResponseCode(int code, Map<String, List<String>> map) {
        lock.writeLock().lock();
        try {
            this.responseHeaders = map;
            this.responseCode = code;
            // Stored so replays can pass it as the total size to each onDataReceiveSize call.
            this.contentLength = HeaderUtils.getContentLength(map);

            // Reached when merge happened before headers arrived, so the real request gets them
            // live exactly once.
            if (realRequestCallback != null && !this.headersForwarded) {
                realRequestCallback.onResponseCode(code, map);
                this.headersForwarded = true;
                SSRPageLogUtil.d(TAG, "mRealRequestCallback onResponseCode");
            }
            this.earlyStatus = EarlyNetworkStatus.request_transmission;
            SSRPageLogUtil.d(TAG, "auto record headers,code,contentLength");
        } catch (Exception ex) {
            SSRPageLogUtil.e(TAG, ex.toString());
        } finally {
            lock.writeLock().unlock();
        }

        //continue origin request
        chain.callback().onResponseCode(code, map);
    }
}
