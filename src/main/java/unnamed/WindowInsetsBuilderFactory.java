/*
 * Starts a WindowInsets.Builder from existing insets, so callers change only some of the values.
 */
package unnamed;

import android.view.WindowInsets;

public final class WindowInsetsBuilderFactory {

    public static WindowInsets.Builder createBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
