/*
 * Wraps a network interceptor chain's callback. Every event is forwarded unchanged to
 * chain.callback(). The headers and body chunks of a 200 response are recorded and, when onFinish
 * reports code 200, passed to SnapshotSaver to refresh the snapshot for url. The expected order is
 * onResponseCode, then onDataReceiveSize per chunk, then onFinish. The chunk list is dropped in
 * onFinish, so one instance serves one response.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.interceptor.Callback;
import anetwork.channel.interceptor.Interceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 快照的自动更新
 */
public class SnapshotUpdateCallback implements Callback {
    public static final String LOG_TAG = "AutoUpdateSnapshotCallback";
    public List<BodyChunk> bodyChunks = new ArrayList<>(); //TODO 如何更高效

    public Interceptor.Chain chain;
    public Map<String, List<String>> responseHeaders;
    public String url;
    public SSRPageIndex pageIndex;
    /**
     * Once set, chunks are no longer collected and no snapshot is saved, though events are still
     * forwarded.
     */
    public boolean recordFailed = false; //记录body中断或者出错，暂不更新

    public SnapshotUpdateCallback(Interceptor.Chain chain, String url, SSRPageIndex pageIndex) {
        this.chain = chain;
        this.url = url;
        this.pageIndex = pageIndex;
    }

    @Override
    public void onDataReceiveSize(int totalSize, int packSize, BodyChunk body) {
        if (!recordFailed) { //已经失败不做save逻辑
            try {
                // When totalSize is 0, chunks kept from earlier calls are cleared before this one
                // is added.
                if (totalSize == 0) {
                    bodyChunks.clear();
                }
                bodyChunks.add(body);
            } catch (Exception e) {
                SSRPageLogUtil.d(LOG_TAG, "auto record body data failed");
                recordFailed = true;
            }
        }
        // Forwarding sits outside the recording check, so downstream receives every chunk even
        // after recording failed.
        chain.callback().onDataReceiveSize(totalSize, packSize, body);
    }

    @Override
    public void onFinish(DefaultFinishEvent event) {
        try {
            if (event.getHttpCode() == 200) {
                if (!recordFailed) {
                    SSRPageLogUtil.d(LOG_TAG, url + " onFinish and start to auto update");
                    SnapshotSaver.saveSnapshotFromChunks(url, pageIndex, responseHeaders, bodyChunks);
                }
            }
            // The buffered body is released for every finish code, not only 200.
            bodyChunks = null;
        } catch (Exception e) {
        }
        chain.callback().onFinish(event);
    }

    @Override
    public void onResponseCode(int httpCode, Map<String, List<String>> headers) {
        if (httpCode == 200) {
            try {
                // Headers are kept only for a 200 code, so responseHeaders stays null if no 200
                // code was reported.
                this.responseHeaders = headers;
                SSRPageLogUtil.d(LOG_TAG, "auto record headers");
            } catch (Throwable e) {
            }
        }
        chain.callback().onResponseCode(httpCode, headers);
    }
}
