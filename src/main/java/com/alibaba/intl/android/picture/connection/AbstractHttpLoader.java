package com.alibaba.intl.android.picture.connection;

import com.taobao.phenix.loader.network.HttpLoader;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Base of the image library's Phenix network loaders: a load is handed to the subclass's executeLoad.
 */
public abstract class AbstractHttpLoader implements HttpLoader {

    @Override
    public Future<?> load(String path, Map<String, String> params, FinishCallback callback) {
        return executeLoad(path, params, callback);
    }

    public abstract Future<?> executeLoad(String path, Map<String, String> params, FinishCallback callback);
}
