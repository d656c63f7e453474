/*
 * Holds everything needed to issue one mtop call: API name, version and method, string parameters,
 * headers, login, cache, stream and security flags, timeouts, custom domains and page or business
 * tags. An instance is created with build, which sets only the three identity fields, and is then
 * filled in through setters before other code reads it back through the getters. Parameter and
 * header maps are created lazily, so their getters return null until something has been added.
 * Setters do no validation, apart from the two page setters, which turn blank text into null.
 */
package com.alibaba.intl.android.mtop;

import com.alibaba.intl.android.mtop.statistic.StatisticMtopStreamListener;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.taobao.tao.stream.IMtopStreamListener;

import java.util.HashMap;
import java.util.Map;

public class MtopRequestWrapper {
    String apiName;
    String apiVersion;

    private boolean needLogin = false;
    private boolean streamMode;
    private boolean useThreadSwitchOpt = false;
    private IMtopStreamListener streamListener;
    StatisticMtopStreamListener statisticStreamListener;
    String method;

    /**
     * Public and also settable through setAppendDefaultParams, so it can change through either
     * route.
     */
    public boolean appendDefaultParams = false;

    /**
     * 使用精简的defaultParams
     */
    public boolean withSimplifyDefaultParams = true;

    /**
     * Stays null until the first addRequestParameters call, including the calls made by
     * enableDisplayRequestParameters.
     */
    private Map<String, String> requestParametersStringMap;
    /**
     * Stays null until addRequestHeaders is called, or is replaced outright by the caller's own
     * map in setRequestHeaders.
     */
    private Map<String, String> requestHeaders;

    private boolean useWua = false;
    public boolean sidIgnore = false;

    private String pageName;
    private String pageUrl;
    private String utPageName;

    String onlineDomain;
    String preDomain;
    String dailyDomain;
    private boolean isUseCache = false;

    String userId;
    String userInfo;

    /**
     * Both timeouts stay 0 unless set; no range check is applied here.
     */
    int socketTimeoutMilliSecond;
    int connectionTimeoutMilliSecond;

    private int subsequentTimeout;

    private int retryTimes = 0;

    private String bizId;
    private String bizTopic;

    /**
     * Defaults to true but only counts while streamMode is also true; see
     * isEnableStreamModeStatistic.
     */
    private boolean enableStreamModeStatistic = true;

    private String curRouteSchema;

    /**
     * Every field other than these three keeps its declared default; null arguments are stored as
     * given.
     */
    public static MtopRequestWrapper build(String apiName, String version, String method) {
        MtopRequestWrapper wrapper = new MtopRequestWrapper();
        wrapper.apiName = apiName;
        wrapper.apiVersion = version;
        wrapper.method = method;

        return wrapper;
    }

    @Deprecated
    public void addRequestParameters(String name, Object value, String format) {
        addRequestParameters(name, value);
    }

    /**
     * Values are stored as text: addRequestParameters("page", 2) stores "2", and a null value
     * stores "". A repeated name overwrites the earlier value.
     */
    public void addRequestParameters(String name, Object value) {
        if (requestParametersStringMap == null) {
            requestParametersStringMap = new HashMap<String, String>();
        }
        requestParametersStringMap.put(name, value == null ? "" : value.toString());
    }

