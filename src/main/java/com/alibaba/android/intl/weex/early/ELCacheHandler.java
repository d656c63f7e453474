/*
 * Serves early-loaded request data from the cache or the network. The options are either a URL
 * starting with "http" (a CDN fetch) or a JSON string describing an mtop request. The options
 * become a JSONObject and an ELRequest. The cached entry for that request is read from
 * ELCacheManager, graded against its freshAge and cacheAge, and reported as an
 * "early_consume_mtop" tracking event; it is used only when fresh or still valid. A download is
 * one ELTask appended to ELTaskManager, and its result is posted to the main thread for the
 * ELDataHandlerInterface callback. The "useType" field picks the path: missing or 0 becomes 1
 * (cache, then network), 2 reads only the cache, 3 only downloads, and any other value does
 * neither.
 */
package com.alibaba.android.intl.weex.early;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.android.early.ELTask;
import com.alibaba.android.early.ELTaskManager;
import com.alibaba.android.early.adapter.ELDownloadComplete;
import com.alibaba.android.early.module.ELCdnRequest;
import com.alibaba.android.early.module.ELError;
import com.alibaba.android.early.module.ELMtopRequest;
import com.alibaba.android.early.module.ELMtopResponse;
import com.alibaba.android.early.module.ELRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ELCacheHandler {

    /**
     * Forces a network fetch through doGetEarlyMtop without reading the cache. object and
     * inputRequest may be null; they are then built from originalOptions.
     */
    public static void getEarlyMtop(final String originalOptions, final JSONObject object, final ELRequest inputRequest, final ELDataHandlerInterface dataHandlerInterface) {
        doGetEarlyMtop(originalOptions, object, inputRequest, dataHandlerInterface);
    }

    /**
     * originObject supplies useType and the tracking fields, so it must be non-null here. The
     * request is always rebuilt from options.
     */
    public static JSONObject getMtopCache(String options, JSONObject originObject) {
        return doGetEarlyCache(options, originObject, null);
    }

    /**
     * For a URL the parsed object holds only "url". For non-URL text that is not valid JSON, the
     * object is null, so no request can be built and the result is null.
     */
    public static JSONObject getMtopCache(final String options) {
        String originStr = options;
        org.json.JSONObject originObject = buildJSONObject(originStr);
        return doGetEarlyCache(options, originObject, null);
    }

    /**
     * A caller-supplied request is used as given; a null one is built from the options and object.
     */
    public static JSONObject getMtopCache(final String originalOptions, final JSONObject object, final ELRequest inputRequest) {
        return doGetEarlyCache(originalOptions, object, inputRequest);
    }

    /**
     * Builds its own request, then tries the cache. A usable entry is delivered synchronously
     * through onDataWithSuccess and ends the call. Otherwise a download is queued if needDownLoad
     * allows it and useType permits it.
     */
    public static void mtopCacheHandler(final String originalOptions, final ELDataHandlerInterface dataHandlerInterface, final boolean needDownLoad) {

        if (TextUtils.isEmpty(originalOptions)) {
            if (dataHandlerInterface != null) {
                dataHandlerInterface.onDataWithError("options is null");
            }
            return;
        }

        ELRequest inputRequest = new ELRequest();
        JSONObject object = new JSONObject();
        // The prefix test also matches "https" URLs.
        if (originalOptions.startsWith("http")) {
            try {
                object.put("url", originalOptions);
            } catch (JSONException e) {
            }
            ELRequest request = new ELCdnRequest().initWithParams(object);
            // resourceType 4 marks a CDN request and 1 an mtop request. ELCacheManager stores both
            // kinds in the timestamped envelope this method later grades.
            request.resourceType = 4;
            inputRequest = request;
        } else {
            try {
                object = new JSONObject(originalOptions);
            } catch (Exception e) {
                // Unparseable JSON ends the call with no callback at all, unlike empty options.
                return;
            }
            ELRequest request = new ELMtopRequest().initWithParams(object);
            request.resourceType = 1;
            inputRequest = request;
            // The default of 10 is compared against ages in seconds below. It also makes the
            // response storable, because ELCacheManager skips saving when cacheAge is 0.
            if (inputRequest.cacheAge == 0) {
                inputRequest.cacheAge = 10;
            }
        }

        int useType = object.optInt("useType");
        // optInt yields 0 when the field is missing or not numeric, so such options behave as
        // useType 1.
        useType = useType == 0 ? 1 : useType;

        if (useType == 1 || useType == 2) {
            String cacheStr = ELCacheManager.getInstance().cacheDataFromRequest(inputRequest);

            JSONObject cacheObject = null;
            // A cache string that fails to parse leaves cacheObject null and is graded as NoCache.
            if (!TextUtils.isEmpty(cacheStr)) {
                try {
                    cacheObject = new JSONObject(cacheStr);
                } catch (JSONException e) {
                }
            }

            ELMtopResponse response = null;
            if (cacheObject != null) {
                response = new ELMtopResponse().initWithParams(cacheObject);
            }
            // 标识缓存命中情况
            String cacheHit = "NoCache";
            long nowTimestamp = System.currentTimeMillis();

            if (response == null) {
                cacheHit = "NoCache";
            } else {
                // Age is in whole seconds, since integer division truncates. Example: an entry
                // downloaded 7,500 ms ago with freshAge 5 and cacheAge 10 gives 7, which is not
                // below 5 but is below 10, so it is ValidCache. freshAge is tested first, so if
                // freshAge is at least cacheAge, ValidCache never occurs.
                if ((nowTimestamp - response.downloadTimestamp) / 1000 < response.freshAge) {
                    cacheHit = "FreshCache";
                } else {
                    if ((nowTimestamp - response.downloadTimestamp) / 1000 < response.cacheAge) {
                        cacheHit = "ValidCache";
                    } else {
                        cacheHit = "ExpiredCache";
                    }
                }
            }

            // The event is sent on every cache lookup, hits and misses alike.
            TrackMap trackMap = new TrackMap();
            trackMap.addMap("cacheStatus", cacheHit);
            if (response != null) {
                trackMap.addMap("freshAge", String.valueOf(response.freshAge));
                trackMap.addMap("cacheAge", String.valueOf(response.cacheAge));
                trackMap.addMap("source", response.source);
                trackMap.addMap("target", response.target);
            }

            if (inputRequest.resourceType == 4) {
                trackMap.addMap("url", object.optString("url"));
            } else {
                trackMap.addMap("apiName", object.optString("apiName"));
            }
            // The "userType" key carries the raw useType text, which is empty when the field is
            // absent.
            trackMap.addMap("userType", object.optString("useType"));
            BusinessTrackInterface.getInstance().sendCustomEvent("early_consume_mtop", trackMap);

            // Expired entries, missing entries and entries without a response payload fall through
            // to the download step.
            if (response != null && response.response != null && (cacheHit.equals("FreshCache") || cacheHit.equals("ValidCache"))) {
                if (dataHandlerInterface != null) {
                    dataHandlerInterface.onDataWithSuccess(response.response);
                }
                return;
            }
        }

        // After a miss, no callback is made when needDownLoad is false or useType is 2.
        if (needDownLoad && (useType == 1 || useType == 3)) {
            ELTask elTask = new ELTask();
            elTask.mTaskPriority = 10;
            elTask.mRequest = inputRequest;
            elTask.mTaskType = 101;
            elTask.mDownLoadResult = new ELDownloadComplete() {
                @Override
                public void downloadComplete(final ELError error, final JSONObject jsonObject) {
                    // The listener may be called from a background job (ELDownloadImpl invokes it
                    // inside TaskFactory jobs), so results are posted to the main looper before
                    // reaching the callback.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null object is treated as failure and error is read. The shown
                            // ELDownloadImpl always pairs a null object with an ELError.
                            if (jsonObject == null) {
                                if (dataHandlerInterface != null) {
                                    dataHandlerInterface.onDataWithError(error.errorMsg);
                                }
                            } else {
                                if (dataHandlerInterface != null) {
                                    dataHandlerInterface.onDataWithSuccess(jsonObject);
                                }
                            }
                        }
                    });
                }
            };
            ArrayList<ELTask> tasks = new ArrayList<>(1);
            tasks.add(elTask);
            ELTaskManager.getInstance().appendTasks(tasks);
        }
    }

    /**
     * Runs the same lookup, grading and tracking as mtopCacheHandler but returns the payload
     * instead of calling back, and never downloads. It returns null for an unbuildable request,
     * for useType other than 1 or 2, and for a miss, an expired entry or an entry without a
     * payload.
     */
    private static JSONObject doGetEarlyCache(String originalOptions, JSONObject object, ELRequest inputRequest) {
        if (inputRequest == null) {
            inputRequest = buildELRequest(originalOptions, object);
        }

        if (inputRequest == null) {
            return null;
        }

        // object is dereferenced here even when inputRequest was passed in, so callers must
        // provide it.
        int useType = object.optInt("useType");
        useType = useType == 0 ? 1 : useType;

        if (useType == 1 || useType == 2) {
            String cacheStr = ELCacheManager.getInstance().cacheDataFromRequest(inputRequest);

            JSONObject cacheObject = null;
            if (!TextUtils.isEmpty(cacheStr)) {
                try {
                    cacheObject = new JSONObject(cacheStr);
                } catch (JSONException e) {
                }
            }

            ELMtopResponse response = null;
            if (cacheObject != null) {
                response = new ELMtopResponse().initWithParams(cacheObject);
            }
            // 标识缓存命中情况
            String cacheHit = "NoCache";
            long nowTimestamp = System.currentTimeMillis();

            if (response == null) {
                cacheHit = "NoCache";
            } else {
                if ((nowTimestamp - response.downloadTimestamp) / 1000 < response.freshAge) {
                    cacheHit = "FreshCache";
                } else {
                    if ((nowTimestamp - response.downloadTimestamp) / 1000 < response.cacheAge) {
                        cacheHit = "ValidCache";
                    } else {
                        cacheHit = "ExpiredCache";
                    }
                }
            }

            TrackMap trackMap = new TrackMap();
            trackMap.addMap("cacheStatus", cacheHit);
            if (response != null) {
                trackMap.addMap("freshAge", String.valueOf(response.freshAge));
                trackMap.addMap("cacheAge", String.valueOf(response.cacheAge));
                trackMap.addMap("source", response.source);
                trackMap.addMap("target", response.target);
            }
            if (inputRequest.resourceType == 4) {
                trackMap.addMap("url", object.optString("url"));
            } else {
                trackMap.addMap("apiName", object.optString("apiName"));
            }
            trackMap.addMap("userType", object.optString("useType"));
            BusinessTrackInterface.getInstance().sendCustomEvent("early_consume_mtop", trackMap);

            if (response != null && response.response != null && (cacheHit.equals("FreshCache") || cacheHit.equals("ValidCache"))) {
                return response.response;
            }
        }
        return null;
    }

    /**
     * Checks the options, fills in a missing object or request, and for useType 1 or 3 queues a
     * network task without touching the cache. useType 2 produces no callback.
     */
    private static void doGetEarlyMtop(String originalOptions, JSONObject object, ELRequest inputRequest, final ELDataHandlerInterface dataHandlerInterface) {
        if (TextUtils.isEmpty(originalOptions)) {
            if (dataHandlerInterface != null) {
                dataHandlerInterface.onDataWithError("options is null");
            }
            return;
        }

        JSONObject originObject = object;
        if (originObject == null) {
            originObject = buildJSONObject(originalOptions);
        }

        // This is reached only for non-URL text that is not valid JSON.
        if (originObject == null) {
            if (dataHandlerInterface != null) {
                dataHandlerInterface.onDataWithError("options is invalid");
            }
            return;
        }

        if (inputRequest == null) {
            inputRequest = buildELRequest(originalOptions, originObject);
        }

        int useType = originObject.optInt("useType");
        useType = useType == 0 ? 1 : useType;
        if (useType == 1 || useType == 3) {
            ELTask elTask = new ELTask();
            // Unlike the task queued by mtopCacheHandler, this one is flagged to force the
            // network.
            elTask.isForceNetwork = true;
            elTask.mTaskPriority = 10;
            elTask.mRequest = inputRequest;
            elTask.mTaskType = 101;
            elTask.mDownLoadResult = new ELDownloadComplete() {
                @Override
                public void downloadComplete(final ELError error, final JSONObject jsonObject) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonObject == null) {
                                if (dataHandlerInterface != null) {
                                    dataHandlerInterface.onDataWithError(error.errorMsg);
                                }
                            } else {
                                if (dataHandlerInterface != null) {
                                    dataHandlerInterface.onDataWithSuccess(jsonObject);
                                }
                            }
                        }
                    });
                }
            };
            ArrayList<ELTask> tasks = new ArrayList<>(1);
            tasks.add(elTask);
            ELTaskManager.getInstance().appendTasks(tasks);
        }
    }

    //组建 inputRequest
    public static ELRequest buildELRequest(final String originalOptions, final JSONObject object) {

        // Returns null for empty options, or for non-URL options without a parsed object. URL
        // options always yield a CDN request built from object.
        if (TextUtils.isEmpty(originalOptions)) {
            return null;
        }
        ELRequest inputRequest = new ELRequest();
        if (originalOptions.startsWith("http")) {
            ELRequest request = new ELCdnRequest().initWithParams(object);
            request.resourceType = 4;
            inputRequest = request;
        } else {
            if (object == null) {
                return null;
            }
            ELRequest request = new ELMtopRequest().initWithParams(object);
            request.resourceType = 1;
            // Same 10-second default as mtopCacheHandler, so both entry points store and grade
            // mtop responses alike.
            if (request.cacheAge == 0) {
                request.cacheAge = 10;
            }
            inputRequest = request;
        }

        return inputRequest;
    }

    /**
     * Wraps a URL as {"url": options} and parses anything else as JSON. It returns null for empty
     * input or a parse failure.
     */
    public static JSONObject buildJSONObject(final String originalOptions) {
        org.json.JSONObject originObject = null;
        if (TextUtils.isEmpty(originalOptions)) {
            return originObject;
        }
        try {
            if (originalOptions.startsWith("http")) {
                originObject = new org.json.JSONObject();
                originObject.put("url", originalOptions);
            } else {
                originObject = new org.json.JSONObject(originalOptions);
            }
        } catch (Exception e) {

        }
        return originObject;
    }
}
