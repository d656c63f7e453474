/*
 * Holds a WebView loaded ahead of display and tracks whether that pre-render succeeded, how long
 * it may be kept, and when it first reaches a window. init stamps the creation time and subscribes
 * to the metadata LiveData with observeForever; destroy unsubscribes, so init belongs before use
 * and destroy at the end. The observer judges success from keys the page reports and commits the
 * verdict to PreRenderMonitor, while isExpired compares age against the clamped keep-alive. The
 * first attach fires an attach event carrying the real URL and switches the extension's pre-render
 * mode off.
 */
package android.alibaba.support.hybird.prerender;

import android.alibaba.support.hybird.prerender.appmonitor.PreRenderWebViewStatus;
import android.alibaba.support.hybird.view.HybridWebView;
import android.alibaba.support.hybird.view.WebViewType;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.lifecycle.Observer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.Logger5;
import unnamed.PreRenderMonitor;
import unnamed.PreRenderMonitorData;

/**
 * WebView for PreRender
 */
public class PreRenderWebView extends HybridWebView {

    private static final String TAG = "PreRenderWebView";

    /**
     * Set on the first attach and never cleared, so the attach event fires at most once per
     * instance.
     */
    private boolean mIsAttach = false;

    private PreRenderWebViewType mPreRenderWebViewType;

    /**
     * 标记当前 WebView 预渲染是否成功
     */
    private boolean mPreRenderSuccess = false;

    /**
     * 容器生命周期
     */
    private long mKeepAliveDurationNs = 0;

    /**
     * 创建时间
     */
    private long mCreateTimeNs = 0;

    /**
     * 真实 url
     */
    private String mRealUrl = null;

    /**
     * 预渲染业务场景标识
     */
    private String scene;

    /**
     * 是否触发过曝光
     */
    private boolean mHasTriggerExpose = false;

    /**
     * 检测预渲染成功的策略，true 表示严格模式，会检测内部 h5 的预渲染成功指标。false 表示宽松模式，不根据内部 h5 的预渲染成功指标来判断
     */
    private boolean mDetectPreRenderSuccessStrict = true;

    /**
     * Kept so that destroy, or a failure verdict, can unsubscribe an observer registered with
     * observeForever, which is not tied to any lifecycle.
     */
    private Observer mMetaDataObserver;

    public PreRenderWebView(Context context) {
        super(context);
    }

    public PreRenderWebView(Context context, WebViewType webViewType) {
        super(context, webViewType);
    }

    public PreRenderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreRenderWebView(Context context, WebViewType webViewType, String bizId) {
        super(context, webViewType, bizId);
    }

    public PreRenderWebView(Context context, WebViewType webViewType, String bizId, boolean isPrivateMode) {
        super(context, webViewType, bizId, isPrivateMode);
    }

    public PreRenderWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void destroy() {
        // Skipped when init never ran, since the observer is only created there.
        if(mMetaDataObserver != null){
            getMetaDataLiveData().removeObserver(mMetaDataObserver);
        }
        super.destroy();
    }

    public long getCreateTimeNs() {
        return mCreateTimeNs;
    }

    public long getKeepAliveDurationNs() {
        return mKeepAliveDurationNs;
    }

    public PreRenderWebViewType getPreRenderWebViewType() {
        return mPreRenderWebViewType;
    }

    public String getRealUrl() {
        return mRealUrl;
    }

    public String getScene() {
        return scene;
    }

