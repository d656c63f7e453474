package com.alibaba.intl.android.mtop.domain;

/**
 * Picks the gateway domains for an API; null leaves the choice to the default rule.
 */
public interface DomainStrategy {

    RequestDomain getDomainStrategy(String apiName, String version);
}
