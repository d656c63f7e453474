/*
 * An immutable value type, built with AutoValue, that bundles an application context, a wall
 * clock, an uptime clock and a backend name. Both factories construct the generated
 * AutoValueTransportContext. The three-argument factory fills the backend name with "cct".
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class CctTransportContext {

  public abstract Context getApplicationContext();

  public abstract Clock getWallClock();

  public abstract Clock getUptimeClock();

  public static final String DEFAULT_BACKEND_NAME = "cct";

  @NonNull
  public abstract String getBackendName();

  public static CctTransportContext create(
          Context applicationContext,
          Clock wallClock,
          Clock uptimeClock) {
    return new AutoValueTransportContext(
            applicationContext,
            wallClock,
            uptimeClock,
            DEFAULT_BACKEND_NAME);
  }

  public static CctTransportContext create(
          Context applicationContext,
          Clock wallClock,
          Clock uptimeClock,
          String backendName) {
    return new AutoValueTransportContext(
            applicationContext, wallClock, uptimeClock, backendName);
  }
}
