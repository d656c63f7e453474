package com.alibaba.intl.android.i18n.localization.sdk.biz;

import com.alibaba.intl.android.i18n.sdk.pojo.ShipToCountryAddress;

/**
 * Server calls of the localization module. This build names no gateway API for the user's
 * ship-to country, so the server has nothing to add and the local choice stays as it is.
 */
public class BizI18n {

    private static final BizI18n INSTANCE = new BizI18n();

    public static BizI18n getInstance() {
        return INSTANCE;
    }

    /**
     * The ship-to country held on the server, or null when none is known.
     */
    public ShipToCountryAddress queryNewShipToCountry() {
        return null;
    }
}
