// Stand-in for the maker's full-trace SDK (Falco): the tracer that builds spans for a module's
// operation, optionally as children of another span.
package com.taobao.analysis.v3;

public interface FalcoTracer {

    interface FalcoSpanBuilder {
        FalcoSpanBuilder asChildOf(FalcoSpan parent);

        FalcoAbilitySpan startAbilitySpan();

        FalcoSpanBuilder withStartTimestamp(long timeMillis);

        FalcoContainerSpan startContainerSpan();

        FalcoBusinessSpan startBusinessSpan();
    }

    FalcoSpanBuilder buildSpan(String module, String operationName);
}
