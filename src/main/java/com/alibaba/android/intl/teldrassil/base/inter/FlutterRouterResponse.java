package com.alibaba.android.intl.teldrassil.base.inter;

import java.util.Map;

/**
 * What a Flutter page handed back to the page that opened it: whether it succeeded and its result.
 */
public class FlutterRouterResponse {
    public boolean success;
    public Map<String, Object> result;
}
