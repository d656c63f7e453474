package unnamed;

import android.app.Application;
import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * The application for code that has no context at hand; taken from SourcingBase when this class
 * is first used, so that must happen after the application is set.
 */
public class AppContextHolder {
    public static Application application = SourcingBase.getInstance().getApplicationContext();
    public static Context context = application;

    public static Context getContext() {
        return context != null ? context : SourcingBase.getInstance().getApplicationContext();
    }

    /** A validity period in hours as milliseconds. */
    public static long periodToMillis(long hours) {
        return hours * 60L * 60L * 1000L;
    }
}
