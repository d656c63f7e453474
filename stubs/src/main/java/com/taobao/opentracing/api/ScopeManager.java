// Stand-in for the maker's tracing API: keeps which span is active.
package com.taobao.opentracing.api;

public interface ScopeManager {
    Scope activate(Span span);

    Span activeSpan();
}
