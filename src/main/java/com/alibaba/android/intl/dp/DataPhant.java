/*
 * Process-wide A/B entry point. init stores the config, loads cached experiment data, tells
 * listeners about local readiness, then starts a CDN fetch whose completion callback notifies
 * listeners again once the network flag is set. ab builds a Request from the config and
 * parameters, serializes it to JSON, evaluates it through ResponseInteraction and reports success
 * or error events. Readiness states live in the shared DPFlag, and registerInitListener reads them
 * to replay states reached before a listener registered. Calls to ab before init return a
 * not-initialized response.
 */
package com.alibaba.android.intl.dp;

import android.text.TextUtils;

import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.bean.Request;
import com.alibaba.android.intl.dp.bean.Response;
import com.alibaba.android.intl.dp.cdn.CDNFetcherManager;
import com.alibaba.android.intl.dp.debug.DataPhantDebugTool;
import com.alibaba.android.intl.dp.debug.IDataPhantDebugTool;
import com.alibaba.android.intl.dp.interactor.RequestInteraction;
import com.alibaba.android.intl.dp.interactor.ResponseInteraction;
import com.alibaba.android.intl.dp.listner.DPInitListener;
import com.alibaba.android.intl.dp.track.EventTrack;
import com.alibaba.android.intl.dp.utils.DPFlag;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.network.util.NetworkUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Logger5;

public class DataPhant implements IDataPhant {

    public static final String TAG = "DataPhantAndroid";
    /**
     * Volatile so the double-checked locking in get publishes a fully constructed instance.
     */
    private static volatile IDataPhant mInstance;
    public DataPhantConfig mConfig;
    public CDNFetcherManager mFetcher;
    /**
     * Keyed by the hex identity hash that registerInitListener returns; the concurrent map lets
     * notification loops iterate while listeners are added or removed.
     */
    private ConcurrentHashMap<String, DPInitListener> mListeners = new ConcurrentHashMap<>();

    private DataPhant() {
        // The fetcher is given notifyInitialized as its completion callback.
        mFetcher = new CDNFetcherManager(this::notifyInitialized);
    }

    private Response errorResponse(String testKey) {
        Logger5.log(TAG, "ab sdk not init");
        Response response = new ResponseInteraction().notInit();
        EventTrack.sendAbError(testKey, response);
        return response;
    }

    public static IDataPhant get() {
        if (mInstance == null) {
            synchronized (DataPhant.class) {
                if (mInstance == null) {
                    mInstance = new DataPhant();
                }
            }
        }
        return mInstance;
    }

    private String getIdentityHashCode(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * Does nothing unless the network-initialized flag is already set when the callback runs, so a
     * completion without that flag notifies no listener.
     */
    private void notifyInitialized() {
        if (DPFlag.get().isNetInitialized() && mListeners != null && !mListeners.isEmpty()) {
            for (DPInitListener listener : mListeners.values()) {
                if (listener == null) {
                    continue;
                }
                listener.onInitialized();
            }
        }
    }

    private void notifyLocalInitialized() {
        DPFlag.get().markLocalInitialized();
        if (mListeners != null) {
            for (DPInitListener listener : mListeners.values()) {
                if (listener == null) {
                    continue;
                }
                listener.onLocalInitialized();
            }
        }
    }

    /**
     * Loads the cache first, so the local flag and the listener calls come after the cache load.
     */
    private void resetLocalData() {
        mFetcher.initCache();
        notifyLocalInitialized();
    }

    private void resetNetData() {
        mFetcher.fetch(mConfig);
    }

    private void sendResponseEvent(String testKey, Request request, Response response) {
        if (response.isSuccess()) {
            EventTrack.sendAbSuccess(testKey, request.getDiversionKey(), response);
        } else {
            EventTrack.sendAbError(testKey, response);
        }
    }

    private void trackEventOnInit() {
        EventTrack.sendLog("开始初始化");
        if (!NetworkUtil.isNetworkConnected(SourcingBase.getInstance().getApplicationContext())) {
            EventTrack.sendLog("无网络连接");
        }
    }

    @Override
    public Response ab(String testKey) {
        return this.ab(testKey, null);
    }

    @Override
    public IDataPhantDebugTool getDebugTool() {
        return new DataPhantDebugTool(mFetcher, mConfig);
    }

    /**
     * A null config is ignored and leaves the SDK uninitialized. The has-init flag is set before
     * loading, so ab stops returning the not-init response even if loading or fetching throws;
     * that failure is only tracked as an error event.
     */
    @Override
    public void init(DataPhantConfig config) {
        if (config == null) {
            return;
        }
        this.mConfig = config;
        DPFlag.get().markHasInit();
        this.trackEventOnInit();
        try {
            this.resetLocalData();
            this.resetNetData();
        } catch (Throwable e) {
            EventTrack.sendAbError("", new ResponseInteraction().initError(e));
        }
    }

    @Override
    public String registerInitListener(DPInitListener listener) {
        String listenerHashCode = "";
        if (listener == null) {
            return listenerHashCode;
        }
        if (this.mListeners == null) {
            this.mListeners = new ConcurrentHashMap<>();
        }
        try {
            listenerHashCode = this.getIdentityHashCode(listener);
            this.mListeners.put(listenerHashCode, listener);
        } catch (Throwable e) {
            // ignore
        }
        // Replays states already reached, so a listener registered after init still gets
        // onLocalInitialized and, if the network flag is set, onInitialized, in that order.
        if (DPFlag.get().isLocalInitialized()) {
            listener.onLocalInitialized();
        }
        if (DPFlag.get().isNetInitialized()) {
            listener.onInitialized();
        }
        return listenerHashCode;
    }

    @Override
    public Response request(String testKey, Request request) throws Exception {
        Logger5.log(TAG, "ab request json for testKey:" + testKey);
        String requestJson = JsonMapper.getJsonString(request);

        Logger5.log(TAG, "ab start");
        Response response = new ResponseInteraction().abResult(testKey, requestJson);
        Logger5.log(TAG, "ab result:" + (response != null ? 1 : 0));
        // A null evaluation result is replaced by a null-result response, so ab never receives
        // null from here.
        return response == null ? new ResponseInteraction().nullRes() : response;
    }

    /**
     * Takes the key returned by registerInitListener; an empty key, as returned for a null
     * listener, is ignored.
     */
    @Override
    public void unregisterInitListener(String listenerMD5) {
        if (TextUtils.isEmpty(listenerMD5) || this.mListeners == null) {
            return;
        }
        this.mListeners.remove(listenerMD5);
    }

    @Override
    public Response ab(String testKey, Map<String, String> params) {
        try {
            if (!DPFlag.get().isHasInit()) {
                return this.errorResponse(testKey);
            }
            Request request = new RequestInteraction(mConfig).generateRequest(testKey, params);
            Response response = request(testKey, request);
            // Responses that hit the white list are returned without a success or error event.
            if (!response.isHitWhiteList()) {
                sendResponseEvent(testKey, request, response);
            }
            return response;
        } catch (Throwable e) {
            Response response = new ResponseInteraction().exception(e);
            EventTrack.sendAbError(testKey, response);
            return response;
        }
    }
}
