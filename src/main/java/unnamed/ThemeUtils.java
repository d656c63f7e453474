package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * The context that resources are resolved in for the app's current theme, and the appearance the
 * user chose: follow the system (the default) or a fixed light or dark mode, kept in preferences.
 */
public class ThemeUtils {

    private static final String PREFS = "accio_appearance";
    private static final String KEY_FOLLOW_SYSTEM = "follow_system";
    private static final String KEY_DARK_MODE = "dark_mode";

    private static boolean systemNight;

    public static Context getContext() {
        return SourcingBase.getInstance().getApplicationContext();
    }

    public static void init(Context context) {
        systemNight = isNight(context.getResources().getConfiguration());
        applyNightMode();
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        systemNight = isNight(newConfig);
    }

    public static boolean isFollowSystem() {
        return prefs().getBoolean(KEY_FOLLOW_SYSTEM, true);
    }

    public static void setFollowSystem(boolean followSystem) {
        prefs().edit().putBoolean(KEY_FOLLOW_SYSTEM, followSystem).apply();
        applyNightMode();
    }

    /** The stored dark-mode choice; it only counts while the system is not followed. */
    public static boolean isDarkMode() {
        return prefs().getBoolean(KEY_DARK_MODE, false);
    }

    public static void setDarkMode(boolean darkMode) {
        prefs().edit().putBoolean(KEY_DARK_MODE, darkMode).apply();
        applyNightMode();
    }

    /** Whether the app is drawn dark now. */
    public static boolean isDarkTheme() {
        return isFollowSystem() ? systemNight : isDarkMode();
    }

    public static String currentTheme() {
        return isDarkTheme() ? "dark" : "light";
    }

    private static boolean isNight(Configuration configuration) {
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static void applyNightMode() {
        AppCompatDelegate.setDefaultNightMode(isFollowSystem() ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                : isDarkMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The appearance row is offered where the system has a dark mode to follow (Android 10 on). */
    public static boolean isAppearanceSettingEnabled() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }
}
