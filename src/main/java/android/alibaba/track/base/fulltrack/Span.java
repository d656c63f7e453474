/*
 * Each span gets a fresh random span id. Passing a parent's trace id joins that trace, and passing
 * null starts a new one. Tags are kept in a mutable map that toString prints after the ids.
 */
package android.alibaba.track.base.fulltrack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One timed operation of a full-link trace: its name, the trace/span ids and its tags.
 */
public class Span {

    public static class SpanContext {
        private final String traceId;
        private final String spanId;

        public SpanContext(String traceId, String spanId) {
            this.traceId = traceId;
            this.spanId = spanId;
        }

        public String toTraceId() {
            return traceId;
        }

        public String toSpanId() {
            return spanId;
        }
    }

    private final String operationName;
    private final SpanContext context;
    private final Map<String, Object> tags = new HashMap<>();

    public Span(String operationName, String traceId) {
        this.operationName = operationName;
        this.context = new SpanContext(traceId != null ? traceId : UUID.randomUUID().toString(),
                UUID.randomUUID().toString());
    }

    public String operationName() {
        return operationName;
    }

    public SpanContext context() {
        return context;
    }

    /**
     * Returns the span's own map, so tags put through it appear in toString.
     */
    public Map<String, Object> tags() {
        return tags;
    }

    @Override
    public String toString() {
        // For example, operation "load" prints as load[traceId/spanId]{key=value}.
        return operationName + "[" + context.traceId + "/" + context.spanId + "]" + tags;
    }
}
