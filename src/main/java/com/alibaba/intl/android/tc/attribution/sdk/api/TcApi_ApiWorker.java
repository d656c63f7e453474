/*
 * Implements TcApi by building a POST MTOP request for the attribution API and adding every
 * argument under its parameter name. The request is then executed through
 * BaseApiWorker.executeMtopRequest, which parses the response into an MtopResponseWrapper. An
 * MtopException becomes a null return, so callers must check for null.
 */
package com.alibaba.intl.android.tc.attribution.sdk.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class TcApi_ApiWorker extends BaseApiWorker implements TcApi {


    @Override
    public MtopResponseWrapper attribution(String startId, String flowType, String startType, long launcherTimestamp, long lastRequestTimestamp, String adid, boolean lat, String umidToken, String uaToken, String uuid, String appInstallTimestamp, String installReferrer, String appInstallId, String deviceInfo, String sessionId, String sessionStep, String referrer, boolean isFirstLaunchReport, String country, String afuid, String androidId, String oaid, String src, String query) {
        // Repeats the API name and version from the TcApi annotation, so a change to one needs the
        // same change in the other.
        MtopRequestWrapper wrapper=MtopRequestWrapper.build("mtop.alibaba.intl.accio.adtrack.attribute", "1.0", "POST");
        // Keys match the @_HTTP_PARAM names in TcApi one for one, and a renamed key must change in
        // both places.
        wrapper.addRequestParameters("startId", startId);
        wrapper.addRequestParameters("flowType", flowType);
        wrapper.addRequestParameters("startType", startType);
        // The long and boolean arguments go through their own typed overloads rather than being
        // turned into strings here.
        wrapper.addRequestParameters("launcherTimestamp", launcherTimestamp);
        wrapper.addRequestParameters("lastRequestTimestamp", lastRequestTimestamp);
        wrapper.addRequestParameters("adid", adid);
        wrapper.addRequestParameters("lat", lat);
        wrapper.addRequestParameters("umidToken", umidToken);
        wrapper.addRequestParameters("uaToken", uaToken);
        wrapper.addRequestParameters("uuid", uuid);
        wrapper.addRequestParameters("appInstallTimestamp", appInstallTimestamp);
        wrapper.addRequestParameters("installReferrer", installReferrer);
        wrapper.addRequestParameters("appInstallId", appInstallId);
        wrapper.addRequestParameters("deviceInfo", deviceInfo);
        wrapper.addRequestParameters("sessionId", sessionId);
        wrapper.addRequestParameters("sessionStep", sessionStep);
        wrapper.addRequestParameters("referrer", referrer);
        wrapper.addRequestParameters("isFirstLaunchReport", isFirstLaunchReport);
        wrapper.addRequestParameters("country", country);
        wrapper.addRequestParameters("afuid", afuid);
        wrapper.addRequestParameters("androidId", androidId);
        wrapper.addRequestParameters("oaid", oaid);
        wrapper.addRequestParameters("src", src);
        wrapper.addRequestParameters("query", query);
        wrapper.appendDefaultParams=false;
        MtopResponseWrapper result=null;
        try {
            // Only MtopException is caught and turned into null. Any other exception from the call
            // reaches the caller.
            result = executeMtopRequest(wrapper,MtopResponseWrapper.class);
        } catch (MtopException e) {
            result=null;
        }
        return result;
    }
}
