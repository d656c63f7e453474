/*
 * Applies the app's chosen language to Android Resources and Contexts, and answers locale
 * questions. checkAndSetResourcesLanguage reads the setting from LanguageInterface, maps two
 * language codes to fixed Chinese locales, and updates the Resources only on a change or when
 * forced. updateResourcesOnAttach builds a configuration from the same setting, overrides the
 * activity's configuration, returns a new context, and also updates the application's Resources
 * through updateConfiguration2. The remaining methods read the system locale, country and time
 * zone, or resolve one string in a chosen locale.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

import java.util.Locale;
import java.util.TimeZone;

public class LocaleUtil {

    /**
     * 设置 app 语言
     */
    public static void checkAndSetResourcesLanguage(String method, Resources resources, String invokeSource, boolean forceUpdate) {
        // If either Resources or its Configuration is null, the call ends after an optional debug
        // log and changes nothing.
        Configuration configuration = resources == null ? null : resources.getConfiguration();
        if (configuration == null) {
            if (Logger4.isLoggable()) {
                Logger4.debug("LocaleUtil",
                        method + "-->checkAndSetResourcesLanguage: " + "invokeMethod[" + invokeSource +
                                "], resources[" + resources + "]" +
                                ", configuration[" + configuration + "]");
            }
            return;
        }
        LanguageInterface languageManager = LanguageInterface.getInstance();
        LanguageSetModel setModel = languageManager == null ? null : languageManager.getAppLanguageSetting();
        // Without a language setting there is no target, so the current configuration is left as
        // it is.
        if (setModel == null || setModel.getLocale() == null) {
            if (Logger4.isLoggable()) {
                Logger4.debug("LocaleUtil",
                        method + "-->checkAndSetResourcesLanguage: " + "invokeMethod[" + invokeSource +
                                "], setLang[" + setModel + "]");
            }
            return;
        }

        // Time is measured only when logging is on; -1 marks it as unmeasured, and the log then
        // prints unknown.
        long updateStartTime = -1;
        if (Logger4.isLoggable()) {
            updateStartTime = System.currentTimeMillis();
        }
        LocaleList localeList = configuration.getLocales();
        // Only the first locale in the list is compared; a missing or empty list gives null, which
        // never equals a target, so a change follows.
        Locale oldLocale = (localeList == null || localeList.isEmpty()) ? null : localeList.get(0);
        String lang = setModel.getLanguage();
        Locale targetLocale;
        // The language string is checked case-insensitively before the setting's own locale is
        // used; for example, "ZH-HANS" gives Locale.SIMPLIFIED_CHINESE whatever getLocale returns.
        if ("zh-Hans".equalsIgnoreCase(lang)) {
            targetLocale = Locale.SIMPLIFIED_CHINESE;
        } else if ("zh_TW".equalsIgnoreCase(lang)) {
            targetLocale = Locale.TRADITIONAL_CHINESE;
        } else {
            targetLocale = setModel.getLocale();
        }
        boolean changeLocale = targetLocale != null && !targetLocale.equals(oldLocale);
        // forceUpdate applies the target even when it equals the current locale, but a null target
        // is never applied.
        if ((changeLocale || forceUpdate) && targetLocale != null) {
            configuration.setLocale(targetLocale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        if (Logger4.isLoggable()) {
            long updateTimeCost = -1;
            if (updateStartTime != -1) {
                updateTimeCost = System.currentTimeMillis() - updateStartTime;
            }
            Logger4.debug("LocaleUtil", method + "-->checkAndSetResourcesLanguage: " +
                    "invokeMethod[" + invokeSource + "]" +
                    ", updateConfigurationTimeCost[" + (updateTimeCost == -1 ? "unknown" : updateTimeCost) + "]" +
                    ", forceUpdateLocale[" + forceUpdate + "]" +
                    ", changedLocale[" + changeLocale + "]" +
                    ", targetLocale[" + targetLocale + "]" +
                    ", configurationLocale[" + oldLocale + "]" +
                    ", lanCode[" + lang + "]");
        }
    }

    /**
     * 返回特定语言设置下的string
     */
    public static String getLocalizedString(@NonNull Activity activity, Locale locale, @StringRes final int id) {
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        // The locale is set on a copy of the activity's configuration. A separate Resources built
        // from it resolves the string for that locale.
        configuration.locale = locale;
        // Metrics are taken from the activity's default display, so the temporary Resources match
        // its screen.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Resources resources = new Resources(activity.getAssets(), displayMetrics, configuration);
        return resources.getString(id);
    }

    /**
     * 获取 System locale，取不到时回退到 Locale.US
     */
    public static Locale getSystemLocale2() {
        // Falls back in order: the system locale from LanguageInterface, then the JVM default,
        // then Locale.US.
        Locale locale = LanguageInterface.getInstance().getSystemLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }

        if (locale == null) {
            locale = Locale.US;
        }

        return locale;
    }

    /**
     * 系统 locale 的国家码，默认 US
     */
    public static String getCountryCode() {
        String countryCode = getSystemLocale2().getCountry();
        // A locale without a country, such as a language-only one, returns an empty string, which
        // is replaced by US.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "US";
        }

        return countryCode;
    }

    public static String getTimeZoneId() {
        // The result stays empty only when no default time zone is returned.
        String timeZone = "";
        TimeZone defaultTimezone = TimeZone.getDefault();
        if (defaultTimezone != null) {
            timeZone = defaultTimezone.getID();
        }
        return timeZone;
    }

    public static void updateConfiguration2(Context context) {
        try {

            Configuration configuration = new Configuration();
            // A null anywhere along this chain throws, and the catch logs it and leaves the
            // Resources unchanged.
            Locale locale = LanguageInterface.getInstance().getAppLanguageSetting().getLocale();
            Logger4.debug("updateConfiguration", locale.toString());
            configuration.setLocale(locale);

            LocaleList localeList = new LocaleList(locale);
            // Setting the default LocaleList changes the process-wide default, not just this
            // context.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            // The configuration is newly created and carries only the locale settings made above.
            context.getResources().updateConfiguration(configuration, null);

        } catch (Exception e) {
            Logger4.error("updateConfiguration", e.toString());
        }
    }


    /**
     * 设置app 的语言
     */
    public static Context updateResourcesOnAttach(Activity activity, Context baseContext) {
        try {
            Locale locale = LanguageInterface.getInstance().getAppLanguageSetting().getLocale();
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);

            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            // Android allows applyOverrideConfiguration only before the activity's resources are
            // first used; if it throws, the catch returns baseContext unchanged.
            activity.applyOverrideConfiguration(configuration);
            Context context = baseContext.createConfigurationContext(configuration);
            // The application context's Resources are updated as well, so code that reads them
            // sees the same language.
            updateConfiguration2(SourcingBase.getInstance().getApplicationContext());
            return context;

        } catch (Exception e) {
            Logger4.error("updateResourceWhenActivityAttach", e.toString());
        }
        return baseContext;
    }
}
