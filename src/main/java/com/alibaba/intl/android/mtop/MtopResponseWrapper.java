/*
 * Wraps a received MtopResponse and records a domain, resolved through MtopClient.getDomain when
 * the wrapper is built. It exposes the business data as JSON text, the response headers, the
 * codes, a localized message and timing statistics. getDataAsJsonString caches its text in
 * mJsonData; parsing into typed objects is handed to InternalMtopUtil.
 */
package com.alibaba.intl.android.mtop;

import android.text.TextUtils;

import com.alibaba.intl.android.mtop.i18n.I18NManager;
import com.alibaba.intl.android.mtop.statistic.MtopStatisticData;
import com.alibaba.intl.android.network.util.JsonMapper;

import java.util.List;
import java.util.Map;

import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.MtopBuilder;
import mtopsdk.mtop.util.MtopStatistics;

import org.json.JSONException;
import org.json.JSONObject;

public class MtopResponseWrapper {

    /**
     * Static and shared by every instance. When true, getDataAsJsonString first tries to cut the
     * "data" part straight out of the raw response bytes.
     */
    public static boolean ENABLE_FASTJSON_DUPLICATE_PARSE_DATA;

    private static final String KEY_EAGLEID = "EagleEye-TraceId";
    private static final String KEY_SRT = "s-rt";

    private final MtopResponse mMtopResponse;
    private final String mDomain;

    /**
     * Null until getDataAsJsonString first produces a non-empty result; from then on that method
     * returns it without re-reading the response.
     */
    private String mJsonData = null;

    /**
     * The response is not checked for null; most accessors call straight into it.
     */
    public MtopResponseWrapper(MtopResponse mtopResponse) {
        this.mMtopResponse = mtopResponse;
        this.mDomain = MtopClient.getDomain(null);
    }

    public MtopResponseWrapper(MtopResponse mtopResponse, MtopBuilder builder) {
        this.mMtopResponse = mtopResponse;
        this.mDomain = MtopClient.getDomain(builder);
    }

    public String getApiName() {
        return mMtopResponse.getApi();
    }

    public String getApiVersion() {
        return mMtopResponse.getV();
    }

    /**
     * 业务返回data对应的json字符串
     */
    public String getDataAsJsonString() {
        // Any Throwable on this fast path, whether from decoding or from extraction, is swallowed,
        // and control falls through to the JSONObject path below.
        try{
            if (mJsonData != null) {
                return mJsonData;
            }

            if (ENABLE_FASTJSON_DUPLICATE_PARSE_DATA) {
                final byte[] bytedata = mMtopResponse.getBytedata();
                if (bytedata != null) {
                    String json = new String(bytedata, "UTF-8");
                    String data = JsonMapper.getPartJson(json, "data");
                    // A null or empty extraction is not cached and falls through to the JSONObject
                    // path.
                    if (!TextUtils.isEmpty(data)) {
                        mJsonData = data;
                        return data;
                    }
                }
            }
        }catch (Throwable e){

        }

        // A null data object is not cached, so the next call tries again.
        JSONObject jsonObject = mMtopResponse.getDataJsonObject();

        if (jsonObject != null) {
            mJsonData = jsonObject.toString();
            return mJsonData;
        } else {
            return null;
        }
    }

    /**
     * A blank key returns the whole data text. Otherwise the named child object is returned: with
     * data {"a":{"b":1}}, key "a" gives {"b":1}. If key "x" is missing or is not an object,
     * getJSONObject throws, the exception is caught and the whole data text is returned.
     */
    public String getDataAsJsonStringByDataKey(String key) {
        if (key == null || key.trim().length() == 0) {
            return getDataAsJsonString();
        } else {
            JSONObject dataJsonObject = mMtopResponse.getDataJsonObject();

            if (dataJsonObject != null) {
                try {
                    dataJsonObject = dataJsonObject.getJSONObject(key);

                    if (dataJsonObject != null) {
                        return dataJsonObject.toString();
                    }
                } catch (JSONException e) {

                }
            }

            return getDataAsJsonString();
        }
    }

    public JSONObject getDataJsonObject() {
        return mMtopResponse.getDataJsonObject();
    }

    public String getDomain() {
        return mDomain;
    }

    public MtopResponse getMtopResponse() {
        return mMtopResponse;
    }

    /**
     * Returns null when there is no response. The trace id comes from the first EagleEye-TraceId
     * header value, or else from x-eagleeye-id; the server time comes from the first s-rt value.
     * Header lookups are exact map gets. Timings are copied only when MtopStatistics is present.
     * If anything throws, whatever was filled in so far is returned.
     */
    public MtopStatisticData getMtopStatisticData() {
        MtopStatisticData statisticData = null;
        try {
            if (mMtopResponse == null) {
                return null;
            }

            statisticData = new MtopStatisticData(getApiName(), getApiVersion());

            Map<String, List<String>> headerFields = mMtopResponse.getHeaderFields();
            if (headerFields != null && headerFields.size() > 0) {
                List<String> eagleEyeId = headerFields.get(KEY_EAGLEID);
                if (eagleEyeId != null && eagleEyeId.size() >= 1) {
                    statisticData.eagleId = eagleEyeId.get(0);
                } else {
                    eagleEyeId = headerFields.get("x-eagleeye-id");
                    if (eagleEyeId != null && eagleEyeId.size() >= 1) {
                        statisticData.eagleId = eagleEyeId.get(0);
                    }
                }

                List<String> sergerRt = headerFields.get(KEY_SRT);
                if (sergerRt != null && sergerRt.size() >= 1) {
                    statisticData.serverRT = sergerRt.get(0);
                }
            }

            MtopStatistics stat = mMtopResponse.getMtopStat();
            if (stat != null) {
                statisticData.totalTime = stat.totalTime;
                statisticData.netTotalTime = stat.netTotalTime;

                statisticData.waitExecuteTime = stat.waitExecuteTime;
                statisticData.waitCallbackTime = stat.waitCallbackTime;

                statisticData.buildParamsTime = stat.buildParamsTime;
                statisticData.computeSignTime = stat.computeSignTime;
            }

            return statisticData;
        } catch (Throwable e) {
            // return whatever was collected before the failure
            return statisticData;
        }
    }

    public byte[] getOriginResponseByte() {
        return mMtopResponse.getBytedata();
    }

    public int getResponseCode() {
        return mMtopResponse.getResponseCode();
    }

    public Map<String, List<String>> getResponseHeaders() {
        return mMtopResponse.getHeaderFields();
    }

    public String getRetCode() {
        return mMtopResponse.getRetCode();
    }

    /**
     * The raw message is passed to I18NManager together with the code, which chooses the text for
     * the current language.
     */
    public String getRetMsg() {
        String code = mMtopResponse.getRetCode();
        String msg = mMtopResponse.getRetMsg();

        return I18NManager.getInstance().getRetMsgAccordingLanguage(code, msg);
    }

    public boolean isApiSuccess() {
        return mMtopResponse.isApiSuccess();
    }

    public <T> T parseResponseDataAsObject(Class<T> clazz) throws MtopException {
        return InternalMtopUtil.parseResponseDataAsObject(this, clazz);
    }

    public <T> T parseResponseFromDataKeyAsObject(String key, Class<T> clazz) throws MtopException {
        return InternalMtopUtil.parseResponseAsObject(this, key, clazz);
    }

}
