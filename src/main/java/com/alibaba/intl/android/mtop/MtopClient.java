/*
 * Sends gateway calls through the mtop SDK and wraps the answers; init must run first, since it
 * stores the MtopRuntime, creates the SDK instance with the runtime's ttid and sets its domains
 * and environment, while later code reaches that instance through mtop(). Every call goes through
 * buildMtopBuilder, which merges parameters, headers, domains, timeouts and retries. syncRequest
 * and asyncRequest then pass through send, which logs when packet logging is on and reports to
 * MtopRequestMonitor. startRequest drives the builder itself and replays its single answer as
 * stream events, so it neither logs packets nor reports to the monitor. The runtime and the
 * logging flag are volatile statics shared by every thread.
 */
package com.alibaba.intl.android.mtop;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.mtop.domain.DomainStrategyCenter;
import com.alibaba.intl.android.mtop.domain.RequestDomain;
import com.alibaba.intl.android.mtop.login.LoginContextProvider;
import com.alibaba.intl.android.mtop.login.LoginInfo;
import com.alibaba.intl.android.mtop.monitor.MtopRequestMonitor;
import com.alibaba.intl.android.mtop.statistic.MtopStatisticData;
import com.alibaba.intl.android.mtop.statistic.StatisticMtopStreamListener;
import com.alibaba.intl.android.network.executor.AsyncThreadExecutor;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.network.util.LogUtil;
import com.taobao.tao.stream.IMtopStreamListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;
import mtopsdk.mtop.intf.MtopSetting;

import unnamed.MtopStreamResponse;
import unnamed.MtopStreamError;
import unnamed.MtopStreamEvent;
import unnamed.MtopStreamFinish;

/**
 * Sends MtopRequestWrapper calls through the mtop SDK to the gateway named by MtopRuntime, with the
 * login session registered for the account, and wraps the answers.
 */
public class MtopClient {
    private static final String TAG = "MtopClient";

    /**
     * Null before init; readers copy it into a local once so a concurrent init cannot swap it
     * mid-call, and with no runtime buildMtopBuilder builds with a null ttid.
     */
    private static volatile MtopRuntime sMtopRuntime;
    private static volatile boolean sNetworkPacketEnabled;
    /**
     * Gives each stream call its own id (1, 2, 3 and so on in this process); the same id goes to
     * onReceiveData and to onFinish or onError, so a listener can match the events of one call.
     */
    private static final AtomicInteger sStreamRequestIds = new AtomicInteger();

    /**
     * Builds a LoginInfo from the first two entries of the SDK's current session, or gives null
     * when there is none.
     */
    private static final LoginContextProvider sLoginContextProvider = () -> {
        String[] session = mtop().getSession(null);
        return session == null ? null : new LoginInfo(session[0], session[1]);
    };

    /**
     * Gateway domains not set on the runtime keep the SDK's per-environment defaults from
     * MtopRuntime.
     */
    public static void init(Context context, MtopRuntime runtime) {
        sMtopRuntime = runtime;
        Mtop.instance(null, context, runtime.ttid);
        // The defaults are set before the runtime's own domains so the second call overrides them;
        // in the other order the defaults would replace the runtime's domains.
        MtopSetting.setMtopDomain(null, MtopRuntime.HOST_ONLINE, MtopRuntime.ICBU_PREVIEW_HOST_DEFAULT, MtopRuntime.HOST_DAILY);
        MtopSetting.setMtopDomain(null, runtime.onlineDomain, runtime.preDomain, runtime.dailyDomain);
        // The environment is switched only after both domain sets are in place, so it picks from
        // the final set.
        mtop().switchEnvMode(runtime.envMode);
        DomainStrategyCenter.initHttpDispatcherHost();
    }

    public static MtopRuntime getMtopRuntime() {
        return sMtopRuntime;
    }

    /**
     * The runtime's copy is kept in step so getMtopRuntime().envMode matches the SDK; before init
     * only the SDK is switched.
     */
    public static void switchEnvMode(int envMode) {
        MtopRuntime runtime = sMtopRuntime;
        if (runtime != null) {
            runtime.envMode = envMode;
        }
        mtop().switchEnvMode(envMode);
    }

    public static LoginContextProvider getLoginContextProvider() {
        return sLoginContextProvider;
    }

    /**
     * Calls for this account carry the session from now on; a null sid ends the account's session.
     */
    public static void registerMultiAccountSession(String sid, String userId) {
        // An empty sid logs the account out just as null does, because TextUtils.isEmpty covers
        // both.
        if (TextUtils.isEmpty(sid)) {
            mtop().logoutMultiAccountSession(userId);
        } else {
            mtop().registerMultiAccountSession(userId, sid, userId);
        }
    }

