/*
 * Bridges a JavaScript "sendMtop" call into an Mtop network request and reports the outcome back
 * through a ResultCallback. onMethodCall routes the action to sendMtop, which reads flags and
 * parameters from the fastjson object and builds a MtopRequestWrapper. It then either runs one
 * synchronous request on the network queue, or starts a streaming request whose listener forwards
 * each chunk and the closing error or finish event. Every reply is an org.json object with data,
 * ret, msg and code fields, plus selected response headers and timing statistics under
 * "_mtopStat_" when available. A NetworkModuleResultCallback receives that org.json object
 * directly; any other callback gets a fastjson copy parsed from its string form.
 */
package com.alibaba.intl.android.container.modules;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.AsyncContract;
import android.taobao.windvane.jsbridge.WVResult;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.NetworkModuleResult;
import com.alibaba.intl.android.container.base.NetworkModuleResultCallback;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.mtop.statistic.MtopStatisticData;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.taobao.tao.stream.IMtopStreamListener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.util.MtopStatistics;

import org.json.JSONObject;

import unnamed.ExecutorRegistry;
import unnamed.MtopStreamResponse;
import unnamed.MtopStreamError;
import unnamed.MtopStreamEvent;
import unnamed.MtopStreamFinish;

/**
 * 用于将Mtop网络能力透传给js调用
 */
public class NetworkModulePlugin extends BaseModulePlugin {

    /**
     * Builds a MtopStatisticData from the api name, version, headers and timings and stores it
     * under "_mtopStat_" in js, returning the same object. The trace id is the first
     * "EagleEye-TraceId" value, falling back to the first "x-eagleeye-id" value; the server time
     * is the first "s-rt" value. If the constructor throws, nothing is added; if a later step
     * throws, the partly filled object is still stored.
     */
    private JSONObject addStatData(String api, String v, Map<String, List<String>> headers,
                                   final MtopStatistics mtopStatistics, JSONObject js) {
        // Without statistics the object comes back untouched, so the reply carries no "_mtopStat_"
        // key.
        if (mtopStatistics == null) {
            return js;
        }
        MtopStatisticData mtopstatData = null;
        try {
            mtopstatData = new MtopStatisticData(api, v);
            if (headers != null && headers.size() > 0) {
                final List<String> eagleEyeIds = headers.get("EagleEye-TraceId");
                if (eagleEyeIds != null && eagleEyeIds.size() >= 1) {
                    mtopstatData.eagleId = eagleEyeIds.get(0);
                } else {
                    final List<String> eagleIds = headers.get("x-eagleeye-id");
                    if (eagleIds != null && eagleIds.size() >= 1) {
                        mtopstatData.eagleId = eagleIds.get(0);
                    }
                }
                final List<String> serverRTes = headers.get("s-rt");
                if (serverRTes != null && serverRTes.size() >= 1) {
                    mtopstatData.serverRT = serverRTes.get(0);
                }
            }
            mtopstatData.totalTime = mtopStatistics.totalTime;
            mtopstatData.netTotalTime = mtopStatistics.netTotalTime;
            mtopstatData.waitExecuteTime = mtopStatistics.waitExecuteTime;
            mtopstatData.waitCallbackTime = mtopStatistics.waitCallbackTime;
            mtopstatData.buildParamsTime = mtopStatistics.buildParamsTime;
            mtopstatData.computeSignTime = mtopStatistics.computeSignTime;
        } catch (Throwable t) {
            //ignore
        }

        // When js is null, as for a stream chunk without a "data" object, put throws, the
        // exception is swallowed and null is returned.
        if (mtopstatData != null) {
            try {
                js.put("_mtopStat_", mtopstatData);
            } catch (Exception e) {
                //ignore
            }
        }
        return js;
    }

    /**
     * Returns a JSON string of the chosen response headers with only the first value of each. It
     * returns null when there are no headers, targetHeaderKeys is empty, nothing matches, or
     * anything throws. Example: headers {s-rt:[12], x:[1,2]} with keys "s-rt,y" give
     * {"s-rt":"12"}.
     */
    private static String getResponseHeaderJson(Map<String, List<String>> responseHeaders, String targetHeaderKeys) {
        if (responseHeaders != null && responseHeaders.size() > 0) {
            try {
                if (!TextUtils.isEmpty(targetHeaderKeys)) {
                    HashMap<String, String> headers = new HashMap<>();
                    // "*" copies every header that has at least one value.
                    if (targetHeaderKeys.equals("*")) {
                        for (Map.Entry<String, List<String>> next : responseHeaders.entrySet()) {
                            final String nextKey = next.getKey();
                            List<String> list = responseHeaders.get(nextKey);
                            if (list != null && list.size() > 0) {
                                headers.put(nextKey, list.get(0));
                            }
                        }
                    } else {
                        // Keys are split on commas and looked up exactly, with no trimming, so "a,
                        // b" looks up "a" and " b".
                        String[] keys = targetHeaderKeys.split(",");
                        if (keys != null && keys.length > 0) {
                            for (String targetKey : keys) {
                                List<String> list = responseHeaders.get(targetKey);
                                if (list != null && list.size() > 0) {
                                    headers.put(targetKey, list.get(0));
                                }
                            }
                        }
                    }
                    if (headers.size() > 0) {
                        return JsonMapper.getJsonString(headers);
                    }
                }
            } catch (Throwable t) {
                //ignore
            }
        }
        return null;
    }

