// Stand-in for the FreeBlock dynamic-card SDK's entry (a card renderer): hands out one plain engine
// per module, and keeps the application context it was started with.
package com.alibaba.intl.android.freeblock;

import android.content.Context;

import com.alibaba.intl.android.freeblock.engine.FreeBlockEngine;

public class FreeBlock {

    private static Context sContext;

    /** Keeps the application context the cards are made in. */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static FreeBlockEngine getViewEngineWithModule(Context context, String module) {
        return new FreeBlockEngine(context, module);
    }
}
