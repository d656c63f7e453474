package com.alibaba.intl.android.rate.sdk.biz;

import android.content.Context;
import android.text.TextUtils;

import unnamed.PreferenceHelper;

/**
 * The currency chosen for prices, kept in the app's preferences. With nothing chosen the
 * currency is "USD".
 */
public class BizRate {

    private static final String KEY_SELECT_CURRENCY = "_current_select_currency";
    private static final String KEY_SELECT_CURRENCY_FLAG_URL = "_current_select_currency_flag_url";
    private static final String KEY_HAVE_DISPLAYED = "_currency_tip_have_displayed";
    private static final String KEY_CUR_SETTED_BY_USER = "cur_setted_by_user";
    private static final String DEFAULT_CURRENCY = "USD";

    /** Whether the user chose the currency, so it is no longer recommended from the device. */
    public static boolean getIfCurSettedByUser(Context context) {
        return PreferenceHelper.getBoolean2(context, KEY_CUR_SETTED_BY_USER, false);
    }

    public static String getSelectCurrencySettings(Context context) {
        String currency = PreferenceHelper.getString2(context, KEY_SELECT_CURRENCY);
        return TextUtils.isEmpty(currency) ? DEFAULT_CURRENCY : currency;
    }

    public static String getSelectCurrencyFlagUrl(Context context) {
        return PreferenceHelper.getString2(context, KEY_SELECT_CURRENCY_FLAG_URL);
    }

    /** Stores the currency the user prices in, with the flag shown for it. */
    public static void saveSelectCurrencySettings(Context context, String currency, String flagUrl) {
        PreferenceHelper.putString(context, KEY_SELECT_CURRENCY, currency);
        PreferenceHelper.putString(context, KEY_SELECT_CURRENCY_FLAG_URL, flagUrl);
        com.alibaba.intl.android.rate.base.RateInterface.notifyRateChanged(currency);
    }

    /** Whether the tip about the currency after a language switch was shown already. */
    public static boolean haveDisplayed(Context context) {
        return PreferenceHelper.getBoolean(context, KEY_HAVE_DISPLAYED, false);
    }

    public static void saveHaveDisplayed(Context context, boolean displayed) {
        PreferenceHelper.putBoolean(context, KEY_HAVE_DISPLAYED, displayed);
    }
}