    /**
     * Decodes the chunk body as UTF-8 JSON and returns its "data" object. It returns null for a
     * missing response or body, a body that isn't a JSON object, or a body with no object under
     * "data".
     */
    private static JSONObject getStreamDataResult(MtopStreamResponse mtopStreamResponse) {
        JSONObject dataJson = null;
        if (mtopStreamResponse != null && mtopStreamResponse.body != null) {
            try {
                final String jsonStr = new String(mtopStreamResponse.body, StandardCharsets.UTF_8);
                final JSONObject jsonObject = new JSONObject(jsonStr);
                dataJson = jsonObject.optJSONObject("data");
            } catch (Throwable e) {
                dataJson = null;
            }
        }
        return dataJson;
    }

    @Override
    public boolean onMethodCall(final Context context, String action, com.alibaba.fastjson.JSONObject params, ResultCallback resultCallback) {
        // Only "sendMtop" is handled; any other action returns false without touching the
        // callback.
        if (action.equals("sendMtop")) {
            sendMtop(params, resultCallback);
            return true;
        }
        return false;
    }

    @Override
    public Result onMethodCall(Context context, String action, com.alibaba.fastjson.JSONObject params) {
        // The synchronous entry point handles no action and always returns null.
        return null;
    }

    @Override
    public String getRegisterPluginToken() {
        return "sY50ou0wHgQhNDUy/M2c0A+0/iRJWOry+c15Do1fcmc=";
    }

