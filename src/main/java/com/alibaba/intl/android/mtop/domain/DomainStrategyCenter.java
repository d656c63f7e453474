/*
 * Picks the RequestDomain for an API call and registers fallback hosts with the network
 * dispatcher. A strategy installed through setDomainStrategy is asked first. If there is none, or
 * it returns null, a built-in rule maps API names with a fixed prefix or suffix to one shared
 * RequestDomain. All state is static, so a strategy set once applies to every later lookup in the
 * process.
 */
package com.alibaba.intl.android.mtop.domain;

import anet.channel.strategy.dispatch.HttpDispatcher;

import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Description: 请求域名策略分发中心
 */

public class DomainStrategyCenter {
    private static DomainStrategy sDomainStrategy;
    /**
     * Built once and returned as the same instance to every API name the default rule matches.
     */
    private static final RequestDomain sTradeRequestDomain = new RequestDomain("trade-acs.m.shop.example", "use-pre-acs.m.shop.example", "acs-waptest.shop.example");
    private static final AtomicBoolean isInitHostsFilled = new AtomicBoolean(false);

    /**
     * 没有明确的策略下直接使用默认规则（envMode 为 1 时不使用）
     */
    private static RequestDomain getDefaultRequestDomainRule(String apiName, String version) {
        MtopRuntime mtopRuntime = MtopClient.getMtopRuntime();
        // When envMode is 1 the default rule is off, so only an installed strategy can choose a
        // domain. A null runtime does not turn the rule off.
        if (mtopRuntime != null && mtopRuntime.envMode == 1) {
            return null;
        }
        // apiName must be non-null here. For example, "mtop.quake.trade.order.get" matches the
        // prefix and "a.b.us" matches the suffix; "a.b.usa" matches neither and gets null.
        if (apiName.startsWith("mtop.quake.trade.") || apiName.endsWith(".us")) {
            return sTradeRequestDomain;
        }
        return null;
    }

    private static DomainStrategy getDomainStrategy() {
        return sDomainStrategy;
    }

    public static RequestDomain getRequestDomainByRule(MtopRequestWrapper request) {
        return getRequestDomainByRule(request.getApiName(), request.getApiVersion());
    }

    /**
     * 向 HttpDispatcher 注册线上域名与交易域名，只执行一次
     */
    public static void initHttpDispatcherHost() {
        // The plain get() skips the CAS once the flag is set, and compareAndSet lets only one
        // thread register. The flag stays set even when the dispatcher is null, so a later call
        // never retries.
        if (!isInitHostsFilled.get() && isInitHostsFilled.compareAndSet(false, true)) {
            HttpDispatcher httpDispatcher = HttpDispatcher.getInstance();
            if (httpDispatcher != null) {
                List<String> nextTryHostList = new ArrayList<>(3);
                nextTryHostList.add(MtopRuntime.HOST_ONLINE);
                nextTryHostList.add("trade-acs.m.shop.example");
                httpDispatcher.addHosts(nextTryHostList);
            }
        }
    }

    public static void setDomainStrategy(DomainStrategy domainStrategy) {
        sDomainStrategy = domainStrategy;
    }

    /**
     * Precedence: a non-null result from the strategy wins; otherwise the default rule decides,
     * and a null result from it means no rule applies.
     */
    public static RequestDomain getRequestDomainByRule(String apiName, String version) {
        RequestDomain requestDomain = null;
        DomainStrategy domainStrategy = getDomainStrategy();
        if (domainStrategy != null) {
            requestDomain = domainStrategy.getDomainStrategy(apiName, version);
        }
        if (requestDomain != null) {
            return requestDomain;
        }
        return getDefaultRequestDomainRule(apiName, version);
    }
}
