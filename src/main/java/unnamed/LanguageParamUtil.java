package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

/**
 * The app language as web pages take it in their "lang" parameter (e.g. "en", "zh-Hans"): the
 * language set in the app, else the system's.
 */
public final class LanguageParamUtil {

    private LanguageParamUtil() {
    }

    public static String getLanguage(Context context) {
        LanguageSetModel setting = LanguageInterface.getInstance().getAppLanguageSetting();
        String language = setting == null ? null : setting.getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = LanguageInterface.getInstance().getSystemLanguage();
        }
        return TextUtils.isEmpty(language) ? "en" : language;
    }

    public static String getLanguageParam(Context context) {
        return getLanguage(context);
    }
}