    /**
     * 支持同步网络，异步回调结果
     */
    public void sendMtop(final com.alibaba.fastjson.JSONObject mtopParams, final ResultCallback resultCallback) {
        // Empty parameters or a missing callback end the call silently, with no result delivered.
        if (mtopParams.size() == 0 || null == resultCallback) {
            return;
        }
        try {
            boolean isStreamRequest = false;
            // "isSSE" set to true selects streaming; if it is absent or false, one synchronous
            // request is made.
            if (mtopParams.containsKey("isSSE")) {
                isStreamRequest = mtopParams.getBooleanValue("isSSE");
            }

            boolean needLogin = false;
            if (mtopParams.containsKey("needLogin")) {
                needLogin = mtopParams.getBooleanValue("needLogin");
                // A required login with no account info fails with "not login" before any request
                // is built.
                if (needLogin) {
                    final AccountInfo accountInfo = MemberInterface.getInstance().getAccountInfo();
                    if (accountInfo == null) {
                        resultCallback.sendResult(Result.setResultFail("not login"));
                        return;
                    }
                }
            }

            boolean isPostMathod = false;
            if (mtopParams.containsKey("method")) {
                String method = mtopParams.getString("method");
                // Only a method equal to "post", ignoring case, yields POST; any other or missing
                // value yields GET.
                isPostMathod = "post".equalsIgnoreCase(method);
            }

            final String mtopMathod = isPostMathod ? "POST" : "GET";
            final MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper
                    .build(mtopParams.getString("api"), mtopParams.getString("v"), mtopMathod);

            final com.alibaba.fastjson.JSONObject data = mtopParams.getJSONObject("data");
            final com.alibaba.fastjson.JSONObject extraHeader = mtopParams.getJSONObject("extraHeader");
            String aliId = mtopParams.getString("aliId");
            // The request's user is the explicit "aliId" when it is non-empty, else the current
            // account's aliId, else none is set.
            if (TextUtils.isEmpty(aliId)) {
                //取当前登录账号
                final AccountInfo accountInfo = MemberInterface.getInstance().getAccountInfo();
                if (accountInfo != null) {
                    mtopRequestWrapper.setUserInfo(accountInfo.aliId);
                }
            } else {
                //指定aliId
                mtopRequestWrapper.setUserInfo(aliId);
            }
            if (data != null) {
                // Each value goes in as fastjson's getString form, so a nested object or array is
                // sent as its JSON text.
                for (String key : data.keySet()) {
                    mtopRequestWrapper.addRequestParameters(key, data.getString(key));
                }
            }
            if (extraHeader != null) {
                final Map<String, String> headers = new HashMap<>();
                for (String key : extraHeader.keySet()) {
                    headers.put(key, extraHeader.getString(key));
                }
                mtopRequestWrapper.setRequestHeaders(headers);
            }
            mtopRequestWrapper.setNeedLogin(needLogin);
            final String targetHeaderKeys = mtopParams.getString("targetHeaderKeys");

            if (!isStreamRequest) {
                // In the synchronous path doJob runs on the network queue, and its return value or
                // exception is then routed to result or error.
                TaskFactory.forContract(new AsyncContract<JSONObject>() {
                    @Override
                    public JSONObject doJob() throws Exception {
                        MtopResponseWrapper result = MtopClient.syncRequest(mtopRequestWrapper, MtopResponseWrapper.class);
                        // A null response throws, so error() reports the failure with the message
                        // "result is null".
                        if (!isApiSuccess(result)) {
                            throw new Exception("result is null");
                        }
                        // Exceptions while assembling the reply are turned into the WVResult
                        // failure JSON, which is then delivered through result() as a success, not
                        // through error().
                        try {
                            JSONObject jsonObject = result.getDataJsonObject();
                            //将MTopStat的结果添加到data结果中
                            jsonObject = addStatData(result, jsonObject);
                            final JSONObject resultJsonObject = new JSONObject();
                            // org.json's put removes the key for a null value, so a null data
                            // object or null header JSON leaves "data" or "responseHeaders" out of
                            // the reply entirely.
                            resultJsonObject.put("data", jsonObject);
                            resultJsonObject.put("ret", result.getRetCode());
                            resultJsonObject.put("msg", result.getRetMsg());
                            resultJsonObject.put("code", result.getResponseCode());
                            resultJsonObject.put("api", result.getApiName());
                            resultJsonObject.put("v", result.getApiVersion());
                            resultJsonObject.put("responseHeaders", getResponseHeaderJson(result.getResponseHeaders(), targetHeaderKeys));
                            return resultJsonObject;
                        } catch (Exception e) {
                            return new JSONObject(WVResult.RET_FAIL.toJsonString());
                        }
                    }

                    @Override
                    public void result(JSONObject pair) {
                        if (resultCallback instanceof NetworkModuleResultCallback) {
                            ((NetworkModuleResultCallback) resultCallback).sendResult(NetworkModuleResult.setResultSuccess(pair));
                        } else {
                            resultCallback.sendResult(Result.setResultSuccess(JSON.parseObject(pair.toString())));
                        }
                    }

                    @Override
                    public void error(Exception e) {
                        resultCallback.sendResult(Result.setResultFail(e.getMessage()));
                    }
                }).executeOn(ExecutorRegistry.getNetworkQueue());
            } else {
                // Streaming mode: onReceiveData may fire once per chunk, while onError and
                // onFinish both go to sendStreamEvent and produce status "finish". Only ret, msg
                // and code tell an error from a normal end.
                mtopRequestWrapper.setStreamMode(true);
                mtopRequestWrapper.setStreamListener(new IMtopStreamListener() {
                    @Override
                    public void onReceiveData(MtopStreamResponse mtopStreamResponse, BaseOutDo baseOutDo, int i, Object o) {
                        sendStreamData(resultCallback, mtopStreamResponse, targetHeaderKeys);
                    }

                    @Override
                    public void onError(MtopStreamError mtopStreamError, int i, Object o) {
                        sendStreamEvent(resultCallback, mtopStreamError, targetHeaderKeys);
                    }

                    @Override
                    public void onFinish(MtopStreamFinish mtopStreamFinish, int i, Object o) {
                        sendStreamEvent(resultCallback, mtopStreamFinish, targetHeaderKeys);
                    }
                });
                // startRequest returns without waiting, and all results arrive through the
                // listener set above.
                MtopClient.startRequest(mtopRequestWrapper);
            }

        } catch (Exception e) {
            // Exceptions thrown while reading parameters or setting up the request are reported as
            // a failure carrying the exception message.
            resultCallback.sendResult(Result.setResultFail(e.getMessage()));
        }
    }

