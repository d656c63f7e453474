/*
 * Returns a new, empty AdSelectionConfig.Builder from the Android ad services API on each call.
 */
package unnamed;

import android.adservices.adselection.AdSelectionConfig;

public final class AdSelectionConfigs {

  public static AdSelectionConfig.Builder newBuilder() {
    return new AdSelectionConfig.Builder();
  }
}