    /**
     * Logs every call and answer, for reading the traffic while debugging.
     */
    public static void enableNetworkPacket(boolean enable) {
        sNetworkPacketEnabled = enable;
    }

    /**
     * The gateway host a call goes to; without a builder, the host of the current environment.
     */
    public static String getDomain(MtopBuilder builder) {
        return builder != null ? builder.getRequestDomain() : mtop().getDomain();
    }

    public static MtopResponseWrapper syncRequest(MtopRequestWrapper wrapper) throws MtopException {
        return syncRequest(wrapper, MtopResponseWrapper.class);
    }

    /**
     * Asking for MtopResponseWrapper gives the answer as it came, failures included (see its ret
     * code); any other type is parsed from the data and a failed call throws MtopException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T syncRequest(MtopRequestWrapper wrapper, Class<T> clazz) throws MtopException {
        MtopResponseWrapper responseWrapper = send(wrapper);
        // A null class also gets the raw wrapper, so no parsing and no throw on a failed call.
        if (clazz == null || clazz == MtopResponseWrapper.class) {
            return (T) responseWrapper;
        }
        // Here a failed call throws with the gateway's ret code, and data that does not fit clazz
        // throws PARSE_ERROR.
        return InternalMtopUtil.parseResponseDataAsObject(responseWrapper, clazz);
    }

    /**
     * Runs the call on the network layer's thread; the listener gets the headers, then the answer (null when
     * the request could not be built).
     */
    public static void asyncRequest(final MtopRequestWrapper wrapper, final MtopRequestListener listener) {
        AsyncThreadExecutor.getInstance().execute(() -> {
            MtopResponseWrapper responseWrapper = null;
            try {
                responseWrapper = send(wrapper);
            } catch (MtopException e) {
                LogUtil.e(TAG, "asyncRequest " + e.getMessage());
            }
            // With no listener the call is still sent and its answer dropped.
            if (listener != null) {
                if (responseWrapper != null) {
                    listener.onHeader(responseWrapper.getResponseCode(), responseWrapper.getResponseHeaders());
                }
                listener.onFinished(responseWrapper);
            }
        });
    }

    /**
     * Stream call: the answer arrives on the wrapper's stream listener as one data part followed
     * by the finish event, or as an error event when the call failed.
     */
    public static void startRequest(final MtopRequestWrapper wrapper) {
        IMtopStreamListener original = wrapper.getStreamListener();
        final StatisticMtopStreamListener statistic = wrapper.isEnableStreamModeStatistic()
                ? StatisticMtopStreamListener.obtain(original) : null;
        final IMtopStreamListener listener = statistic != null ? statistic : original;
        final int requestId = sStreamRequestIds.incrementAndGet();
        // Start is marked on the caller's thread before the task is queued, while the build-finish
        // mark comes later from the worker thread.
        if (statistic != null) {
            statistic.onStreamRequestStart(wrapper);
        }
        AsyncThreadExecutor.getInstance().execute(() -> {
            MtopResponse response;
            try {
                MtopBuilder builder = buildMtopBuilder(wrapper);
                if (statistic != null) {
                    statistic.onStreamRequestBuildFinish(wrapper);
                }
                response = builder.syncRequest();
            } catch (MtopException e) {
                // A build failure becomes a failed MtopResponse carrying the exception's code and
                // message, so it reaches onError like a gateway failure; the build-finish mark is
                // then skipped.
                response = new MtopResponse(wrapper.getApiName(), wrapper.getApiVersion(), e.getErrorCode(), e.getErrorMsg());
            }
            // Without a listener the call is still sent and its answer discarded.
            if (listener == null) {
                return;
            }
            MtopStreamEvent event;
            if (response.isApiSuccess()) {
                // On success the whole body is delivered as one part; httpStatus and code both
                // take the HTTP response code.
                MtopStreamResponse part = new MtopStreamResponse();
                part.apiName = response.getApi();
                part.apiVersion = response.getV();
                part.httpStatus = response.getResponseCode();
                part.code = response.getResponseCode();
                part.retCode = response.getRetCode();
                part.retMsg = response.getRetMsg();
                part.headers = response.getHeaderFields();
                part.body = response.getBytedata();
                part.statistics = response.getMtopStat();
                listener.onReceiveData(part, null, requestId, null);
                event = new MtopStreamFinish();
                // One, matching the single onReceiveData call above.
                event.receivedDataCount = 1;
            } else {
                event = new MtopStreamError();
            }
            // These fields are filled the same way on either event type before it is dispatched.
            event.code = response.getResponseCode();
            event.retCode = response.getRetCode();
            event.retMsg = response.getRetMsg();
            event.headers = response.getHeaderFields();
            event.statistics = response.getMtopStat();
            if (event instanceof MtopStreamFinish) {
                listener.onFinish((MtopStreamFinish) event, requestId, null);
            } else {
                listener.onError((MtopStreamError) event, requestId, null);
            }
        });
    }

