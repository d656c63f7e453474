package com.alibaba.android.sourcingbase.interfaces;

import android.content.Context;

import com.alibaba.android.sourcingbase.internal.InterfaceFactory;

/**
 * Base of the service interfaces whose implementation InterfaceFactory looks up by interface name.
 */
public abstract class BaseInterface {

    public static <T extends BaseInterface> T getInterfaceInstance(Class<?> type) {
        return (T) InterfaceFactory.getInstance().getInterface(type);
    }

    /**
     * Called by the factory each time it hands out this implementation.
     */
    public void doInit(Context context, InterfaceFactory factory) {
    }

    /** Set-up an implementation may do once the application exists; none by default. */
    public void init(android.app.Application application) {
    }
}
