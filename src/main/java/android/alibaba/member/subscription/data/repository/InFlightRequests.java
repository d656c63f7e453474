package android.alibaba.member.subscription.data.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 订阅状态查询的进行中请求合流.
 *
 * <p>同一 {@code (memberId, language, teamId)} key 下首个 caller 触发真实请求; 其余 caller
 * 在请求结束前挂到同一 callback 列表, 请求结束 (success / error) 后依次通知所有 caller.
 */
public final class InFlightRequests<T> {

    /**
     * Registry: key list → waiter callback list.
     */
    public final Map<List<String>, List<SubscriptionRepository.Callback<T>>> pending = new HashMap<>();

    /** 通知某个 waiter 时抛出的 RuntimeException 交给它处理, 不影响其他 waiter. */
    public final java.util.function.Consumer<RuntimeException> errorHandler;

    /**
     * Receives RuntimeExceptions thrown by individual waiters; it is called outside the lock.
     */
    public InFlightRequests(java.util.function.Consumer<RuntimeException> errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * 把 caller 挂到已有的进行中请求, 或首次触发真实请求.
     *
     * @param memberId      member id
     * @param language      language
     * @param teamId        空间 id
     * @param caller        调用方 callback
     * @param networkFire   首次触发时真正发请求的 closure, 参数是合流后的 callback
     * @return {@code true} 表示本次发起了请求;
     *         {@code false} 表示合流到已有请求
     */
    public boolean startOrJoin(final String memberId,
                               final String language,
                               final String teamId,
                               final SubscriptionRepository.Callback<T> caller,
                               final java.util.function.Consumer<SubscriptionRepository.Callback<T>> networkFire) {
        // 归一化 teamId: null 与空串映射同一 key.
        final String normalizedTeam = (teamId == null || teamId.isEmpty()) ? null : teamId;
        // Arrays.asList compares by content and allows null, so ("m1", "en", "") and ("m1", "en",
        // null) are the same key.
        final List<String> key = Arrays.asList(memberId, language, normalizedTeam);

        final List<SubscriptionRepository.Callback<T>> waiters;
        final List<SubscriptionRepository.Callback<T>> fireList;
        // Lookup and insert share one lock, so two concurrent first callers cannot both fire a
        // request.
        synchronized (pending) {
            waiters = pending.get(key);
            if (waiters != null) {
                // 已有进行中请求, 合流到队尾, 不发请求
                waiters.add(caller);
                return false;
            }
            // 首次触发
            fireList = new ArrayList<>();
            fireList.add(caller);
            pending.put(key, fireList);
        }
        // 锁外发送请求, 避免后续其他 caller 的 synchronized 块阻塞

        // 请求结束时通知所有 waiter
        SubscriptionRepository.Callback<T> fanoutCallback = new SubscriptionRepository.Callback<T>() {
            @Override
            public void onSuccess(T data) {
                drainAndNotify(key, fireList, w -> w.onSuccess(data));
            }

            @Override
            public void onError(String message) {
                drainAndNotify(key, fireList, w -> w.onError(message));
            }
        };
        try {
            // Runs outside the lock. If networkFire calls back synchronously, this still works,
            // because the key is already registered.
            networkFire.accept(fanoutCallback);
        } catch (RuntimeException e) {
            // 发起请求本身抛错时走 error 路径, 不留悬挂的 pending 项
            fanoutCallback.onError(e.getMessage());
        }
        // Also returns true when networkFire threw; in that case the error has already been
        // delivered to every waiter.
        return true;
    }

    /**
     * 终结时调用: 移除 key, 让后续同 key 请求重新发起, 然后通知列表中的所有 waiter.
     * errorHandler 仅处理 RuntimeException.
     */
    public final void drainAndNotify(List<String> key,
                                     List<SubscriptionRepository.Callback<T>> fireList,
                                     java.util.function.Consumer<SubscriptionRepository.Callback<T>> delivery) {
        synchronized (pending) {
            // 已被处理过则直接返回, 防止重复通知
            if (pending.get(key) != fireList) return;
            // After removal no caller can reach fireList, so iterating it outside the lock sees a
            // fixed list.
            pending.remove(key);
        }
        // 移除后再通知, 回调中发起的同 key 请求会重新发起
        for (SubscriptionRepository.Callback<T> w : fireList) {
            try {
                delivery.accept(w);
            } catch (RuntimeException e) {
                // 某 waiter 抛错不影响其他 waiter.
                errorHandler.accept(e);
            }
        }
    }
}
