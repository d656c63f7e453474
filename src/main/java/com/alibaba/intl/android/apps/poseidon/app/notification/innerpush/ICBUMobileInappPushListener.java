/*
 * Receives in-app push payloads from the ACCS channel and splits them by content. Payloads with a
 * landing URL are shown as an on-screen notification. Payloads without one are acknowledged to the
 * server and tracked. The service id is checked on the calling thread. Decoding, parsing and the
 * acknowledgement request run in a job on the default queue, and display happens in that job's
 * success callback.
 */
package com.alibaba.intl.android.apps.poseidon.app.notification.innerpush;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;

import com.alibaba.android.intl.accs.interfaces.AccsBusinessDataListener;
import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.apps.poseidon.app.sdk.pojo.InnerPushObj;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.util.JsonMapper;

import java.util.HashMap;
import java.util.Map;

import unnamed.ExecutorRegistry;

public class ICBUMobileInappPushListener implements AccsBusinessDataListener {
    public ICBUMobileInappPushListener() {
    }

    @Override
    public void onBusinessDataArrived(Context context, String s, Object o, String s1, final byte[] data, String s2) {
        // Payloads for other services are ignored. Comparing from the literal side tolerates a
        // null service id.
        if (!"icbu-mobile-inapp-push".equals(s)) {
            return;
        }

        // A null or empty payload starts no job.
        if (data != null && data.length != 0) {
            TaskFactory.forJob(new Job<InnerPushObj>() {
                @Override
                public InnerPushObj doJob() throws Exception {
                    InnerPushObj result = null;
                    try {
                        // Any throwable here, including a parse failure, is swallowed, and
                        // whatever result was assigned so far is still returned to the success
                        // callback.
                        String json = new String(data, "UTF-8");
                        result = JSON.parseObject(json, InnerPushObj.class);
                        // A payload without lpUrl counts as receipt-only. Its raw JSON is
                        // flattened to a string map and reported synchronously, so
                        // {"dataId":"7","uuid":"u1"} produces a request with dataId 7 and uuid u1,
                        // and nothing is displayed.
                        if (result.lpUrl == null) {
                            Map<String, String> params = JsonMapper.jsonToMap(json);
                            send(params);
                        }
                    } catch (Throwable e) {
                    }
                    return result;
                }
            }).success(new Success<InnerPushObj>() {
                @Override
                public void result(InnerPushObj result) {
                    // Only a parsed payload that has lpUrl reaches the displayer; a null result
                    // means decoding or parsing failed.
                    if (result != null && result.lpUrl != null) {
                        InnerPushDisplayer.displayInnerPush(result);
                    }
                }
            }).fire(ExecutorRegistry.getDefaultQueue());

        }
    }

    /**
     * Reports receipt with a blocking call, so it has to run off the main thread, as it does
     * inside the job. A missing dataId or uuid key becomes a null parameter.
     */
    public void send(Map<String, String> params) {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.intl.accspush.collectReceivedInfo", "1.0", "POST");
        requestWrapper.addRequestParameters("dataId", params.get("dataId"));
        requestWrapper.addRequestParameters("uuid", params.get("uuid"));
        requestWrapper.addRequestParameters("receivedTimestamp", Long.valueOf(System.currentTimeMillis()));
        requestWrapper.setNeedLogin(false);
        // The request is sent without login and without the client's default parameters.
        requestWrapper.appendDefaultParams = false;
        try {
            MtopResponseWrapper responseWrapper = MtopClient.syncRequest(requestWrapper, MtopResponseWrapper.class);

            // 发送埋点
            Map<String, String> m = new HashMap<>();
            m.put("dataId", params.get("dataId"));
            m.put("uuid", params.get("uuid"));
            // The tracked timestamp is read again here, so it can be slightly later than the one
            // sent in the request.
            m.put("receivedTimestamp", String.valueOf(System.currentTimeMillis()));
            // A null response and an API-level failure both count as a failed report, as does an
            // MtopException below.
            if (responseWrapper != null && responseWrapper.isApiSuccess()) {
                BusinessTrackInterface.getInstance().sendCustomEvent("inAppPush", "collectReceivedInfoSuccess", new TrackMap(m));
            } else {
                BusinessTrackInterface.getInstance().sendCustomEvent("inAppPush", "collectReceivedInfoFail", new TrackMap(m));
            }
        } catch (MtopException e) {
            Map<String, String> m = new HashMap<>();
            m.put("dataId", params.get("dataId"));
            m.put("uuid", params.get("uuid"));
            m.put("receivedTimestamp", String.valueOf(System.currentTimeMillis()));
            BusinessTrackInterface.getInstance().sendCustomEvent("inAppPush", "collectReceivedInfoFail", new TrackMap(m));
        }
    }
}
