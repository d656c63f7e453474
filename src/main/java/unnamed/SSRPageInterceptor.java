/*
 * Network interceptor that can answer page requests from a cached server-rendered snapshot. A
 * request passes through unchanged when snapshots are disabled globally, when it lacks the
 * intercept header, or when its host is not on the whitelist. For a whitelisted host, a prefetch
 * request gets an EarlyNetworkCallback that is stored in SSRPageEarlyManager. Any other request is
 * answered from SSRPageSnapshotCache when its page index allows snapshots, the request accepts
 * them and the snapshot is valid. Otherwise its callback may be wrapped in SnapshotUpdateCallback
 * and offered to SSRPageEarlyManager, which can take over the request.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshot;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshotStatus;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;
import android.text.TextUtils;

import anet.channel.request.Request;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.interceptor.Callback;
import anetwork.channel.interceptor.Interceptor;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class SSRPageInterceptor implements Interceptor {

    public static final String LOG_TAG = "SSRPageInterceptor";

    @Override
    public Future intercept(Chain chain) {
        Request request = chain.request();
        String urlString = request.getUrlString();

        Callback finalRealCallback = chain.callback();

        // This global switch is checked before any header, so with snapshots disabled every
        // request goes straight to the network.
        if (UcWebViewConfig.getInstance().isDisableSsrPageSnapshot()) {
            SSRPageLogUtil.d(LOG_TAG,"SSRPage Snapshot is disabled");
            return chain.proceed(request,finalRealCallback);
        }

        // Only the presence of this header counts; an empty value is treated as absent.
        String REQUEST_FLAG_ENABLE_INTERCEPT = SSRPageUtil.getRequestHeaderFromKey(request.getHeaders(),"REQUEST_FLAG_ENABLE_INTERCEPT");
        if (TextUtils.isEmpty(REQUEST_FLAG_ENABLE_INTERCEPT)) {
            return chain.proceed(request, finalRealCallback);
        }

        String host = request.getHost();
        if (!TextUtils.isEmpty(host) && UcWebViewConfig.getInstance().isInSsrWhiteList(host)) {
            SSRPageLogUtil.d(LOG_TAG,"current host in ssrpage white list");
            try {
                //early request
                if(!TextUtils.isEmpty(SSRPageUtil.getRequestHeaderFromKey(request.getHeaders(),"REQUEST_FLAG_SSR_PAGE_PREFETCH"))){
                    // The prefetch callback is registered under the URL, and the request still
                    // reaches the network at the end with that callback.
                    finalRealCallback = new EarlyNetworkCallback(chain, urlString);
                    SSRPageEarlyManager.getInstance().saveRealRequestCallback(urlString,finalRealCallback);
                    SSRPageLogUtil.d(LOG_TAG,"early request call intercepted:" + urlString);
                }
                // real request
                else {
                    SSRPageLogUtil.d(LOG_TAG,"real request call intercepted:" + urlString);
                    SSRPageIndex pageIndex = PageIndexManager.getInstance().getPageIndex(urlString);
                    if (pageIndex != null) {
                        SSRPageLogUtil.d(LOG_TAG,"have SSRPageIndex");
                        boolean disableSnapshot = pageIndex.getBaseSSRPageConfig().disableSnapshot;
                        String REQUEST_FLAG_ACCEPT_SSR_SNAPSHOT = SSRPageUtil.getRequestHeaderFromKey(request.getHeaders(),"REQUEST_FLAG_ACCEPT_SSR_SNAPSHOT");
                        boolean isHaveFlagAcceptSSRSnapshot = !TextUtils.isEmpty(REQUEST_FLAG_ACCEPT_SSR_SNAPSHOT);
                        SSRPageLogUtil.d(LOG_TAG,"disableSnapshot:" + disableSnapshot + ", isHaveFlagAcceptSSRSnapshot:" + isHaveFlagAcceptSSRSnapshot);
                        // accept SSRSnapshot
                        if (!disableSnapshot && isHaveFlagAcceptSSRSnapshot) {
                            // The record carries the snapshot status to the monitor report,
                            // whether the status is valid or not.
                            SSRPageSnapshotRecord snapshotRecord = SSRPageSnapshotRecord.createFromUrl(urlString);
                            SSRPageLogUtil.d(LOG_TAG,"accept SSRSnapshot");
                            SSRPageSnapshotStatus snapshotStatus = SSRPageUtil.getSnapshotStatus(pageIndex);
                            snapshotRecord.status = snapshotStatus;
                            // valid SSRPageSnapshot
                            if(snapshotStatus.equals(SSRPageSnapshotStatus.VALID)){
                                SSRPageSnapshot snapshot = SSRPageSnapshotCache.getInstance().getSnapshot(pageIndex);
                                // A VALID status with no cached snapshot skips the report and
                                // continues like a request without a snapshot.
                                if (snapshot != null) {
                                    SSRPageLogUtil.d(LOG_TAG,"have valid SSRSnapshot");
                                    // The body is encoded as UTF-8 and delivered in one chunk with
                                    // 0 and its byte length, after a 200 code with the marker
                                    // header added. Returning null means no network call is made.
                                    byte[] bytes = snapshot.getResponseBody().getBytes(Charset.forName("utf-8"));
                                    finalRealCallback.onResponseCode(200, addInterceptHeader(snapshot.getResponseHeaders()));
                                    finalRealCallback.onDataReceiveSize(0,bytes.length,BodyChunk.fromBytes(bytes));
                                    finalRealCallback.onFinish(new DefaultFinishEvent(200));
                                    SSRPageMonitorReporter.reportSnapshot(snapshotRecord);
                                    return null;
                                }
                            }else{
                                if(snapshotStatus.equals(SSRPageSnapshotStatus.EXISTING_BUT_EXPIRED)){
                                    SSRPageLogUtil.d(LOG_TAG,"have invalid SSRSnapshot");
                                } else if(snapshotStatus.equals(SSRPageSnapshotStatus.HAVE_SSR_PAGE_INDEX)){
                                    SSRPageLogUtil.d(LOG_TAG,"have no SSRSnapshot");
                                }
                                SSRPageMonitorReporter.reportSnapshot(snapshotRecord);
                            }
                        }
                        // Whenever the page allows snapshots, the callback is wrapped so that a
                        // network response can refresh the snapshot, even if the request did not
                        // accept one.
                        if(!disableSnapshot){
                            SSRPageLogUtil.d(LOG_TAG,"AutoUpdateSnapshotCallback");
                            finalRealCallback = new SnapshotUpdateCallback(chain, urlString, pageIndex);
                        }
                    }
                    // This runs even when there is no page index. If the manager reports done, the
                    // request ends here; otherwise it proceeds with the callback set so far.
                    boolean done = SSRPageEarlyManager.getInstance().updateRealRequestCallback(urlString,finalRealCallback);
                    if (done) {
                        SSRPageLogUtil.d(LOG_TAG,"updateRealRequestCall success");
                        return null;
                    }
                }
            } catch (Throwable t) {
                // Any failure during interception is only logged, and the request then proceeds
                // with whichever callback had been set.
                SSRPageLogUtil.e(LOG_TAG,t.toString());
            }
        }
        return chain.proceed(request, finalRealCallback);
    }

    /**
     * Marks the response with the header SSRPageInterceptor: 1. A null map is replaced by a new
     * HashMap, and a non-null map is changed in place.
     */
    public final Map<String, List<String>> addInterceptHeader(Map<String, List<String>> responseHeaders) {
        if (responseHeaders == null) {
            responseHeaders = new HashMap<>();
        }
        responseHeaders.put("SSRPageInterceptor", Collections.singletonList("1"));
        return responseHeaders;
    }

}
