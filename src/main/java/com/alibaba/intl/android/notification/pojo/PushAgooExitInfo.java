package com.alibaba.intl.android.notification.pojo;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Extra info the push channel attaches to an IM push: {@link #tag} is a JSON object text holding
 * the message id ("msgId"), sender ("from"), receiver ("to") and send time ("ts").
 */
public class PushAgooExitInfo implements Serializable {

    public String tag;

    /**
     * @return the value stored under key in the tag, or null when the tag is empty, is not a JSON
     * object or has no such key
     */
    public String getValue(String key) {
        if (TextUtils.isEmpty(tag) || key == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(tag);
            if (!jsonObject.has(key) || jsonObject.isNull(key)) {
                return null;
            }
            return jsonObject.getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
