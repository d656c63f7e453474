package unnamed;

import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * The context that resources are resolved in for the app's current theme.
 */
public class ThemeUtils {

    public static Context getContext() {
        return SourcingBase.getInstance().getApplicationContext();
    }
}
