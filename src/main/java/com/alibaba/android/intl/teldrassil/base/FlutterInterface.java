package com.alibaba.android.intl.teldrassil.base;

import com.alibaba.android.intl.teldrassil.base.inter.MethodChannelResult;
import com.alibaba.android.sourcingbase.interfaces.BaseInterface;

import java.util.Map;

/**
 * The bridge to Flutter pages. This build has no Flutter engine, so events posted to Flutter
 * have no receiver and method calls are answered "not implemented".
 */
public abstract class FlutterInterface extends BaseInterface {

    private static final FlutterInterface PLAIN = new FlutterInterface() {
    };

    public static FlutterInterface getInstance() {
        FlutterInterface instance = BaseInterface.getInterfaceInstance(FlutterInterface.class);
        return instance != null ? instance : PLAIN;
    }

    public void postFlutterEvent(String eventName, Map<String, ?> data) {
    }

    /** Calls a method of a Flutter channel without waiting for its result. */
    public void invokeFlutterMethod(String channel, String method, Map<String, ?> arguments) {
        invokeFlutterMethod(channel, method, arguments, null);
    }

    /** Calls a method of a Flutter channel; without an engine no handler exists. */
    public void invokeFlutterMethod(String channel, String method, Map<String, ?> arguments, MethodChannelResult result) {
        if (result != null) {
            result.notImplemented();
        }
    }
    /**
     * The result a Flutter page returned in its intent ("result", a map); without one (or without
     * an engine to run such pages) the response is not successful.
     */
    @SuppressWarnings("unchecked")
    public com.alibaba.android.intl.teldrassil.base.inter.FlutterRouterResponse getFlutterRouterResponse(android.content.Intent data) {
        com.alibaba.android.intl.teldrassil.base.inter.FlutterRouterResponse response =
                new com.alibaba.android.intl.teldrassil.base.inter.FlutterRouterResponse();
        Object result = data != null ? data.getSerializableExtra("result") : null;
        if (result instanceof Map) {
            response.success = true;
            response.result = (Map<String, Object>) result;
        }
        return response;
    }
}
