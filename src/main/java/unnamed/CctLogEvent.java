/*
 * Describes one log event as an immutable AutoValue value whose implementation,
 * AutoValue_CctLogEvent, is generated at build time. Events are made through the Builder, either
 * from builder() or from one of the two factories that preset the payload as raw bytes or as a
 * proto3 JSON string.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.datatransport.cct.internal.NetworkConnectionInfo;
import com.google.auto.value.AutoValue;

/**
 * 日志事件的数据结构
 */
@AutoValue
public abstract class CctLogEvent {

  @Nullable
  public abstract Integer getEventCode();

  /**
   * Not nullable, so this and the other long properties must be set on the builder, or build()
   * throws IllegalStateException.
   */
  public abstract long getEventTimeMs();

  public abstract long getEventUptimeMs();

  @Nullable
  public abstract byte[] getSourceExtension();

  @Nullable
  public abstract String getSourceExtensionJsonProto3();

  public abstract long getTimezoneOffsetSeconds();

  @Nullable
  public abstract NetworkConnectionInfo getNetworkConnectionInfo();

  public static Builder builder() {
    return new AutoValue_CctLogEvent.Builder();
  }

  @NonNull
  public static Builder fromSourceExtensionJsonProto3(@NonNull String sourceExtensionJsonProto3) {
    // Presets only the JSON payload; the times and timezone offset still have to be set before
    // build.
    return builder().setSourceExtensionJsonProto3(sourceExtensionJsonProto3);
  }

  @NonNull
  public static Builder fromSourceExtension(@NonNull byte[] sourceExtension) {
    return builder().setSourceExtension(sourceExtension);
  }

  @AutoValue.Builder
  public abstract static class Builder {
    @NonNull
    public abstract Builder setEventCode(@Nullable Integer value);

    @NonNull
    public abstract Builder setEventTimeMs(long value);

    @NonNull
    public abstract Builder setEventUptimeMs(long value);

    @NonNull
    public abstract Builder setSourceExtension(@Nullable byte[] value);

    @NonNull
    public abstract Builder setSourceExtensionJsonProto3(@Nullable String value);

    @NonNull
    public abstract Builder setTimezoneOffsetSeconds(long value);

    @NonNull
    public abstract Builder setNetworkConnectionInfo(@Nullable NetworkConnectionInfo value);

    /**
     * Nullable properties that were never set come back as null from the built event.
     */
    @NonNull
    public abstract CctLogEvent build();
  }
}