    /**
     * Call once before loading; it also sets the creation time that isExpired measures from.
     */
    public void init() {
        mCreateTimeNs = System.nanoTime();
        mMetaDataObserver = new Observer<Map<String, String>>() {
            @Override
            public void onChanged(Map<String, String> kvMap) {
                if (kvMap != null) {
                    String expose = kvMap.get("exposed");
                    String isFinished = kvMap.get("isFinished");
                    String hasIllegalExecution = kvMap.get("has_illegal_execution");

                    // 如果非严格检测模式，hasIllegalExecution 认为等于 null
                    hasIllegalExecution = mDetectPreRenderSuccessStrict ? hasIllegalExecution : null;

                    // 根据是否已曝光、页面是否构建完毕(isFinished)，来判断预渲染是否成功
                    if (TextUtils.isEmpty(hasIllegalExecution)) {
                        // Success needs exposed to be "1" or "true" and isFinished to be exactly
                        // "1"; mHasTriggerExpose limits the success report to one even if later
                        // updates repeat these values.
                        boolean isPreRenderSuccess = ("1".equals(expose) || "true".equals(expose)) && ("1".equals(isFinished));
                        if (isPreRenderSuccess && !mHasTriggerExpose) {
                            mHasTriggerExpose = true;
                            mPreRenderSuccess = true;
                            PreRenderMonitor.commit(PreRenderMonitorData.create(PreRenderWebView.this, PreRenderWebViewStatus.prerender_success));

                            Logger5.debug(TAG, "key=[" + PreRenderWebView.this.getUrl() + "]");
                            Logger5.debug(TAG, "prerender success");
                        }
                    } else {
                        // In strict mode any non-empty has_illegal_execution is final: the view is
                        // marked failed, the failure is reported, and the observer stops
                        // listening, so no later metadata update can turn it into a success.
                        mPreRenderSuccess = false;
                        PreRenderMonitor.commit(PreRenderMonitorData.create(PreRenderWebView.this, PreRenderWebViewStatus.prerender_fail));
                        getMetaDataLiveData().removeObserver(mMetaDataObserver);
                        Logger5.debug(TAG, "key=[" + PreRenderWebView.this.getUrl() + "]" + " has hasIllegalExecution");
                    }
                }
            }
        };
        getMetaDataLiveData().observeForever(mMetaDataObserver);
    }

    public boolean isAttach() {
        return mIsAttach;
    }

    /**
     * 判断预渲染容器是否过期
     */
    public boolean isExpired() {
        // Compares nanoseconds elapsed since init with the keep-alive; with the default of 0, the
        // view counts as expired as soon as any time has passed, for example 1 ns after creation.
        return (System.nanoTime() - mCreateTimeNs > mKeepAliveDurationNs);
    }

    public boolean isPreRenderSuccess() {
        return mPreRenderSuccess;
    }

    @Override
    public boolean isPreRenderWebViewNoAttached() {
        return !mIsAttach;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mIsAttach) {
            mIsAttach = true;
            fireEvent("WV.Event.PreRender.Attach", TextUtils.isEmpty(mRealUrl) ? "{}" : "{ \"url\": \"" + mRealUrl + "\" }");
            if (getUCExtension() != null) {
                // Clearing the pre-render flag is posted to run after the current attach pass, and
                // the extension is checked for null again when the task runs.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (getUCExtension() != null) {
                            getUCExtension().setIsPreRender(false);
                        }
                    }
                });
            }
        }
    }

    public void setDetectPreRenderSuccessStrict(boolean strict) {
        mDetectPreRenderSuccessStrict = strict;
    }

    public void setKeepAliveDurationNs(long keepAliveDurationNs, TimeUnit unit) {
        // Converts any unit to nanoseconds and clamps to five minutes: 10 minutes becomes
        // 300,000,000,000 ns, while 30 seconds stays 30,000,000,000 ns.
        long fiveMinutesToNsDuration = TimeUnit.MINUTES.toNanos(5);
        mKeepAliveDurationNs = unit.toNanos(keepAliveDurationNs);
        // 容器生命周期最大值为 5 分钟
        if (mKeepAliveDurationNs > fiveMinutesToNsDuration) {
            mKeepAliveDurationNs = fiveMinutesToNsDuration;
        }
    }

    public void setPreRenderSuccess(boolean preRenderSuccess) {
        mPreRenderSuccess = preRenderSuccess;
    }

    public void setPreRenderWebViewType(PreRenderWebViewType preRenderWebViewType) {
        mPreRenderWebViewType = preRenderWebViewType;
    }

    public void setRealUrl(String realUrl) {
        this.mRealUrl = realUrl;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

}
