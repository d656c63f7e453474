// Stand-in for the login SDK's ServiceFactory: the services the SDK and the app hand each other,
// one instance per interface. The SDK's own RPC client (RpcService) is there from the start; the
// others are there once the app registers them.
package com.ali.user.mobile.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    static {
        services.put(RpcService.class, new RpcService());
    }

    public static <T> void registerService(Class<T> type, T service) {
        if (service == null) {
            services.remove(type);
        } else {
            services.put(type, service);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }
}
