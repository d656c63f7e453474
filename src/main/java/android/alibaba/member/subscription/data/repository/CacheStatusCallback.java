/*
 * Carries one status fetch from SubscriptionApi back to a SubscriptionRepository callback. On
 * success it checks that the signed-in member and the runtime language still equal the values
 * captured when the request began. Only when both match does it cache the result under that member
 * and team and then deliver it; a mismatch or an API failure becomes onError.
 */
package android.alibaba.member.subscription.data.repository;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.subscription.data.api.SubscriptionApi;

import java.util.Objects;

import unnamed.DplLogger;
import unnamed.MembershipInfo;

public class CacheStatusCallback implements SubscriptionApi.Callback<MembershipInfo> {
    /**
     * Supplies the cache, reached through DefaultSubscriptionRepository.getCache, where a fetched
     * status is stored.
     */
    public final DefaultSubscriptionRepository repository;
    /** 请求发起时的 memberId (决定缓存账号归属; 回调判定要跟这个比对). */
    public final String memberId;
    /** 请求发起时的 language (回调判定要跟这个比对). */
    public final String language;
    /** 结果回调. */
    public final SubscriptionRepository.Callback callback;
    /**
     * 缓存 key 用的 teamId; 回调判定只比对 memberId 与 language.
     */
    public final String teamId;

    public CacheStatusCallback(DefaultSubscriptionRepository repository,
                               String memberId,
                               String language,
                               SubscriptionRepository.Callback callback,
                               String teamId) {
        this.repository = repository;
        this.memberId = memberId;
        this.language = language;
        this.callback = callback;
        this.teamId = teamId;
    }

    @Override
    public void onSuccess(MembershipInfo membership) {
        // 响应返回时若 memberId / language 相对于请求发起时已变化, 则丢弃结果
        boolean accountStillMatches = Objects.equals(memberId, MemberInterface.getInstance().getMemberId());
        // Language is compared only once the account matches; either mismatch gives the same error
        // and nothing is cached.
        boolean languageStillMatches = accountStillMatches
                && Objects.equals(language, DefaultSubscriptionRepository.getLanguage());

        if (!accountStillMatches || !languageStillMatches) {
            callback.onError("Subscription account or language changed");
            return;
        }

        // A cache write that throws a RuntimeException is logged and skipped, so the caller still
        // receives the fresh membership.
        try {
            DefaultSubscriptionRepository.getCache(repository)
                    .saveStatusFor(membership, System.currentTimeMillis(), memberId, teamId);
        } catch (RuntimeException e) {
            // 缓存写入失败不影响 callback; 只 log 即可.
            DplLogger.logDebug(DefaultSubscriptionRepository.TAG, "Cannot cache subscription: " + e);
        }

        callback.onSuccess(membership);
    }

    @Override
    public void onFailure(String message) {
        callback.onError(message);
    }
}
