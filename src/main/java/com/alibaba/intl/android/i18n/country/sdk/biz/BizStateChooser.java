/*
 * Fetches administrative division lists through a singleton API worker and turns a successful
 * response into a BottomChooserPojo. The request carries the app language as it is when the call
 * is made. A null or failed response is logged and given to the caller as null rather than as an
 * exception.
 */
package com.alibaba.intl.android.i18n.country.sdk.biz;

import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.StateChooserBuilder;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.country.sdk.api.ApiCountryChooser;
import com.alibaba.intl.android.i18n.country.sdk.api.ApiCountryChooser_ApiWorker;
import com.alibaba.intl.android.i18n.country.sdk.pojo.BottomChooserPojo;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import unnamed.Logger5;

public class BizStateChooser {

    private BizStateChooser() {
    }

    public static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the instance and its worker
         * are created at that point and only once.
         */
        private static final BizStateChooser INSTANCE = new BizStateChooser();

        private SingletonHolder() {
        }
    }

    public static BizStateChooser getInstance() {
        return BizStateChooser.SingletonHolder.INSTANCE;
    }

    ApiCountryChooser mApiCountryChooser = new ApiCountryChooser_ApiWorker();

    public BottomChooserPojo getAdministrativeDivisionList(String divisionCode, StateChooserBuilder.Type type, String countryCode, String type1) throws Exception{
        LanguageSetModel languageSetModel = LanguageInterface.getInstance().getAppLanguageSetting();

        // The country code goes first and the division code second, reversed from this method's
        // parameters.
        MtopResponseWrapper wrapper= mApiCountryChooser.getAdministrativeDivisionList(countryCode, divisionCode, languageSetModel.getLanguage(), type1);

        if (wrapper == null || !wrapper.isApiSuccess()) {//如果有报错，则直接返回空
            Logger5.log("getAdministrativeDivisionList", "response is " + (wrapper == null ? "null" : " api request fail!"));
            return null;
        }

        return wrapper.parseResponseDataAsObject(BottomChooserPojo.class);

    }
}
