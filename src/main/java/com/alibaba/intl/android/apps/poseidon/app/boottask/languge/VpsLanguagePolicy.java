package com.alibaba.intl.android.apps.poseidon.app.boottask.languge;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Which app languages the Work VPS (the agent's cloud desktop) can take, and the code it takes
 * each one under: the plain language part ("zh_CN" -> "zh", withdrawn "in" -> "id").
 */
public class VpsLanguagePolicy {

    private static final Set<String> VPS_LANGUAGES = new HashSet<>(Arrays.asList(
            "en", "zh", "id", "es", "pt", "fr", "de", "ja", "ko", "it"));

    /** The VPS code of the app language, or null when the VPS does not take it. */
    public static String toVpsLanguage(String appLanguage) {
        if (appLanguage == null || appLanguage.length() < 2) {
            return null;
        }
        String code = appLanguage.substring(0, 2).toLowerCase(Locale.ROOT);
        if ("in".equals(code)) {
            code = "id";
        }
        return VPS_LANGUAGES.contains(code) ? code : null;
    }

    public static boolean isSupportedAppLanguage(String appLanguage) {
        return toVpsLanguage(appLanguage) != null;
    }
}
