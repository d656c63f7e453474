/*
 * Returns SharedPreferences from one shared instance. Each call goes straight to the given
 * Context, and the two-argument form opens the named file in private mode.
 */
package android.alibaba.support.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out the app's SharedPreferences files.
 */
public class SPFactory {

    private static final SPFactory INSTANCE = new SPFactory();

    public static SPFactory getInstance() {
        return INSTANCE;
    }

    public SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    public SharedPreferences getSharedPreferences(Context context, String name) {
        return getSharedPreferences(context, name, Context.MODE_PRIVATE);
    }
}