    /**
     * The last value for a repeated key wins; keys and values are stored unchanged.
     */
    public void addRequestHeaders(String key, String value) {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<String, String>();
        }
        requestHeaders.put(key, value);
    }

    /**
     * Each flag is handled independently, and values go through addRequestParameters, so they end
     * up as strings.
     */
    public void enableDisplayRequestParameters(boolean needWidth, boolean needHeight) {
        if (needWidth) {
            addRequestParameters("displayWidth", DefaultParamsUtil.getDisplayWidth());
        }
        if (needHeight) {
            addRequestParameters("displayHeight", DefaultParamsUtil.getDisplayHeight());
        }
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getBizId() {
        return bizId;
    }

    public String getBizTopic() {
        return bizTopic;
    }

    public int getConnectionTimeoutMilliSecond() {
        return connectionTimeoutMilliSecond;
    }

    public String getCurRouteSchema() {
        return curRouteSchema;
    }

    public String getMethod() {
        return method;
    }

    public String getPageName() {
        return pageName;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public Map<String, String> getRequestParametersAsStringMap() {
        return requestParametersStringMap;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public int getSocketTimeoutMilliSecond() {
        return socketTimeoutMilliSecond;
    }

    public IMtopStreamListener getStreamListener() {
        return streamListener;
    }

    public int getSubsequentTimeout() {
        return subsequentTimeout;
    }

    public String getUserId() {
        return userId;
    }

    public String getUtPageName() {
        return utPageName;
    }

    /**
     * True only when stream mode is on and statistics have not been switched off, so a non-stream
     * request always reports false.
     */
    public boolean isEnableStreamModeStatistic() {
        return streamMode && enableStreamModeStatistic;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    public boolean isStreamMode() {
        return streamMode;
    }

    public boolean isUseCache() {
        return isUseCache;
    }

    public boolean isUseWua() {
        return useWua;
    }

    public void setAppendDefaultParams(boolean appendDefaultParams) {
        this.appendDefaultParams = appendDefaultParams;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setBizTopic(String bizTopic) {
        this.bizTopic = bizTopic;
    }

    public void setConnectionTimeoutMilliSecond(int connectionTimeoutMilliSecond) {
        this.connectionTimeoutMilliSecond = connectionTimeoutMilliSecond;
    }

    public void setCurRouteSchema(String curRouteSchema) {
        this.curRouteSchema = curRouteSchema;
    }

    public void setCustomDomain(String onlineDomain, String preDomain, String dailyDomain){
        this.onlineDomain = onlineDomain;
        this.preDomain = preDomain;
        this.dailyDomain = dailyDomain;
    }

    public void setEnableStreamModeStatistic(boolean enableStreamModeStatistic) {
        this.enableStreamModeStatistic = enableStreamModeStatistic;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    /**
     * Blank or whitespace-only names become null, so "  " is treated like no name; null stays
     * null. Returns this so calls can be chained.
     */
    public MtopRequestWrapper setPageName(String pageName) {
        if (pageName != null && pageName.trim().length() == 0) {
            this.pageName = null;
        } else {
            this.pageName = pageName;
        }

        return this;
    }

    /**
     * Same rule as setPageName: "  " is stored as null and this is returned for chaining.
     */
    public MtopRequestWrapper setPageUrl(String pageUrl) {
        if (pageUrl != null && pageUrl.trim().length() == 0) {
            this.pageUrl = null;
        } else {
            this.pageUrl = pageUrl;
        }

        return this;
    }

    /**
     * A null map is ignored. If no headers exist yet, or the current map is empty, the caller's
     * map object itself is adopted, so later addRequestHeaders calls write into it. Otherwise its
     * entries are merged in and override existing keys of the same name.
     */
    public void setRequestHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }

        if (this.requestHeaders == null || this.requestHeaders.isEmpty()) {
            this.requestHeaders = headers;
        } else {
            this.requestHeaders.putAll(headers);
        }
    }

    public void setRetryTimes(int times) {
        this.retryTimes = times;
    }

    public void setSocketTimeoutMilliSecond(int socketTimeoutMilliSecond) {
        this.socketTimeoutMilliSecond = socketTimeoutMilliSecond;
    }

    public void setStreamListener(IMtopStreamListener listener) {
        this.streamListener = listener;
    }

    public void setStreamMode(boolean streamMode) {
        this.streamMode = streamMode;
    }

    public void setSubsequentTimeout(int subsequentTimeout) {
        this.subsequentTimeout = subsequentTimeout;
    }

    public void setUseCache(boolean useCache) {
        this.isUseCache = useCache;
    }

    public void setUseThreadSwitchOpt(boolean useThreadSwitchOpt) {
        this.useThreadSwitchOpt = useThreadSwitchOpt;
    }

    public void setUseWua(boolean useWua) {
        this.useWua = useWua;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public void setUtPageName(String utPageName) {
        this.utPageName = utPageName;
    }

    public void setWithSimplifyDefaultParams(boolean withSimplifyDefaultParams) {
        this.withSimplifyDefaultParams = withSimplifyDefaultParams;
    }

    /**
     * Omits the stream, page, business, cache, user id and thread-switch fields, but prints the
     * full contents of the parameter and header maps.
     */
    @Override
    public String toString() {
        return "MtopRequestWrapper{" +
                "apiName='" + apiName + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", needLogin=" + needLogin +
                ", method='" + method + '\'' +
                ", appendDefaultParams=" + appendDefaultParams +
                ", requestParametersStringMap=" + requestParametersStringMap +
                ", requestHeaders=" + requestHeaders +
                ", useWua=" + useWua +
                ", onlineDomain='" + onlineDomain + '\'' +
                ", preDomain='" + preDomain + '\'' +
                ", dailyDomain='" + dailyDomain + '\'' +
                ", userInfo='" + userInfo + '\'' +
                ", socketTimeoutMilliSecond=" + socketTimeoutMilliSecond +
                ", connectionTimeoutMilliSecond=" + connectionTimeoutMilliSecond +
                ", retryTimes=" + retryTimes +
                '}';
    }

    /**
     * Getter for the thread-switch flag, named without an is or get prefix.
     */
    public boolean useThreadSwitchOpt() {
        return useThreadSwitchOpt;
    }
}
