/*
 * One getter per default request parameter, each reading from a Context except the display
 * provider; DefaultParamsUtil.init hands the provider to InternalRequestExtras.copyFromProvider.
 */
package com.alibaba.intl.android.network.extras;

import android.content.Context;

/**
 * The app's values for the default request parameters.
 */
public interface RequestExtrasProvider {

    String getAppCountry(Context context);

    String getAppShippingAddressId(Context context);

    String getAppZipCode(Context context);

    String getChannel(Context context);

    String getCountryCode(Context context);

    String getCurrency(Context context);

    String getDeviceId(Context context);

    String getDeviceLevel(Context context);

    DisplayProvider getDisplayProvider();

    String getLanguage(Context context);

    String getLocaleCode(Context context);

    String getTimezone(Context context);

    /**
     * The only int value; every other getter returns a String, apart from getDisplayProvider.
     */
    int getVersionCode(Context context);

    String getVersionName(Context context);
}
