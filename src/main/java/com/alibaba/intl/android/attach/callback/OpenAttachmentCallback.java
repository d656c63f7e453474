package com.alibaba.intl.android.attach.callback;

import java.util.Map;

/**
 * Whether an attachment could be opened, with what the opener reports.
 */
public interface OpenAttachmentCallback {
    void onResult(boolean success, Map<String, Object> data);
}
