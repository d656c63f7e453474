/*
 * Maps an interface name to an implementation class name, first from a map set at runtime through
 * configClassPathMap and then from a map filled lazily from the app's manifest meta-data. getPath
 * drives the lazy fill under sLoadLocker. It calls reloadClassPathMap, which runs init only while
 * sClassPathMap is empty. The load is marked done once that map holds an entry, so a manifest that
 * yields nothing is read again on each miss. Entries added through addPath before the first lookup
 * make reloadClassPathMap skip the manifest.
 */
package com.alibaba.android.sourcingbase.internal;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ClassPathConfig {
    private static final String CLASS_PATH_PREFIX = "$$Classpath";
    private static final String CLASS_PATH_SEPARATOR = ":";
    private static final int INITIAL_CAPACITY = 16;

    /**
     * classpath map
     */
    public static final HashMap<String, String> sClassPathMap = new HashMap<String, String>(INITIAL_CAPACITY);

    /**
     * classpath map configed by sourcingbase
     */
    private static final HashMap<String, String> sClassPathMapByConfig = new HashMap<String, String>(INITIAL_CAPACITY);

    /**
     * Set only after a manifest load leaves sClassPathMap non-empty. It is volatile so the
     * unlocked first check in getPath sees the write made under sLoadLocker.
     */
    private static volatile boolean hasReloadPathSuccess = false;

    private static final Object sLoadLocker = new Object();

    /**
     * add classpath
     *
     * @param interfaceName interface name
     * @param className     interface implement class name
     */
    public static void addPath(String interfaceName, String className) {
        // Null names are dropped silently, and a repeated interface name replaces the earlier
        // class name.
        if (interfaceName != null && className != null) {
            sClassPathMap.put(interfaceName, className);
        }
    }

    /**
     * config classpath map
     *
     * @param cfgClassPathMap interface name to implement class name map
     */
    public static void configClassPathMap(Map<String, String> cfgClassPathMap) {
        // Each call replaces the whole configured map; passing null or an empty map just clears
        // it.
        sClassPathMapByConfig.clear();

        if (cfgClassPathMap != null && !cfgClassPathMap.isEmpty()) {
            sClassPathMapByConfig.putAll(cfgClassPathMap);
        }
    }

    public static String getPath(Application application, String interfaceName) {
        if (application == null || interfaceName == null) {
            return null;
        }

        // find class path from map configed by sourcingbase
        String className = sClassPathMapByConfig.get(interfaceName);
        // A configured entry wins over the manifest and is returned without touching the manifest
        // map.
        if (className != null) {
            return className;
        }

        if (!hasReloadPathSuccess) {
            synchronized (sLoadLocker) {
                if (!hasReloadPathSuccess) {
                    // reload class path from manifest
                    reloadClassPathMap(application);
                    // Success is judged by the map size, not by reloadClassPathMap's result, so a
                    // load that found no entries leaves the flag false and the next miss tries
                    // again.
                    hasReloadPathSuccess = sClassPathMap.size() > 0;
                }
            }
        }
        className = sClassPathMap.get(interfaceName);
        return className;
    }

    private static void init(Context context) {
        if (context == null) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
            if (null != info && null != info.metaData) {
                Bundle bundle = info.metaData;
                // A key "$$Classpath:a.I" with string value "a.Impl" maps a.I to a.Impl. A key
                // "$$Classpath:a.I:a.Impl" whose value is not a string also maps a.I to a.Impl.
                for (String key : bundle.keySet()) {
                    if (key != null && key.startsWith(CLASS_PATH_PREFIX)) {
                        int index = key.indexOf(CLASS_PATH_SEPARATOR);
                        if(index == -1) {
                            continue;
                        }
                        String infPath = key.substring(index + 1);
                        String impPath = bundle.getString(key);
                        // getString gives null when the value is missing or not a string, so the
                        // pair is then split out of the key at its next separator.
                        if (impPath == null) {
                            int index2 = infPath.indexOf(CLASS_PATH_SEPARATOR);
                            if (index2 != -1) {
                                impPath = infPath.substring(index2 + 1);
                                infPath = infPath.substring(0, index2);
                            }
                        }
                        if (null != impPath) {
                            addPath(infPath, impPath);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return;
    }

    public static boolean reloadClassPathMap(Context context) {
        if (context == null) {
            return false;
        }
        synchronized (sLoadLocker) {
            // Returns false without reading when the map is already populated. True only means
            // init ran, not that it found entries.
            if (!sClassPathMap.isEmpty()) {
                return false;
            }
            init(context);
        }
        return true;
    }
}
