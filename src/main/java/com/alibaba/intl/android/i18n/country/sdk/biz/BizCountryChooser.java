/*
 * Fetches the administrative division list for a country through a singleton that holds one API
 * worker. Each call reads the current app language, passes it to the worker with the codes, and
 * logs a null or unsuccessful response. The response wrapper is handed back as it is in both
 * cases, so the caller must check for null and failure.
 */
package com.alibaba.intl.android.i18n.country.sdk.biz;

import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.country.sdk.api.ApiCountryChooser;
import com.alibaba.intl.android.i18n.country.sdk.api.ApiCountryChooser_ApiWorker;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import unnamed.Logger5;

public class BizCountryChooser {

    private BizCountryChooser() {
    }

    public static class SingletonHolder {
        private static final BizCountryChooser INSTANCE = new BizCountryChooser();

        private SingletonHolder() {
        }
    }

    public static BizCountryChooser getInstance() {
        return BizCountryChooser.SingletonHolder.INSTANCE;
    }

    ApiCountryChooser mApiCountryChooser = new ApiCountryChooser_ApiWorker();

    public MtopResponseWrapper getAdministrativeDivisionList(String divisionCode, CountryChooserBuilder.Type type, String countryCode, String type1) throws Exception{
        LanguageSetModel languageSetModel = LanguageInterface.getInstance().getAppLanguageSetting();

        // The worker takes the country code first and the division code second, which is the
        // reverse of this method's parameter order.
        MtopResponseWrapper wrapper= mApiCountryChooser.getAdministrativeDivisionList(countryCode, divisionCode, languageSetModel.getLanguage(), type1);

        if (wrapper == null || !wrapper.isApiSuccess()) {
            Logger5.log("getAdministrativeDivisionList", "response is " + (wrapper == null ? "null" : " api request fail!"));
            return wrapper;
        }
        return wrapper;

    }
}
