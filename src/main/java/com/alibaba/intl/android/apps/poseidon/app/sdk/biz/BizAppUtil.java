package com.alibaba.intl.android.apps.poseidon.app.sdk.biz;

import android.content.Context;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.sdk.pojo.CountryListModel;
import com.alibaba.intl.android.apps.poseidon.app.sdk.pojo.RecommendCurrency;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import unnamed.AppInfoUtils;
import unnamed.PreferenceHelper;

/**
 * App-level calls of the shell. The "collection info" is what the server keeps about this install
 * to address it (language, country, version): it is uploaded again whenever the account or the
 * language changes.
 */
public class BizAppUtil {

    public static final String API_UPLOAD_COLLECTION_INFO = "mtop.alibaba.intl.buyeragent.uploadCollectionInfo";

    public static final String API_GET_MUL_LANG_COUNTRY_INFO = "mtop.alibaba.intl.buyeragent.getMulLangCountryInfo";

    /**
     * The tree names no API for the recommended currency; this name is the build's own (the
     * gateway stand-in has no handler, so the start takes the task's no-answer path).
     */
    public static final String API_GET_RECOMMEND_CURRENCY = "mtop.alibaba.intl.buyeragent.getRecommendCurrency";

    private static final String KEY_LANG_SETTED_BY_USER = "lang_setted_by_user";

    private static final String KEY_REGION_SETTED_BY_USER = "region_setted_by_user";

    private static final String KEY_HAS_RECOMMEND_CURRENCY = "has_recommend_currency";

    private static final BizAppUtil INSTANCE = new BizAppUtil();

    public static BizAppUtil getInstance() {
        return INSTANCE;
    }

    public void asyncUploadCollectionInfo(final Context context) {
        if (context == null) {
            return;
        }
        TaskFactory.forJob(() -> {
            MtopRequestWrapper request = MtopRequestWrapper.build(API_UPLOAD_COLLECTION_INFO, "1.0", "POST");
            request.setNeedLogin(false);
            request.addRequestParameters("utdid", AppInfoUtils.getUtdid(context));
            request.addRequestParameters("language", LanguageInterface.getInstance().getAppLanguageSettingKey());
            request.addRequestParameters("country", LanguageInterface.getInstance().getSelectedCountryCodeAsync(context));
            request.addRequestParameters("appVersion", SourcingBase.getInstance().getRuntimeContext().getVersionName());
            return MtopClient.syncRequest(request);
        }).execute();
    }

    /**
     * The country's display data (name, icon, phone code) in the given language; scene names the
     * caller. Null when the server gives no answer.
     */
    public CountryListModel getMulLangCountryInfo(String scene, String language, String countryCode) throws Exception {
        MtopRequestWrapper request = MtopRequestWrapper.build(API_GET_MUL_LANG_COUNTRY_INFO, "1.0", "GET");
        request.setNeedLogin(false);
        request.addRequestParameters("scene", scene);
        request.addRequestParameters("language", language);
        request.addRequestParameters("countryCode", countryCode);
        MtopResponseWrapper wrapper = MtopClient.syncRequest(request);
        if (wrapper != null && wrapper.isApiSuccess()) {
            return wrapper.parseResponseDataAsObject(CountryListModel.class);
        }
        return null;
    }

    /**
     * The country and currency recommended for the device's country; scene names the caller.
     * Null when the server gives no answer.
     */
    public RecommendCurrency getRecommendCurrencyType(String scene, String deviceCountry) throws Exception {
        MtopRequestWrapper request = MtopRequestWrapper.build(API_GET_RECOMMEND_CURRENCY, "1.0", "GET");
        request.setNeedLogin(false);
        request.addRequestParameters("scene", scene);
        request.addRequestParameters("deviceCountry", deviceCountry);
        MtopResponseWrapper wrapper = MtopClient.syncRequest(request);
        if (wrapper != null && wrapper.isApiSuccess()) {
            return wrapper.parseResponseDataAsObject(RecommendCurrency.class);
        }
        return null;
    }

    /** Whether a recommended country and currency were saved once already. */
    public static boolean hasRecommendCurrency(Context context) {
        return PreferenceHelper.getBoolean2(context, KEY_HAS_RECOMMEND_CURRENCY, false);
    }

    public void saveHasRecommendCurrency(Context context, boolean has) {
        PreferenceHelper.putBoolean(context, KEY_HAS_RECOMMEND_CURRENCY, has);
    }

    /** Whether the user chose the app's region, so it is no longer recommended from the device. */
    public static boolean getIfRegionSettedByUser(Context context) {
        return PreferenceHelper.getBoolean2(context, KEY_REGION_SETTED_BY_USER, false);
    }

    public void saveSelectedCountryModel(Context context, String countryCode, String icon, String name, String phoneCode) {
        InternalCountryCache.saveSelectedCountryModel(context, countryCode, icon, name, phoneCode);
    }

    /** Remembers that the user chose the app language, so it is no longer taken from the device. */
    public static void saveLangSettedByUser(Context context) {
        PreferenceHelper.putBoolean(context, KEY_LANG_SETTED_BY_USER, true);
    }
}
