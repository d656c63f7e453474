/*
 * Supplies the per-request context values that the network layer reads through
 * RequestExtrasProvider: country, zip code, shipping address id, channel, currency, device id and
 * level, language, locale, timezone, display metrics and a fixed version. Each getter reads from a
 * cache, runtime or utility at call time. The exception is the channel, which is fetched once and
 * kept on the shared instance. Display values come from the AscDisplayProvider instance, whose
 * sizes stay 0 until its metrics are initialised.
 */
package com.alibaba.intl.android.apps.poseidon.app.net.config;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.locale.CommercePreferencesRuntime;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;
import com.alibaba.intl.android.network.extras.DisplayProvider;
import com.alibaba.intl.android.network.extras.RequestExtrasProvider;

import java.util.Locale;

import unnamed.AppInfoUtils;
import unnamed.LocaleUtil;

public class AppRequestExtraProvider implements RequestExtrasProvider {
    
    /**
     * Created when the class loads; getInstance hands out this one shared instance.
     */
    static AppRequestExtraProvider sInstance = new AppRequestExtraProvider();
    /**
     * Cached channel, where null means not fetched yet. If the runtime returns null, the next call
     * fetches it again.
     */
    private String mChannel = null;
    
    public static AppRequestExtraProvider getInstance() {return sInstance;}
    
    @Override
    public String getAppCountry(Context context) {
        // Prefers the user's selected country. It falls back to the system country upper-cased
        // with an English locale, so "de" becomes "DE" on any device locale, and to "US" when both
        // are empty.
        String selectedCountryCode = InternalCountryCache.getSelectedCountryCode(context);
        if (TextUtils.isEmpty(selectedCountryCode)) {
            String country = AppInfoUtils.getSystemCountry(context);
            selectedCountryCode = TextUtils.isEmpty(country) ? "US" : country.toUpperCase(Locale.ENGLISH);
        }
        return selectedCountryCode;
    }
    
    @Override
    public String getAppShippingAddressId(Context context) {
        return InternalCountryCache.getSelectShippingAddressId(context);
    }
    
    @Override
    public String getAppZipCode(Context context) {
        return InternalCountryCache.getSelectedZipCode(context);
    }
    
    @Override
    public String getChannel(Context context) {
        // Lazy fetch without synchronization; concurrent first calls may each read the runtime.
        if (mChannel == null) {
            mChannel = SourcingBase.getInstance().getRuntimeContext().getMetaChannel();
        }
        return mChannel;
    }
    
    @Override
    public String getCountryCode(Context context) {
        // Unlike getAppCountry, this ignores the user's selection, keeps the system country's case
        // and falls back to lowercase "us".
        String country = AppInfoUtils.getSystemCountry(context);
        return TextUtils.isEmpty(country) ? "us" : country;
    }
    
    @Override
    public String getCurrency(Context context) {
        return CommercePreferencesRuntime.getCurrency();
    }
    
    @Override
    public String getDeviceId(Context context) {
        return AppInfoUtils.getUtdid(context);
    }
    
    @Override
    public String getDeviceLevel(Context context) {
        return String.valueOf(NirvanaDevice.getDeviceDetailLevel());
    }
    
    @Override
    public DisplayProvider getDisplayProvider() {
        return AscDisplayProvider.getInstance();
    }
    
    @Override
    public String getLanguage(Context context) {
        LanguageSetModel languageSetModel = LanguageInterface.getInstance().getAppLanguageSetting();
        // Null when no app language setting exists.
        return languageSetModel != null ? languageSetModel.getLanguage() : null;
    }
    
    @Override
    public String getLocaleCode(Context context) {
        return LocaleUtil.getCountryCode();
    }
    
    @Override
    public String getTimezone(Context context) {
        return LocaleUtil.getTimeZoneId();
    }
    
    @Override
    public int getVersionCode(Context context) {
        // Returned as literals rather than read from the installed package.
        return 14700;
    }
    
    @Override
    public String getVersionName(Context context) {
        return "1.47.0";
    }
    
}
