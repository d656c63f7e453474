package com.alibaba.intl.android.rate.base;

import android.content.Context;

import com.alibaba.android.sourcingbase.interfaces.BaseInterface;
import com.alibaba.intl.android.rate.sdk.biz.BizRate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The currency the user chose for prices. The implementation is looked up through the interface
 * factory; until one is registered, a plain one reading the stored choice is handed out.
 */
public abstract class RateInterface extends BaseInterface {

    private static final RateInterface PLAIN = new RateInterface() {
    };

    private static final List<RateChangedListener> sListeners = new CopyOnWriteArrayList<>();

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

    /** The listener is told of each currency the user picks from now on. */
    public void registerListener(RateChangedListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /** The listener is no longer told of currency changes. */
    public void unregisterListener(RateChangedListener listener) {
        if (listener != null) {
            sListeners.remove(listener);
        }
    }

    /** Tells the listeners that the chosen currency is now the given one. */
    public static void notifyRateChanged(String newRate) {
        for (RateChangedListener listener : sListeners) {
            listener.onRateChanged(newRate);
        }
    }
}
