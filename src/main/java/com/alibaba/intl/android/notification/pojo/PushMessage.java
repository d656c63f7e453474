package com.alibaba.intl.android.notification.pojo;

import java.util.HashMap;

/**
 * A push shown as a system notification. Besides the body it keeps extras added on the device
 * (agoo message id, IM message id, sender, ...), used when the notification is tapped.
 */
public class PushMessage extends PushObject {

    private HashMap<String, String> imPushExtraMap;

    public void addImPushExtra(String key, String value) {
        if (imPushExtraMap == null) {
            imPushExtraMap = new HashMap<>();
        }
        imPushExtraMap.put(key, value);
    }

    public HashMap<String, String> getImPushExtraMap() {
        return imPushExtraMap;
    }

    /**
     * @return the tracking tag of the push, null when it has none
     */
    public String getMsgTag() {
        return exts != null ? exts.tag : null;
    }
}
