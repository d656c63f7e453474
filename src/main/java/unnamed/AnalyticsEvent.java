/*
 * Value object for a named analytics event with a timestamp and an optional attribute map; name
 * and timestamp are fixed once built, while attributes stay replaceable.
 */
package unnamed;

import java.util.Map;

public class AnalyticsEvent {

  public final String name ;
  public final long timestamp;
  public Map<String, Object> attributes;

  /**
   * Takes the timestamp from System.currentTimeMillis() and stores the map by reference, while the
   * timestamp-only constructor leaves attributes null.
   */
  public AnalyticsEvent(String name, Map<String, Object> attributes) {
    this(name, System.currentTimeMillis());
    this.attributes = attributes;
  }

  public AnalyticsEvent(String name, long timestamp) {
    this.name = name;
    this.timestamp = timestamp;
  }

  public String getName() {
    return name;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public AnalyticsEvent withAttributes(Map<String, Object> attributes) {
    this.attributes = attributes;
    return this;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return "Event{"
        + "name='" + name + '\''
        + ", timestamp=" + timestamp
        + '}';
  }
}
