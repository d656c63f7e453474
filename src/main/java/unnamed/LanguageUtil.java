package unnamed;

import java.util.Locale;

/**
 * Whether the device language is Chinese.
 */
public class LanguageUtil {
    public static boolean isChinese() {
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }
}
