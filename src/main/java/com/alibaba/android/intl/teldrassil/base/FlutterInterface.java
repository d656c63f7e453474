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

    /** Calls a method of a Flutter channel; without an engine no handler exists. */
    public void invokeFlutterMethod(String channel, String method, Map<String, ?> arguments, MethodChannelResult result) {
        if (result != null) {
            result.notImplemented();
        }
    }
}
