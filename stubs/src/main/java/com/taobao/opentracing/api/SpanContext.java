// Stand-in for the maker's tracing API: the ids that identify a span within its trace.
package com.taobao.opentracing.api;

public interface SpanContext {

    String toTraceId();

    String toSpanId();
}
