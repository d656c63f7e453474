/*
 * Builds a JavaScript snippet for a WebView that injects a style element and sets a darkmode
 * attribute on the html element. The CSS comes from the dark mode color map for the current mode.
 * The script is cached statically and rebuilt when the mode changes; when the dark mode feature is
 * off, no script is built.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.darkmode.DarkModeManager;
import com.alibaba.android.intl.hybrid.darkmode.IDarkMode;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

/**
 * WebView黑暗模式样式注入脚本构建器
 */
public class DarkModeScriptBuilder {

    /**
     * The two placeholders take the CSS text and the mode flag. setTimeout defers appending the
     * style until after the current script has run.
     */
    public static final String STYLE_TEMPLATE = "!(function(css, isDarkMode) {" +
            "  var style = document.createElement('style');" +
            "  style.type = 'text/css';" +
            "  style.appendChild(document.createTextNode(css));" +
            "  setTimeout(function(){" +
            "    document.head.appendChild(style);" +
            "    var html = document.getElementsByTagName('html');" +
            "    if (html && html[0]) {" +
            "      html[0].setAttribute('darkmode', isDarkMode);" +
            "    }" +
            "  });" +
            "})('%s', '%s');";

    /**
     * Static and shared by all callers; lastDarkMode being null means no script has been built
     * yet.
     */
    public static String cachedStyle;
    public static Boolean lastDarkMode;

    /**
     * 构建黑暗模式样式注入脚本
     *
     * @return 如果启用了黑暗模式, 返回用于核实黑暗模式的脚本, 否则返回null
     */
    public static String getDarkModeStyle() {
        IDarkMode iDarkMode = DarkModeManager.getDarkModeInstance();
        if (iDarkMode == null || !iDarkMode.isEnableDarkMode()) {
            return null;
        }

        boolean isDarkMode = iDarkMode.isDarkMode();
        // A null lastDarkMode counts as a change, so the first call always builds the script and
        // records the mode.
        boolean modeChanged = (lastDarkMode == null) || (lastDarkMode != isDarkMode);

        // 如果模式未变换, 返回缓存内容
        if (!modeChanged) {
            // With the mode unchanged but the cache empty, the script is rebuilt without touching
            // lastDarkMode.
            if (TextUtils.isEmpty(cachedStyle)) {
                cachedStyle = String.format(STYLE_TEMPLATE, buildColorStyle(), isDarkMode);
            }
            return cachedStyle;
        }

        lastDarkMode = isDarkMode;
        // For example, if lastDarkMode was false and the page is now dark, the script is rebuilt
        // with the dark colors and true.
        cachedStyle = String.format(STYLE_TEMPLATE, buildColorStyle(), isDarkMode);

        return cachedStyle;
    }

    public static String buildColorStyle() {
        IDarkMode iDarkMode = DarkModeManager.getDarkModeInstance();
        JSONObject colorMaps = iDarkMode.getColorMap(iDarkMode.isDarkMode());
        if (colorMaps == null) {
            // With no color map, the CSS is empty, but the script still sets the darkmode
            // attribute.
            return "";
        }
        StringBuilder colorBuilder = new StringBuilder();
        colorBuilder.append("html {");
        Set<String> keys = colorMaps.keySet();
        if (keys != null) {
            for (String key : keys) {
                // Each entry becomes key:value;, so {"--bg":"#000"} yields html {--bg:#000;}.
                colorBuilder.append(key).append(":")
                        .append(colorMaps.get(key)).append(";");
            }
        }
        colorBuilder.append("}");
        return colorBuilder.toString();
    }

}
