/*
 * Immutable value pairing an event id with a transport context and an event. The constructor
 * rejects a null context or event, so equals, hashCode and toString can dereference both fields
 * without checks.
 */
package unnamed;

/**
 * 将事件事件设计成一个实体，增加 EventId
 */
public final class PersistedEvent extends BasePersistedEvent {
    public final long eventId;
    public final com.google.android.datatransport.runtime.g transportContext;
    public final com.google.android.datatransport.runtime.e event;

    public PersistedEvent(long eventId, com.google.android.datatransport.runtime.g transportContext, com.google.android.datatransport.runtime.e event) {
        this.eventId = eventId;
        if (transportContext == null) {
            throw new NullPointerException("Null transportContext");
        } else {
            this.transportContext = transportContext;
            if (event == null) {
                throw new NullPointerException("Null event");
            } else {
                this.event = event;
            }
        }
    }

    @Override
    public com.google.android.datatransport.runtime.e event() {
        return this.event;
    }

    @Override
    public long eventId() {
        return this.eventId;
    }

    @Override
    public com.google.android.datatransport.runtime.g transportContext() {
        return this.transportContext;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            // Any BasePersistedEvent can be equal to this one, because the comparison goes through
            // the eventId, transportContext and event accessors. All three must match.
            boolean isPersistedEvent = other instanceof BasePersistedEvent;
            if (isPersistedEvent) {
                boolean result;
                compare:
                {
                    BasePersistedEvent that = (BasePersistedEvent) other;
                    if (this.eventId == that.eventId()) {
                        if (!this.transportContext.equals(that.transportContext())) {
                            break compare;
                        }

                        if (this.event.equals(that.event())) {
                            result = true;
                            return result;
                        }
                    }

                    result = false;
                    return result;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        long id = this.eventId;
        // Folds the 64-bit id into 32 bits. For example, id 5 gives 5, and id 2^32 gives (2^32 ^
        // 1) cast to int, which is 1.
        int idHash = (int) (id ^ id >>> 32);
        // The running hash is multiplied by 1000003 and XORed with the next field's hash, in the
        // order id, transportContext, event, so equal fields always give equal hashes.
        return (((idHash ^ 1000003) * 1000003 ^ this.transportContext.hashCode()) * 1000003 ^ this.event.hashCode());
    }

    @Override
    public String toString() {
        return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
    }
}
