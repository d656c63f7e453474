// Stand-in for the maker's tracing API (an OpenTracing fork): a span, tagged with values.
package com.taobao.opentracing.api;

public interface Span {
    Span setTag(String key, Number value);

    Span setTag(String key, String value);

    Span setTag(String key, boolean value);

    SpanContext context();
}
