/*
 * Supplies locale and time zone values with fallbacks: the locale comes from LanguageInterface,
 * then the JVM default, then Locale.US, and the time zone ID is empty when no default zone exists.
 */
package com.alibaba.intl.android.container.utils;

import android.text.TextUtils;

import com.alibaba.intl.android.i18n.base.LanguageInterface;

import java.util.Locale;
import java.util.TimeZone;

public class LocaleUtil {
  public static Locale getSystemLocale() {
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
   * Returns only the country part, falling back to "US" when it is empty; a plain "en" locale
   * yields "US".
   */
  public static String getSystemLocaleCode() {
    Locale locale = getSystemLocale();
    String country = locale.getCountry();
    if (TextUtils.isEmpty(country)) {
      country = "US";
    }

    return country;
  }

  /**
   * 获取时区信息
   */
  public static String getTimeZone() {
    TimeZone tz = TimeZone.getDefault();
    if (tz != null) {
      return tz.getID();
    } else {
      return "";
    }
  }
}
