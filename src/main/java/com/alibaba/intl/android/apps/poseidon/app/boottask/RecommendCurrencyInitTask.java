/*
 * Startup task that picks an app country and currency for users who have not chosen one. It
 * returns early when the user already set a currency or a recommendation was already saved.
 * Otherwise it takes the country from the system locale, defaulting to US, and asks BizAppUtil for
 * a matching RecommendCurrency. A found currency is saved as the selected country unless the user
 * set a region, the recommended flag is stored, and the home page is told to refresh by local
 * broadcast. Outcomes are tracked, and the first-time country event is guarded by a stored flag.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.intl.android.apps.poseidon.app.locale.CommercePreferencesRuntime;
import com.alibaba.intl.android.apps.poseidon.app.sdk.biz.BizAppUtil;
import com.alibaba.intl.android.apps.poseidon.app.sdk.pojo.RecommendCurrency;
import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;
import com.alibaba.intl.android.i18n.language.icu.BizI18nUtil;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.rate.sdk.biz.BizRate;

import java.util.Locale;

import unnamed.AppInfoUtils;
import unnamed.PreferenceHelper;

/**
 * 推荐货币初始化
 */
@StartupTask(
    crashWhenException = false,
    name = "RecommendCurrencyInitTask",
    processMode = 15,
    taskFlow = StartupTaskFlowEnum.BUSINESS_ASYNC
)
public class RecommendCurrencyInitTask extends Task {
    private static final String INIT_COUNTRY_TRACK = "init_country_track";
    /**
     * Cached after the first read by getSystemLocale, so later calls return the same Locale even
     * if the system setting changes.
     */
    private static Locale  mSysLocale;

    public static Locale getSystemLocale() {
        if (mSysLocale == null) {
            // Resources.getSystem reads the device configuration rather than the app's, so an
            // app-level locale override does not affect it; get(0) is the top-priority locale.
            mSysLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        }
        return mSysLocale;
    }

    /**
     * Sends initLocaleCountry at most once: after sending, the INIT_COUNTRY_TRACK flag is stored
     * as true and later calls do nothing. The device country is upper-cased with the English
     * locale, for example "de" becomes "DE", or becomes "unknown" when empty. errorMessage is
     * added only when it is non-empty.
     */
    private void initCountryTrack(Context context, String appCountry,boolean isSuccess,String errorMessage) {
        if (!PreferenceHelper.getBoolean2(context, INIT_COUNTRY_TRACK, false)) {
            String deviceCountry = AppInfoUtils.getSystemCountry(context);
            deviceCountry = TextUtils.isEmpty(deviceCountry) ? "unknown" : deviceCountry.toUpperCase(Locale.ENGLISH);
            TrackMap trackMap = new TrackMap();
            trackMap.put("deviceCountry", deviceCountry);
            trackMap.put("initAppCountry", appCountry);
            trackMap.put("isSuccess", String.valueOf(isSuccess));
            if (!TextUtils.isEmpty(errorMessage)){
                trackMap.put("errorMessage",errorMessage);
            }
            BusinessTrackInterface.getInstance().onCustomEvent("initLocaleCountry", trackMap);
            PreferenceHelper.putBoolean(context, INIT_COUNTRY_TRACK, true);
        }
    }
    private void refreshHomePage(Context context){
        Intent intent = new Intent("com.alibaba.intl.android.ACTION_HOME_DEPENDENCE_UPDATE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void run() {
        Application app = SourcingBase.getInstance().getApplicationContext();
        if (app == null) {
            return;
        }

        CommercePreferencesRuntime.init();

        String deviceCountry = null;
        try {
            // Either check means a currency was already chosen or recommended, so the task leaves
            // existing choices untouched.
            if (BizRate.getIfCurSettedByUser(app) || BizAppUtil.hasRecommendCurrency(app)) {
                return;
            }

            Locale localeSystem = getSystemLocale();
            String ipCountry = null;

            if (TextUtils.isEmpty(ipCountry) && localeSystem != null) {
                deviceCountry = localeSystem.getCountry();
            }

            // A locale with no country, such as a language-only one, gives an empty string, so US
            // is used.
            if (TextUtils.isEmpty(deviceCountry)) {
                deviceCountry = "US";
            }
        } catch (Exception e) {
            // failures before the currency lookup are ignored
            return;
        }

        try {
            RecommendCurrency recommendCurrency = BizAppUtil.getInstance().getRecommendCurrencyType(RecommendCurrencyInitTask.class.getSimpleName(), deviceCountry);

            // When no currency is found, US is saved as the country only if the user set neither a
            // region nor a cached country. The failure is tracked in both cases, and the
            // has-recommended flag is not stored on this path.
            if (recommendCurrency == null) {
                if (!BizAppUtil.getIfRegionSettedByUser(app)
                        && TextUtils.isEmpty(InternalCountryCache.getSelectedCountryCode(app))) {

                    //默认使用美国的货币
                    BizAppUtil.getInstance().saveSelectedCountryModel(app, "US",
                            "https://u.alicdn.com/mobile/g/common/flags/1.0.0/assets/us.png",
                            "United States of America", "+1");
                    DefaultParamsUtil.changeAppCountry("US");
                    refreshHomePage(app);
                }
                initCountryTrack(app,"US",false,"currency is null");
                TrackMap trackMap = new TrackMap();
                trackMap.put("isSuccess",String.valueOf(false));
                trackMap.put("errorMessage", "currency is null");
                trackMap.put("deviceCountry", deviceCountry);
                BusinessTrackInterface.getInstance().onCustomEvent("initRecommendCurrency", trackMap);
                return;
            }

            if (!BizAppUtil.getIfRegionSettedByUser(app)) {
                BizAppUtil.getInstance().saveSelectedCountryModel(app,
                        recommendCurrency.countryCode,
                        recommendCurrency.countryIcon,
                        recommendCurrency.countryName,
                        recommendCurrency.phoneCode);
                DefaultParamsUtil.changeAppCountry(recommendCurrency.countryCode);
                initCountryTrack(app,recommendCurrency.countryCode,true,null);
            }

            // Stored whether or not the country was saved above, that is, even when the user had
            // set a region.
            BizAppUtil.getInstance().saveHasRecommendCurrency(app, true);
            refreshHomePage(app);
            BizI18nUtil.getI18nFormatInfo(app, null, null);
        } catch (Exception e) {
            // The tracking call is wrapped again so that an error while reporting cannot escape
            // the task.
            try {
                initCountryTrack(app,"US",false,e.getMessage());
            } catch (Exception t) {

            }
        }
    }

}
