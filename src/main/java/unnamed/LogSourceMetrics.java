/*
 * Records a log source name with its dropped-event entries, annotated for protobuf encoding and
 * created through Builder. Builder starts with an empty source and an empty list. build wraps
 * whatever list the builder holds in an unmodifiable view. DEFAULT is what build returns when
 * nothing has been set.
 */
package unnamed;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.firebase.encoders.annotations.Encodable;
import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LogSourceMetrics {

  /**
   * getDefaultInstance returns this same shared object on every call.
   */
  public static final LogSourceMetrics DEFAULT = LogSourceMetrics.builder().build();
  public final String logSource;
  public final List<LogEventDropped> droppedEvents;

  public LogSourceMetrics(
      String logSource,
      List<LogEventDropped> droppedEvents) {
    this.logSource = logSource;
    this.droppedEvents = droppedEvents;
  }

  /**
   * Get the default instance of this proto object.
   */
  public static LogSourceMetrics getDefaultInstance() {
    return DEFAULT;
  }

  /**
   * Creates a new instance of LogSourceMetrics.Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Protobuf tag numbers identify fields on the wire, so changing them breaks reading of data that
   * is already encoded.
   */
  @Protobuf(tag = 1)
  public String getLogSource() {
    return logSource;
  }

  /**
   * The encoded field is named logEventDropped, not after the getter.
   */
  @Encodable.Field(name = "logEventDropped")
  @Protobuf(tag = 2)
  public List<LogEventDropped> getDroppedEvents() {
    return droppedEvents;
  }

  /**
   * Builder for LogSourceMetrics
   */
  public static final class Builder {

    public String logSource = "";
    public List<LogEventDropped> droppedEvents = new ArrayList<>();

    /**
     * add an instance of LogEventDropped to droppedEvents repeated field
     */
    public Builder addDroppedEvent(LogEventDropped value) {
      this.droppedEvents.add(value);
      return this;
    }

    public LogSourceMetrics build() {
      // The unmodifiable list is a view of the builder's list, so later changes made through this
      // builder also appear in the built object.
      return new LogSourceMetrics(logSource, Collections.unmodifiableList(droppedEvents));
    }

    /**
     * The given list replaces the default one, and addDroppedEvent appends to it afterwards, so it
     * must accept additions.
     */
    public Builder setDroppedEvents(List<LogEventDropped> droppedEvents) {
      this.droppedEvents = droppedEvents;
      return this;
    }

    public Builder setLogSource(String logSource) {
      this.logSource = logSource;
      return this;
    }
  }
}
