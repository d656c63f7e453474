package com.alibaba.android.intl.teldrassil.base;

import com.alibaba.android.sourcingbase.interfaces.BaseInterface;

import java.util.Map;

/**
 * The bridge to Flutter pages. This build has no Flutter engine, so events posted to Flutter
 * have no receiver.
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
}
