/*
 * Implements the colorMap expression function, turning an even-length list of name and
 * color-string pairs into a map from each name to a parsed color int, and yields null when any
 * check fails.
 */
package unnamed;

import android.graphics.Color;

import com.taobao.android.dinamicx.DXDarkModeCenter;
import com.taobao.android.dinamicx.DXRuntimeContext;

import java.util.HashMap;

public class ColorMapFunction extends BaseExprFunction {
    public static final long VERSION_ID = 1756245084560162885L;

    @Override
    public String getDxFunctionName() {
        return "colorMap";
    }

    @Override
    public Object evalWithArgs(Object[] args, DXRuntimeContext context) {
        // Needs at least one pair, an even count and a true DXDarkModeCenter.d(); three arguments,
        // a false d(), or a non-String key or value all give null.
        if (args != null && args.length >= 2 && args.length % 2 != 1 && DXDarkModeCenter.d()) {
            // Arguments come as (name, color string) pairs
            HashMap<String, Integer> colors = new HashMap<>(5);

            for (int i = 0; i < args.length / 2; ++i) {
                Object key = args[i * 2];
                if (!(key instanceof String)) {
                    return null;
                }

                Object value = args[i * 2 + 1];
                if (!(value instanceof String)) {
                    return null;
                }

                // A repeated name keeps the color from its last pair.
                colors.put((String) key, this.parseColorOrDefault((String) value));
            }

            if (colors.size() > 0) {
                return colors;
            }
        }
        return null;
    }

    public final int parseColorOrDefault(String colorString) {
        try {
            return Color.parseColor(colorString);
        } catch (Exception e) {
            // Any string Color.parseColor rejects maps to this fixed fallback instead of failing
            // the whole map.
            return -12303292;
        }
    }
}
