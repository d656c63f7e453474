// Stand-in for the Phenix image SDK's pluggable network loader and its completion callback.
package com.taobao.phenix.loader.network;

import com.taobao.phenix.entity.ResponseData;

import java.util.Map;
import java.util.concurrent.Future;

public interface HttpLoader {

    void connectTimeout(int timeout);

    void readTimeout(int timeout);

    Future<?> load(String path, Map<String, String> params, FinishCallback callback);

    interface FinishCallback {
        void onError(Exception e);

        void onFinished(ResponseData responseData);
    }
}
