package com.alibaba.android.intl.hybrid.darkmode;

import com.alibaba.fastjson.JSONObject;

/**
 * The app's dark mode as web pages see it: whether pages may follow it, and whether it is on now.
 */
public interface IDarkMode {

    boolean isEnableDarkMode();

    boolean isDarkMode();

    /**
     * CSS properties (name -> value) a page's html element gets in the given mode.
     */
    JSONObject getColorMap(boolean darkMode);
}
