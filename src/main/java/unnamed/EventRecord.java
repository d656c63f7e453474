/*
 * Holds an event type and a timestamp, exposes them through the IntLongPair accessors, and
 * compares equal to any IntLongPair with the same two values.
 */
package unnamed;

public final class EventRecord extends IntLongPair {

  public final int eventType;
  public final long eventTimestamp;

  public EventRecord(int eventType, long eventTimestamp) {
    this.eventType = eventType;
    this.eventTimestamp = eventTimestamp;
  }

  @Override
  public final int getIntValue() {
    return eventType;
  }

  @Override
  public final long getLongValue() {
    return eventTimestamp;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparison goes through the accessors, so another IntLongPair class holding the same values
    // counts as equal and needs a matching hashCode.
    if (o instanceof IntLongPair) {
      IntLongPair that = (IntLongPair) o;
      return this.eventType == that.getIntValue()
           && this.eventTimestamp == that.getLongValue();
    }
    return false;
  }

  @Override
  public final int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= eventType;
    h *= 1000003;
    // The compound assignment XORs the timestamp's high and low 32-bit halves into h and narrows
    // the result to int.
    h ^= (eventTimestamp >>> 32) ^ eventTimestamp;
    return h;
  }

  @Override
  public final String toString() {
    return "EventRecord{"
         + "eventType=" + eventType + ", "
         + "eventTimestamp=" + eventTimestamp
         + "}";
  }
}