    private static MtopResponseWrapper send(MtopRequestWrapper wrapper) throws MtopException {
        MtopBuilder builder = buildMtopBuilder(wrapper);
        // The flag is read twice, so toggling it mid-call can log a request without its response
        // or the reverse.
        if (sNetworkPacketEnabled) {
            LogUtil.d(TAG, "request " + wrapper + " to " + builder.getRequestDomain());
        }
        MtopResponse response = builder.syncRequest();
        MtopResponseWrapper responseWrapper = new MtopResponseWrapper(response, builder);
        if (sNetworkPacketEnabled) {
            LogUtil.d(TAG, "response " + response.getApi() + " " + response.getResponseCode() + " "
                    + response.getRetCode() + " " + responseWrapper.getDataAsJsonString());
        }
        MtopStatisticData statisticData = new MtopStatisticData(wrapper.getApiName(), wrapper.getApiVersion());
        statisticData.domain = responseWrapper.getDomain();
        // Every answer is reported, failures included, since nothing is checked before this call.
        MtopRequestMonitor.onMtopResponse(statisticData, response);
        return responseWrapper;
    }

    /**
     * Parameters: the default ones when asked for, then the request's own (which win). Domains: the
     * request's custom ones, else those of DomainStrategyCenter's rule, else the environment's.
     */
    private static MtopBuilder buildMtopBuilder(MtopRequestWrapper wrapper) throws MtopException {
        // A null wrapper is caught here too; the message then ends in "null".
        if (wrapper == null || TextUtils.isEmpty(wrapper.getApiName()) || TextUtils.isEmpty(wrapper.getApiVersion())) {
            throw new MtopException("mtop request needs an api name and version: " + wrapper);
        }
        Map<String, String> params = new HashMap<>();
        if (wrapper.appendDefaultParams) {
            params.putAll(DefaultParamsUtil.getAppParams(wrapper.withSimplifyDefaultParams));
        }
        // Request parameters are put after the defaults, so they overwrite equal keys: defaults
        // {a:1, b:2} with request {b:3} give data {"a":"1","b":"3"}.
        if (wrapper.getRequestParametersAsStringMap() != null) {
            params.putAll(wrapper.getRequestParametersAsStringMap());
        }
        MtopRequest request = new MtopRequest();
        request.setApiName(wrapper.getApiName());
        request.setVersion(wrapper.getApiVersion());
        // The merged map is sent as one JSON object whose values are all strings.
        request.setData(new JSONObject(params).toString());

        MtopRuntime runtime = sMtopRuntime;
        MtopBuilder builder = mtop().build(request, runtime != null ? runtime.ttid : null);
        // Any method other than GET, null included, is sent as POST.
        builder.reqMethod("GET".equalsIgnoreCase(wrapper.getMethod()) ? MethodEnum.GET : MethodEnum.POST);
        builder.headers(SourcingInterceptor.getMtopRequestHeaders());
        // The request's own headers are added after the common headers from SourcingInterceptor.
        builder.headers(wrapper.getRequestHeaders());
        // One non-empty custom domain is enough to take all three from the request, empty ones
        // included.
        if (!TextUtils.isEmpty(wrapper.onlineDomain) || !TextUtils.isEmpty(wrapper.preDomain) || !TextUtils.isEmpty(wrapper.dailyDomain)) {
            builder.setCustomDomain(wrapper.onlineDomain, wrapper.preDomain, wrapper.dailyDomain);
        } else {
            // The rule is consulted only when the request sets no domain; with no matching rule
            // the environment domains set in init apply.
            RequestDomain requestDomain = DomainStrategyCenter.getRequestDomainByRule(wrapper);
            if (requestDomain != null) {
                builder.setCustomDomain(requestDomain.onlineDomain, requestDomain.preDomain, requestDomain.dailyDomain);
            }
        }
        builder.setUserInfo(wrapper.userInfo);
        // Zero or negative timeouts leave the SDK's own timeout in place.
        if (wrapper.getConnectionTimeoutMilliSecond() > 0) {
            builder.setConnectionTimeoutMilliSecond(wrapper.getConnectionTimeoutMilliSecond());
        }
        if (wrapper.getSocketTimeoutMilliSecond() > 0) {
            builder.setSocketTimeoutMilliSecond(wrapper.getSocketTimeoutMilliSecond());
        }
        // Retries are always set from the request, whatever their value.
        builder.retryTime(wrapper.getRetryTimes());
        return builder;
    }

    private static Mtop mtop() {
        // All arguments are null, so this fetches the instance by default rather than configuring
        // one; init is where it is created with a context and ttid.
        return Mtop.instance(null, null, null);
    }
}
