// Stand-in for the FreeBlock dynamic-card SDK's entry (a card renderer): hands out one plain engine
// per module.
package com.alibaba.intl.android.freeblock;

import android.content.Context;

import com.alibaba.intl.android.freeblock.engine.FreeBlockEngine;

public class FreeBlock {

    public static FreeBlockEngine getViewEngineWithModule(Context context, String module) {
        return new FreeBlockEngine(context, module);
    }
}
