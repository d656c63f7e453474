package unnamed;

import java.util.Objects;

/** The key of a live span: its trace id and span id (equal when both are). */
public final class TraceSpanKey {

    private final String traceId;
    private final String spanId;

    public TraceSpanKey(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TraceSpanKey)) {
            return false;
        }
        TraceSpanKey other = (TraceSpanKey) o;
        return Objects.equals(traceId, other.traceId) && Objects.equals(spanId, other.spanId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(traceId, spanId);
    }
}
