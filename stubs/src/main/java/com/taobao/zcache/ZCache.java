// Stand-in for the ZCache offline-package SDK entry (com.taobao.zcache.ZCache): with no package
// server there are no packages to fetch; init keeps the application context.
package com.taobao.zcache;

import android.content.Context;

public final class ZCache {
    private static volatile Context context;

    private ZCache() {
    }

    public static void init(Context ctx) {
        context = ctx;
    }
}