    /**
     * Wraps one stream chunk as a reply with status "receiveData" and delivers it with a second
     * argument of true, which the finish event does not pass. It runs through execute() rather
     * than the network queue used by the synchronous path.
     */
    private void sendStreamData(final ResultCallback resultCallback, final MtopStreamResponse mtopStreamResponse, final String targetHeaderKeys) {
        TaskFactory.forContract(new AsyncContract<JSONObject>() {
            @Override
            public JSONObject doJob() throws Exception {
                try {
                    JSONObject dataJson = getStreamDataResult(mtopStreamResponse);
                    // If the chunk had no "data" object, dataJson stays null, the stats step
                    // returns null, and the reply omits the "data" key.
                    dataJson = addStatData(mtopStreamResponse.apiName, mtopStreamResponse.apiVersion,
                            mtopStreamResponse.headers, mtopStreamResponse.statistics, dataJson);
                    final JSONObject resultJsonObject = new JSONObject();
                    resultJsonObject.put("status", "receiveData");
                    resultJsonObject.put("data", dataJson);
                    resultJsonObject.put("ret", mtopStreamResponse.retCode);
                    resultJsonObject.put("msg", mtopStreamResponse.retMsg);
                    resultJsonObject.put("code", mtopStreamResponse.getCode());
                    resultJsonObject.put("api", mtopStreamResponse.apiName);
                    resultJsonObject.put("v", mtopStreamResponse.apiVersion);
                    resultJsonObject.put("responseHeaders", getResponseHeaderJson(mtopStreamResponse.headers, targetHeaderKeys));
                    return resultJsonObject;
                } catch (Exception e) {
                    return new JSONObject(WVResult.RET_FAIL.toJsonString());
                }
            }

            @Override
            public void result(JSONObject pair) {
                if (resultCallback instanceof NetworkModuleResultCallback) {
                    ((NetworkModuleResultCallback) resultCallback).sendResult(NetworkModuleResult.setResultSuccess(pair, true));
                } else {
                    resultCallback.sendResult(Result.setResultSuccess(JSON.parseObject(pair.toString()), true));
                }
            }

            @Override
            public void error(Exception e) {
                resultCallback.sendResult(Result.setResultFail(e.getMessage()));
            }
        }).execute();
    }

    /**
     * Builds the closing reply for both error and finish events, using status "finish" and the
     * event's count of received chunks under "receivedDataCounts".
     */
    private void sendStreamEvent(final ResultCallback resultCallback, final MtopStreamEvent mtopBaseStreamEvent, final String targetHeaderKeys) {
        TaskFactory.forContract(new AsyncContract<JSONObject>() {
            @Override
            public JSONObject doJob() throws Exception {
                try {
                    JSONObject dataJson = new JSONObject();
                    // The event's statistics are recorded with an empty api name and version,
                    // starting from an empty object, so "data" holds at most "_mtopStat_".
                    dataJson = addStatData("", "", mtopBaseStreamEvent.headers, mtopBaseStreamEvent.statistics, dataJson);
                    final JSONObject resultJsonObject = new JSONObject();
                    resultJsonObject.put("status", "finish");
                    resultJsonObject.put("data", dataJson);
                    resultJsonObject.put("ret", mtopBaseStreamEvent.retCode);
                    resultJsonObject.put("msg", mtopBaseStreamEvent.retMsg);
                    resultJsonObject.put("code", mtopBaseStreamEvent.code);
                    resultJsonObject.put("receivedDataCounts", mtopBaseStreamEvent.receivedDataCount);
                    resultJsonObject.put("responseHeaders", getResponseHeaderJson(mtopBaseStreamEvent.headers, targetHeaderKeys));
                    return resultJsonObject;
                } catch (Exception e) {
                    return new JSONObject(WVResult.RET_FAIL.toJsonString());
                }
            }

            @Override
            public void result(JSONObject pair) {
                if (resultCallback instanceof NetworkModuleResultCallback) {
                    ((NetworkModuleResultCallback) resultCallback).sendResult(NetworkModuleResult.setResultSuccess(pair));
                } else {
                    resultCallback.sendResult(Result.setResultSuccess(JSON.parseObject(pair.toString())));
                }
            }

            @Override
            public void error(Exception e) {
                resultCallback.sendResult(Result.setResultFail(e.getMessage()));
            }
        }).execute();
    }

    /**
     * Success here means only a non-null response; ret codes are handed to JavaScript in the reply
     * and not checked.
     */
    private boolean isApiSuccess(MtopResponseWrapper result) {
        return result != null;
    }

    /**
     * 给mtop的返回结果添加Stat结果
     */
    private JSONObject addStatData(MtopResponseWrapper result, JSONObject resultJson) {
        // Puts the wrapper's ready-made statistics under "_mtopStat_". A null resultJson makes put
        // throw, which is ignored, so null is returned.
        try {
            final MtopStatisticData mtopStatisticData = result.getMtopStatisticData();
            if (mtopStatisticData != null) {
                resultJson.put("_mtopStat_", mtopStatisticData);
            }
        } catch (Exception e) {
            //ignore
        }
        return resultJson;
    }
}
