package unnamed;

import com.galnetra.android.toast.config.IToastStrategy;
import com.galnetra.android.toast.style.IToastStyle;

/**
 * One toast request: its text, its duration (0 short, 1 long, larger values milliseconds; -1 unset),
 * the short/long type derived from it, and the strategy and style to use (the defaults when null).
 */
public class ToastConfig {

    public CharSequence text;
    public int duration = -1;
    public int durationType;
    public IToastStyle<?> style;
    public IToastStrategy strategy;
}
