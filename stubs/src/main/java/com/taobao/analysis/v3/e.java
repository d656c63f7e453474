// Stand-in for the maker's full-trace SDK's starter, under the names the project's code calls: e()
// is the one instance, f() starts the SDK (here it only records that it was started).
package com.taobao.analysis.v3;

public class e {

    private static final e INSTANCE = new e();

    private volatile boolean started;

    public static e e() {
        return INSTANCE;
    }

    public void f() {
        started = true;
    }
}
