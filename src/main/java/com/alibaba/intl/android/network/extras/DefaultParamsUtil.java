/*
 * Static front over the InternalRequestExtras singleton. init fills the singleton from the app's
 * provider and from device measurements. The getters read single values or copies of the parameter
 * maps, and the change and set methods write back into the same singleton, so callers that read
 * parameters afterwards see the new values.
 */
package com.alibaba.intl.android.network.extras;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Public access to the default request parameters that InternalRequestExtras holds.
 */
public class DefaultParamsUtil {

    /**
     * Takes the provider's values and measures the basic ones (display, device, OS, country).
     */
    public static void init(Context context, RequestExtrasProvider provider) {
        InternalRequestExtras extras = InternalRequestExtras.getInstance();
        // Provider values are copied first and the basic measurements are taken second.
        extras.copyFromProvider(context, provider);
        extras.initBasicExtra(context);
    }

    /**
     * A copy of the full or the simplified parameter set; unset simplified keys are left out.
     */
    public static Map<String, String> getAppParams(boolean simplify) {
        InternalRequestExtras extras = InternalRequestExtras.getInstance();
        Map<String, String> params = new HashMap<>();
        // Entries go into a fresh map, so changing the result never changes what the singleton
        // holds.
        for (Map.Entry<String, String> entry : (simplify ? extras.getSimplifyAppParams() : extras.getAppParams()).entrySet()) {
            // Null values are dropped, so a simplified key that was never set leaves no entry at
            // all rather than a key with null.
            if (entry.getValue() != null) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    public static String getDisplayWidth() {
        // The value is returned as text, looked up by name through getExtraValue, while
        // setDisplaySize takes ints.
        return InternalRequestExtras.getInstance().getExtraValue("displayWidth");
    }

    public static String getDisplayHeight() {
        return InternalRequestExtras.getInstance().getExtraValue("displayHeight");
    }

    public static String getParam(String name) {
        return InternalRequestExtras.getInstance().getExtraValue(name);
    }

    /**
     * Adds a parameter to every later request; an empty value is sent as "".
     */
    public static void addParam(String name, String value) {
        // The name and value go straight to internalPut, with no null check made here.
        InternalRequestExtras.getInstance().internalPut(name, value);
    }

    public static String getCurrentLanguage() {
        return InternalRequestExtras.getInstance().getCurrentLanguage();
    }

    public static String getCurrentCurrency() {
        return InternalRequestExtras.getInstance().getCurrentCurrency();
    }

    public static String getCurrentAppCountry() {
        return InternalRequestExtras.getInstance().getCurrentAppCountry();
    }

    public static String getAppZipCode() {
        return InternalRequestExtras.getInstance().getAppZipCode();
    }

    public static String getAppAddressId() {
        return InternalRequestExtras.getInstance().getAppAddressId();
    }

    public static void changeLanguage(String language) {
        // Only callers that read the parameters after this call see the new language; maps or
        // headers built earlier keep the old one.
        InternalRequestExtras.getInstance().setLanguage(language);
    }

    public static void changeCurrency(String currency) {
        InternalRequestExtras.getInstance().setCurrency(currency);
    }

    public static void changeAppCountry(String appCountry) {
        InternalRequestExtras.getInstance().setAppCountry(appCountry);
    }

    public static void changeAppZipCode(String zipCode) {
        InternalRequestExtras.getInstance().setAppZipCode(zipCode);
    }

    public static void changeAppAddressId(String addressId) {
        InternalRequestExtras.getInstance().setAppAddressId(addressId);
    }

    public static void setDisplaySize(int width, int height) {
        InternalRequestExtras.getInstance().setDisplaySize(width, height);
    }
}
