/*
 * Detects whether a hooking framework is present in the process, and can switch Xposed hooks off.
 * startDetecting runs once. It moves sXposedStatus from -1 to NOT_INSTALLED, then tries three
 * checks and stops at the first hit. First it looks for framework package prefixes on the current
 * call stack. Next it looks for flagged keys in the XposedHelpers reflection caches reachable from
 * the system class loader. Last it reads a version from XposedBridge.jar on disk. A hit records a
 * name in sCurrentXPName, which getCurrentXposedName exposes only once the status is INSTALLED.
 */
package com.alibaba.android.sourcingbase.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class XposedDetector {
    /**
     * The flag is set before the reflection, so a failed disable is not retried.
     */
    private static boolean hasDisableXposed = false;
    
    /**
     * -1 means detection has not run. startDetecting moves it to NOT_INSTALLED or INSTALLED and
     * never back.
     */
    private static int sXposedStatus = -1;
    
    private static String sCurrentXPName;
    
    private static final int NOT_INSTALLED = 0;
    private static final int INSTALLED = 1;
    
    /**
     * cached xposed bridge version
     */
    private static Integer sXposedVersion = null;
    
    /**
     * disable xposed bridges
     */
    public static void disableXposed() {
        try {
            if (!hasDisableXposed) {
                hasDisableXposed = true;
                // If the class is absent, loadClass throws and the catch ends the attempt quietly.
                Class<?> xposedClass = ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
                Field disableField = xposedClass.getDeclaredField("disableHooks");
                if (disableField != null) {
                    disableField.setAccessible(true);
                    // The field is static, so the target object is null.
                    disableField.set(null, true);
                }
            }
        }
        catch (Throwable ex) {
            
        }
    }
    
    /**
     * @return current xposed name
     */
    public static String getCurrentXposedName() {
        // Before detection runs, or when nothing was found, this returns null even if
        // sCurrentXPName was set.
        if (isXposedOrSandhookRom()) {
            return sCurrentXPName;
        } else {
            return null;
        }
    }
    
    /**
     * get xposed version
     * @return xposed version
     */
    public static Integer getXposedVersion(Context context) {
        try {
            if (sXposedVersion != null) {
                return sXposedVersion;
            }
            
            // Above API level 27 the jar probe is skipped and null is returned.
            if (Build.VERSION.SDK_INT > 27) {
                return null;
            }
            
            final File xposedBridgeJar = new File("/system/framework/XposedBridge.jar");
            if (xposedBridgeJar.exists()) {
                // Optimized dex output goes to the app's private "dex" directory; mode 0 is
                // MODE_PRIVATE.
                final File dexOutputDir = context.getDir("dex", 0);
                final String xposedBridgeJarPath = xposedBridgeJar.getPath();
                final String dexOutputDirPath = dexOutputDir.getPath();
                final ClassLoader classLoader = new DexClassLoader(
                        xposedBridgeJarPath, dexOutputDirPath, null, ClassLoader.getSystemClassLoader());
                Class<?> xpClz = classLoader.loadClass("de.robv.android.xposed.XposedBridge");
                if (xpClz == null)
                    return null;
                
                final Method getXpVerMethod = xpClz.getDeclaredMethod("getXposedVersion");
                if (getXpVerMethod != null) {
                    getXpVerMethod.setAccessible(true);
                    // Static method, so it is invoked with a null receiver; its int result arrives
                    // boxed.
                    sXposedVersion = (Integer)getXpVerMethod.invoke(null);
                    return sXposedVersion;
                }
            }
        }
        catch (Throwable ex) {
            
        }
        
        return null;
    }
    
    /**
     * check if has xposed cache
     * 
     * @param instance XposedHelpers instance
     * @param fieldName name of the cache field
     * @param pattern optional regex part to look for in the cache keys
     * @return true if a cache key looks suspicious
     */
    @SuppressWarnings("unchecked")
    private static boolean hasSuspiciousCacheKey(Object instance, String fieldName,
            String pattern) {
        if (instance == null) {
            return false;
        }
        Set<String> keys = null;
        try {
            final Class<?> xpHelperClz = instance.getClass();
            final Field field = xpHelperClz.getDeclaredField(fieldName);
            field.setAccessible(true);
            
            // A missing field or one that is not a HashMap leaves keys null, and the method
            // returns false.
            final HashMap<String, ?> cacheMap = (HashMap<String, ?>) field.get(instance);
            keys = cacheMap.keySet();
        } catch (Throwable e) {
        }
        
        if (keys != null && !keys.isEmpty()) {
            try {
                for (String key : keys) {
                    // Keys are lowercased first, so pattern must be lowercase to match. For
                    // example, pattern "foo|bar" turns key "Com.Foo.X#run" into "com.foo.x#run",
                    // which matches ".*(foo|bar).*". The fixed marker is tested before the
                    // pattern.
                    final String value = key.toLowerCase();
                    if (value.contains("alibaba")) {
                        return true;
                    } else {
                        if (!TextUtils.isEmpty(pattern)
                                && value.matches(".*(" + pattern + ").*")) {
                            return true;
                        }
                    }
                }
            } catch (Throwable ex) {
            }
        }
        return false;
    }
    
    /**
     * check the classloader is hook or not, by looking into the caches of
     * XposedHelpers (fieldCache, methodCache, constructorCache).
     * 
     * @param loader class loader to load XposedHelpers from
     * @return true if is hooked
     */
    private static boolean isHook(ClassLoader loader, String pattern) {
        try {
            Class<?> xpHelperClz = loader.loadClass("de.robv.android.xposed.XposedHelpers");
            // newInstance throws if XposedHelpers lacks an accessible no-arg constructor, and the
            // catch turns that into false.
            final Object xpHelper = xpHelperClz.newInstance();
            // The three caches are checked in order, and the first hit skips the rest.
            return hasSuspiciousCacheKey(xpHelper, "fieldCache", pattern) || hasSuspiciousCacheKey(xpHelper, "methodCache", pattern) || hasSuspiciousCacheKey(xpHelper, "constructorCache", pattern);
        }
        catch (Throwable ex) {
            
        }
        
        return false;
    }
    
    /**
     * check if the caller's stack trace contains xposed stack elements
     * 
     * @return true if stack trace contains xposed elements
     */
    public static boolean isXposedActive() {
        // A fresh Throwable captures the current caller's stack, so the result depends on which
        // thread and call path invoke this.
        StackTraceElement[] elements = (new Throwable()).getStackTrace();
        if (elements == null || elements.length == 0)
            return false;

        ArrayList<String> xpStackList = new ArrayList<String>();
        xpStackList.add("de.robv.android.xposed");
        xpStackList.add("com.lbe.parallel");
        xpStackList.add("com.parallel.space");
        xpStackList.add("com.gspace.android");
        xpStackList.add("com.gspace.virtual");
        xpStackList.add("com.qihoo.magic");
        xpStackList.add("com.bly.dkplat");
        xpStackList.add("com.swift.sandhook");
        xpStackList.add("com.lody.virtual");
        xpStackList.add("io.va.vxposed");
        xpStackList.add("com.doubleagent");
        xpStackList.add("com.m.ms.virtualvariable");
        xpStackList.add("me.weishu.exp");
        xpStackList.add("com.common.shdownlisteners");
        xpStackList.add("com.sys.swhone.service");
        xpStackList.add("io.va.exposed");
        xpStackList.add("com.elderdrivers.riru");
        xpStackList.add("huawei.android.security.secai.hookcase");
        xpStackList.add("com.bly.chaos.plugin");
        xpStackList.add("com.akchange.android");
        
        for (StackTraceElement element : elements) {
            if (element==null)
                continue;
            
            String className = element.getClassName();
            // These exact framework class names are skipped before the substring test.
            if (className == null
                || "android.app.ActivityThread".equals(className)
                || "android.app.LoadedApk".equals(className)
                || "android.app.Instrumentation".equals(className)
                || "android.app.Application".equals(className)
                || "android.os.Handler".equals(className))
                continue;

            for (String xpName : xpStackList) {
                // This is a substring test, so a prefix matches anywhere in the class name. The
                // first match in list order is recorded.
                if (className.contains(xpName)) {
                    sCurrentXPName = xpName;
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * @return true if xposed or sandhook installed
     */
    public static boolean isXposedOrSandhookRom() {
        return sXposedStatus == INSTALLED;
    }

    /**
     * Detects xposed or a similar hooking framework once and keeps the result.
     */
    public static void startDetecting(Context context) {
        if (sXposedStatus == -1) {
            try {
                // Set before the checks, so a second call made during detection, or after an
                // exception, does not start it again.
                sXposedStatus = NOT_INSTALLED;
                
                if (isXposedActive()) {
                    sXposedStatus = INSTALLED;
                    return;
                }
                
                // A null pattern limits the cache check to the fixed lowercase marker.
                if (isHook(ClassLoader.getSystemClassLoader(), null)) {
                    sXposedStatus = INSTALLED;
                    sCurrentXPName = "de.robv.android.xposed.XposedBridge";
                    return;
                }
                
                Integer version = getXposedVersion(context);
                if (version != null) {
                    sXposedStatus = INSTALLED;
                    // For example, version 89 gives the name
                    // "de.robv.android.xposed.XposedBridge:89".
                    sCurrentXPName = "de.robv.android.xposed.XposedBridge:"
                            + version.toString();
                    return;
                }
            }
            catch (Throwable ex) {
                // Any unexpected failure leaves the status NOT_INSTALLED, and detection is not
                // retried.
                sXposedStatus = NOT_INSTALLED;
            }
        }
    }
}
