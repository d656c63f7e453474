/*
 * Sends the attribution report through one shared TcApi worker. It lowercases flowType, emits a
 * tracking event, then calls the API with the AttrParam fields, the current time and the app
 * country. A successful "result" payload is sanitized, mapped to AttrResponse and stamped with the
 * request's install id. Every failure path returns null.
 */
package com.alibaba.intl.android.tc.attribution.sdk.biz;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.tc.attribution.sdk.api.TcApi;
import com.alibaba.intl.android.tc.attribution.sdk.api.TcApi_ApiWorker;
import com.alibaba.intl.android.tc.debug.TcLog;

import java.util.Locale;

import unnamed.AppInfoUtils;

public class TcBiz {

    private final TcApi mTcApi;

    /**
     * Falls back in order: user-selected country, then system country upper-cased, then "US".
     * Example: no selection and system "de" gives "DE".
     */
    private static String getAppCountry(Context context) {
        String country = InternalCountryCache.getSelectedCountryCode(context);
        if (TextUtils.isEmpty(country)) {
            String systemCountry = AppInfoUtils.getSystemCountry(context);
            if (TextUtils.isEmpty(systemCountry)) {
                return "US";
            } else {
                return systemCountry.toUpperCase(Locale.ENGLISH);
            }
        } else {
            return country;
        }
    }

    /**
     * The instance is built when this holder class is first loaded, which the JVM does once even
     * under concurrent getInstance calls.
     */
    public static class SingletonHolder {
        private static final TcBiz INSTANCE = new TcBiz();
        private SingletonHolder(){}
    }

    public static TcBiz getInstance() {
        return TcBiz.SingletonHolder.INSTANCE;
    }

    private TcBiz() {
        mTcApi = new TcApi_ApiWorker();
    }

    public AttrResponse attribution(@NonNull AttrParam attrParam) {
        AttrResponse attrResponse = null;
        try{
            String flowType = attrParam.flowType;
            if(flowType != null){
               // Locale.ENGLISH keeps casing locale-independent, so "LINK" becomes "link" and
               // matches the check below.
               attrParam.flowType = flowType.toLowerCase(Locale.ENGLISH);
            }
            TcLog.d("mtop attribution TYPE:" + attrParam.flowType);
            TrackMap trackMap = new TrackMap();
            trackMap.addMap("flowType",attrParam.flowType);
            // For link flows, only whether a referrer is non-empty is tracked; other flows track
            // the referrer value itself.
            if("link".equals(attrParam.flowType)) {
                trackMap.addMap("hasReferrer", String.valueOf(attrParam.referrer != null && !attrParam.referrer.isEmpty()));
            } else {
                trackMap.addMap("referrer", attrParam.referrer);
            }
            MonitorTrackInterface.getInstance().sendEvent("attribution_report_task", trackMap);

            try{
                // The report time sent is the clock at this call. A null deviceInfo is sent as "".
                // The app country is resolved from the application context on every call.
                MtopResponseWrapper mtopResponseWrapper = mTcApi.attribution(attrParam.startId, attrParam.flowType, attrParam.startType,
                        attrParam.launchTime, System.currentTimeMillis(), attrParam.adId, attrParam.lat, attrParam.umidToken,
                        attrParam.uaToken, attrParam.uuid, attrParam.appInstallTimestamp,  attrParam.installReferrer,
                        attrParam.appInstallId, attrParam.deviceInfo != null ? attrParam.deviceInfo.toJsonString() : "",
                        attrParam.sessionId, attrParam.sessionStep, attrParam.referrer,attrParam.isFirstLaunchReport,
                        getAppCountry(SourcingBase.getInstance().getApplicationContext()), attrParam.afuid, attrParam.androidId,
                        attrParam.oaid, attrParam.src, attrParam.query);
                if(mtopResponseWrapper != null) {
                
                    // A null wrapper or a failed API leaves the result null.
                    if(mtopResponseWrapper.isApiSuccess() ) {
                        String attrData = mtopResponseWrapper.getDataAsJsonStringByDataKey("result");
                        // Sanitizing first means agentMatch reaches the mapper only with
                        // string-typed fields.
                        attrResponse = JsonMapper.json2pojo(AttrResponse.sanitizedAttributionJson(attrData), AttrResponse.class);
                        if (attrResponse != null) {
                            // Recording the request id lets validatedAgentMatchInstallId compare
                            // the response against what was sent.
                            attrResponse.setRequestAppInstallId(attrParam.appInstallId);
                        }
                    }
                }
                TcLog.d("mtop attribution TYPE:" + attrParam.flowType + ", res:" + attrResponse);
            }catch (Exception e){
                // Any exception from the call or from mapping discards a partly built result.
                attrResponse = null;
                TcLog.d("mtop attribution error TYPE:" + attrParam.flowType + ", e:" + e);
            }        
        }catch(Exception e){
            // Reached only if the tracking step throws; no request is sent and null is returned.
            TcLog.d("mtop attribution error TYPE:" + attrParam.flowType + ", e:" + e);
        }

        return attrResponse;
    }
}
