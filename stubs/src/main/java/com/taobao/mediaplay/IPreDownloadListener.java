// Stand-in for the Taobao media SDK's pre-download callbacks.
package com.taobao.mediaplay;

public interface IPreDownloadListener {
    void onStart(String cacheKey);

    void onProgress(int progress);

    /** Loading ended; length is the number of bytes cached. */
    void onFinish(int length);
}
