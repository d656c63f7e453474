package com.alibaba.intl.android.rate.base;

import android.content.Context;

import com.alibaba.android.sourcingbase.interfaces.BaseInterface;
import com.alibaba.intl.android.rate.sdk.biz.BizRate;

/**
 * The currency the user chose for prices. The implementation is looked up through the interface
 * factory; until one is registered, a plain one reading the stored choice is handed out.
 */
public abstract class RateInterface extends BaseInterface {

    private static final RateInterface PLAIN = new RateInterface() {
    };

    public static RateInterface getInstance() {
        RateInterface instance = BaseInterface.getInterfaceInstance(RateInterface.class);
        return instance != null ? instance : PLAIN;
    }

    public String getSelectCurrencySettings(Context context) {
        return BizRate.getSelectCurrencySettings(context);
    }

    public String getSelectCurrencySettingsAsync(Context context) {
        return getSelectCurrencySettings(context);
    }
}
