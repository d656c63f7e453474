package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

/** Utilities about the 'Density' of the devices. */
public class DensityUtils {
  /**
   * Rounds to the nearest pixel, e.g. 1.5 dp at density 3 is 4.5, which becomes 5 px.
   */
  public static int dpToPx(@NonNull Context context, float dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return Math.round(dp * density);
  }
}
