package com.alibaba.intl.android.container.base;

import com.alibaba.fastjson.JSONObject;

/**
 * Navigation a container page offers its web content ("navigation" module): open a page, go back,
 * close, reload and set the title. Each call answers through its callback.
 */
public interface IContainerNavigator {

    void push(JSONObject params, ResultCallback callback);

    void pushNative(JSONObject params, ResultCallback callback);

    void pop(JSONObject params, ResultCallback callback);

    void close(JSONObject params, ResultCallback callback);

    void reload(JSONObject params, ResultCallback callback);

    void setTitle(JSONObject params, ResultCallback callback);
}
