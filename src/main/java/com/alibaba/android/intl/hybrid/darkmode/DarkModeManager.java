package com.alibaba.android.intl.hybrid.darkmode;

import com.alibaba.fastjson.JSONObject;

import unnamed.ThemeUtils;

/**
 * Gives the app's dark mode: the theme setting (follow the system, or the user's own choice).
 */
public class DarkModeManager {

    private static final IDarkMode THEME_DARK_MODE = new IDarkMode() {
        @Override
        public boolean isEnableDarkMode() {
            return true;
        }

        @Override
        public boolean isDarkMode() {
            return ThemeUtils.isDarkTheme();
        }

        /**
         * The page's default colours follow the mode through CSS color-scheme.
         */
        @Override
        public JSONObject getColorMap(boolean darkMode) {
            JSONObject colorMap = new JSONObject();
            colorMap.put("color-scheme", darkMode ? "dark" : "light");
            return colorMap;
        }
    };

    public static IDarkMode getDarkModeInstance() {
        return THEME_DARK_MODE;
    }
}
