// Stand-in for the maker's tracing API: the period a span is active on a thread; closing it
// makes the previous span active again.
package com.taobao.opentracing.api;

import java.io.Closeable;

public interface Scope extends Closeable {
    @Override
    void close();
}
