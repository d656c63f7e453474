// Stand-in for the login SDK's ServiceFactory: the services the SDK and the app hand each other,
// one instance per interface. The SDK's own RPC client (RpcService) is there from the start; the
// services the app implements are registered by the app, or else found by the SDK under their
// class names in the app (SNSService: com.ali.user.mobile.icbu.sns.SNSServiceImpl, NavigatorService:
// com.ali.user.mobile.icbu.navigation.NavigatorServiceImpl) on first use.
package com.ali.user.mobile.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private static final Map<Class<?>, String> appImplementations = new ConcurrentHashMap<>();

    static {
        services.put(RpcService.class, new RpcService());
        appImplementations.put(SNSService.class, "com.ali.user.mobile.icbu.sns.SNSServiceImpl");
        appImplementations.put(NavigatorService.class, "com.ali.user.mobile.icbu.navigation.NavigatorServiceImpl");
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
        Object service = services.get(type);
        String implementation = appImplementations.get(type);
        if (service == null && implementation != null) {
            try {
                service = Class.forName(implementation).getDeclaredConstructor().newInstance();
                Object raced = services.putIfAbsent(type, service);
                service = raced != null ? raced : service;
            } catch (ReflectiveOperationException | LinkageError e) {
                return null;
            }
        }
        return (T) service;
    }
}
