package com.alibaba.openatm.openim.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the input box holds: type 0 plain text, type 1 structured content (JSON of the message
 * elements). A draft keeps plain text as it is; structured content is kept wrapped with its type,
 * so a draft read back tells which one it was.
 */
public class InputContent {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_STRUCT = 1;

    private static final String KEY_TYPE = "inputContentType";
    private static final String KEY_CONTENT = "inputContent";

    private final int type;
    private final String content;
    private boolean sendTranslateUseSourceContent;

    public InputContent(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public boolean isStruct() {
        return getType() == TYPE_STRUCT;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public boolean isSendTranslateUseSourceContent() {
        return sendTranslateUseSourceContent;
    }

    public void setSendTranslateUseSourceContent(boolean sendTranslateUseSourceContent) {
        this.sendTranslateUseSourceContent = sendTranslateUseSourceContent;
    }

    /** The draft text kept for this content. */
    public String toDraft() {
        return type == TYPE_STRUCT ? buildContentCompat(content) : content;
    }

    /** The draft form of structured content. */
    public static String buildContentCompat(String structContent) {
        try {
            return new JSONObject().put(KEY_TYPE, TYPE_STRUCT).put(KEY_CONTENT, structContent).toString();
        } catch (JSONException e) {
            return structContent;
        }
    }

    /** The structured content a draft holds, null when the draft is plain text. */
    public static String resolveStructContent(String draft) {
        if (TextUtils.isEmpty(draft) || draft.charAt(0) != '{') {
            return null;
        }
        try {
            JSONObject object = new JSONObject(draft);
            if (object.optInt(KEY_TYPE, TYPE_TEXT) != TYPE_STRUCT) {
                return null;
            }
            return object.optString(KEY_CONTENT, null);
        } catch (JSONException e) {
            return null;
        }
    }
}
