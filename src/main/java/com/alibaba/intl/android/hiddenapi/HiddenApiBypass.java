package com.alibaba.intl.android.hiddenapi;

import java.lang.reflect.Method;

/**
 * Exempts signature prefixes from the hidden-API checks (Android 9+), through the runtime's own
 * exemption list; "" exempts everything.
 */
public class HiddenApiBypass {

    public static boolean addHiddenApiExemptions(String... signaturePrefixes) throws Exception {
        Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
        Method getRuntime = vmRuntime.getDeclaredMethod("getRuntime");
        Method setExemptions = vmRuntime.getDeclaredMethod("setHiddenApiExemptions", String[].class);
        Object runtime = getRuntime.invoke(null);
        setExemptions.invoke(runtime, (Object) signaturePrefixes);
        return true;
    }
}
