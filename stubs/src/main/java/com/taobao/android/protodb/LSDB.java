// Stand-in for the protodb key-value store SDK (com.taobao.android.protodb.LSDB): no store files are
// kept by the stand-in, so compacting all of them has nothing to do.
package com.taobao.android.protodb;

public class LSDB {
    public static void compactAll() {
    }
}
