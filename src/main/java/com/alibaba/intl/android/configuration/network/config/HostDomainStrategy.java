package com.alibaba.intl.android.configuration.network.config;

import com.taobao.orange.OrangeConfig;

import java.util.Collections;
import java.util.Map;

/**
 * Which hosts the network layer routes services to, as remote config lists them. OrangeInitTask
 * reads the list once Orange is set up. The tree names no namespace for it; "route_service_list"
 * is this build's own name (nothing sets it, so the list stays empty).
 */
public class HostDomainStrategy {
    static final String NAMESPACE_ROUTE_SERVICE_LIST = "route_service_list";

    private static final HostDomainStrategy INSTANCE = new HostDomainStrategy();

    private volatile Map<String, String> routeServiceList = Collections.emptyMap();

    public static HostDomainStrategy getInstance() {
        return INSTANCE;
    }

    /** Reads the route service list from the given config and keeps it. */
    public Map<String, String> getRouteServiceListConfigs(OrangeConfig config) {
        Map<String, String> configs = config.getConfigs(NAMESPACE_ROUTE_SERVICE_LIST);
        routeServiceList = configs == null ? Collections.<String, String>emptyMap() : configs;
        return routeServiceList;
    }
}
