package unnamed;

import java.util.Collections;
import java.util.Map;

/** A trace context: the trace id, the span id and the baggage items carried with them. */
public class ResourceOwner {
    public final String traceId;
    public final String spanId;
    public final Map<String, String> baggage;

    public ResourceOwner(String traceId, String spanId, Map<String, String> baggage) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.baggage = baggage;
    }

    public Iterable<Map.Entry<String, String>> baggageItems() {
        return baggage == null ? Collections.<String, String>emptyMap().entrySet() : baggage.entrySet();
    }
}
