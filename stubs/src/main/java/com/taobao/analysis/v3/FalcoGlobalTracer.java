// Stand-in for the maker's full-trace SDK (Falco): the process's tracer. This build registers none,
// so get answers null and callers skip tracing.
package com.taobao.analysis.v3;

public class FalcoGlobalTracer {

    private static volatile FalcoTracer tracer;

    public static FalcoTracer get() {
        return tracer;
    }
}
