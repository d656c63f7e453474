package com.alibaba.intl.android.rate.base;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.interfaces.BaseInterface;

import unnamed.PreferenceHelper;

/**
 * The currency the user chose for prices. The implementation is looked up through the interface
 * factory; until one is registered, a plain one reading the stored choice is handed out. With no
 * choice stored the currency is "USD".
 */
public abstract class RateInterface extends BaseInterface {

    private static final String KEY_SELECT_CURRENCY = "_current_select_currency";
    private static final String DEFAULT_CURRENCY = "USD";

    private static final RateInterface PLAIN = new RateInterface() {
    };

    public static RateInterface getInstance() {
        RateInterface instance = BaseInterface.getInterfaceInstance(RateInterface.class);
        return instance != null ? instance : PLAIN;
    }

    public String getSelectCurrencySettings(Context context) {
        String currency = context == null ? null : PreferenceHelper.getString2(context, KEY_SELECT_CURRENCY);
        return TextUtils.isEmpty(currency) ? DEFAULT_CURRENCY : currency;
    }

    public String getSelectCurrencySettingsAsync(Context context) {
        return getSelectCurrencySettings(context);
    }
}
