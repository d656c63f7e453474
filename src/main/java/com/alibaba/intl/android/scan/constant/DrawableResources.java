/*
 * Resolves a drawable resource id by name, trying the runtime package first and then two fixed
 * package names in turn, and caches found ids by name. A result of 0 means not found; debug or
 * hook runs log the name, the id and the last package tried.
 */
package com.alibaba.intl.android.scan.constant;

import android.content.Context;
import android.text.TextUtils;
import android.util.LruCache;

import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.Logger5;

public class DrawableResources {

    /**
     * Keyed by name only, so a hit returns the id first found for that name whatever package is
     * asked for; at most 100 names are kept, least recently used evicted first.
     */
    static LruCache<String, Integer> resCache = new LruCache<>(100);

    public static int getDrawableId(Context context, String name) {
        String fromPackageName = SourcingBase.getInstance().getRuntimeContext().getPackageName();
        int id = getDrawableId(context, name, fromPackageName);
        // A 0 from one package falls through to the next, and fromPackageName records the last one
        // tried for the log.
        if (id == 0) {
            fromPackageName = "com.alibaba.intl.android.apps.poseidon.QrScanModule";
            id = getDrawableId(context, name, "com.alibaba.intl.android.apps.poseidon.QrScanModule");
            if (id == 0) {
                fromPackageName = "com.alibaba.intl.android.scan";
                id = getDrawableId(context, name, "com.alibaba.intl.android.scan");
            }
        }
        if (SourcingBase.getInstance().getRuntimeContext().isDebugOrHook()) {
            Logger5.debug("getDrawableId", name + "=" + id);
            Logger5.debug("getDrawableId", "fromPackageName=" + fromPackageName);
        }
        return id;
    }

    private static int getDrawableId(Context context, String name, String packageName) {
        // A null context or empty name gives 0 without any lookup.
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        Integer id = resCache.get(name);
        if (id == null) {
            try {
                id = context.getResources().getIdentifier(name, "drawable", packageName);
                // Zero results are not cached, so a missing name is looked up again on every call.
                if (id != 0) {
                    resCache.put(name, id);
                }
            } catch (Exception e) {
                return 0;
            } catch (Throwable e) {
            }
        }
        // After a non-Exception Throwable, id is still null here and 0 is returned.
        if (id == null) {
            return 0;
        }
        return id;
    }
}
