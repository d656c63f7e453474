/*
 * Builds the record of one load as it runs. The stage methods stamp wall-clock times, and the two
 * outcome methods set the success flag, the error code and the finish time together. Callers fill
 * the public fields and the business tags directly, and trackers read them at the end.
 */
package com.alibaba.intl.android.picture.track;

/**
 * What one image load did: the engine and entry point, the model and final url, the CDN host and
 * its AVIF support, timings of the stages and the outcome.
 */
public class TrackInfo {

    public final String loaderName;
    public String fromApi;
    public Object targetObject;
    public String targetUrl;
    public String host;
    public boolean isCDNSupportAVIF;
    public Throwable throwable;

    private String pageName;
    private String bizModule;
    private String module;
    private String bizName;

    /**
     * All times are in milliseconds since the epoch and stay 0 until their method runs, so a
     * stage's duration means something only once both ends are set; for example, loadStartTime
     * 1000 and finishTime 1250 give 250 ms.
     */
    public long intoRequestTime;
    public long loadStartTime;
    public long decodeFinishTime;
    public long finishTime;
    private boolean success;
    private String errorCode;

    public TrackInfo(String loaderName) {
        this.loaderName = loaderName;
    }

    public void onIntoRequest() {
        intoRequestTime = System.currentTimeMillis();
    }

    public void onLoadStarted() {
        loadStartTime = System.currentTimeMillis();
    }

    public void onDecodeFinish() {
        decodeFinishTime = System.currentTimeMillis();
    }

    public void onLoadSuccess() {
        success = true;
        // Clearing the code means a record that succeeds after an earlier failure reports no stale
        // error.
        errorCode = null;
        finishTime = System.currentTimeMillis();
    }

    public void onLoadFailed(String errorCode) {
        success = false;
        this.errorCode = errorCode;
        finishTime = System.currentTimeMillis();
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }

    public void setBizModule(String bizModule) {
        this.bizModule = bizModule;
    }

    public String getBizModule() {
        return bizModule;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public String getBizName() {
        return bizName;
    }
}
