// Stand-in for the Phenix image SDK's memory cache access; trimming hands on to Glide's memory cache.
package com.taobao.phenix.cache;

import android.content.Context;

import com.bumptech.glide.Glide;

public class MemCacheBuilder {

    private final Context context;

    public MemCacheBuilder(Context context) {
        this.context = context;
    }

    public MemCache build() {
        return new MemCache(context);
    }

    public static class MemCache {

        private final Context context;

        MemCache(Context context) {
            this.context = context;
        }

        /** Glide trims by memory level, not to a size: below a full clear, the moderate level is used. */
        public void trimTo(int size) {
            Glide.get(context).trimMemory(size <= 0 ? android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
                : android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        }
    }
}
