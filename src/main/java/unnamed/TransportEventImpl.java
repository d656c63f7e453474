/*
 * Event implementation from datatransport with final fields: a nullable code plus a required
 * payload and priority. The constructor rejects a null payload or priority, so equals and hashCode
 * call their methods without null checks.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;

/**
 * An event carrying an optional {@code code}, a {@code payload} and a {@code priority}.
 */
public final class TransportEventImpl<T> extends Event<T> {

    @Nullable
    public final Integer code;

    public final T payload;

    public final Priority priority;

    public TransportEventImpl(@Nullable Integer code, T payload, Priority priority) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
    }

    @Override
    @Nullable
    public Integer getCode() {
        return code;
    }

    @Override
    public T getPayload() {
        return payload;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any Event through its getters, not only this class, so equal
        // events from other implementations match.
        if (o instanceof Event) {
            Event that = (Event) o;
            // Codes match when both are null or equal; payload and priority are compared with this
            // object's own equals.
            boolean sameCode = (code == null) ? that.getCode() == null : code.equals(that.getCode());
            return sameCode
                    && payload.equals(that.getPayload())
                    && priority.equals(that.getPriority());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from 1, then for each field multiplies by 1000003 and XORs in that field's hash,
        // with a null code adding 0. Equal field values always give equal hashes, which keeps this
        // consistent with equals for instances of this class.
        int h = 1;
        h *= 1000003;
        h ^= (code == null) ? 0 : code.hashCode();
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= priority.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // For example, code 7, payload "x" and priority DEFAULT print as Event{code=7, payload=x,
        // priority=DEFAULT}.
        return "Event{code=" + code + ", payload=" + payload + ", priority=" + priority + "}";
    }
}
