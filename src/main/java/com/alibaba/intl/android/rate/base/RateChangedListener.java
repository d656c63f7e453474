package com.alibaba.intl.android.rate.base;

/**
 * Told when the user picks another currency for prices, with the new currency's code.
 */
public interface RateChangedListener {
    void onRateChanged(String newRate);
}
