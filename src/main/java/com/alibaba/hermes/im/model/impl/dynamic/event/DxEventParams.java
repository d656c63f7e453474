/*
 * Shared helpers that pull a card button's action parameters out of its event data.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.freeblock.event.FbEventData;

/**
 * Reads a card button's "actionParams" from its event (the first event argument, a JSON object).
 */
final class DxEventParams {

    private DxEventParams() {
    }

    @Nullable
    static JSONObject of(FbEventData eventData) {
        // Any missing piece yields null instead of throwing: null data, an empty argument array,
        // or a first argument that is not a JSON object.
        if (eventData == null || eventData.data == null || eventData.data.length == 0
                || !(eventData.data[0] instanceof JSONObject)) {
            return null;
        }
        return ((JSONObject) eventData.data[0]).getJSONObject("actionParams");
    }

    @Nullable
    static String string(FbEventData eventData, String key) {
        JSONObject params = of(eventData);
        return params != null ? params.getString(key) : null;
    }
}
