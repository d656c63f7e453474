/*
 * Builds a conversation's user extension from a string map. The JSON under "conversationToBeReply"
 * is parsed with fastjson into a ConversationToBeReplyImp and exposed through
 * getUserConversationToBeReply. A null map is treated as empty, and a missing, empty or unparsable
 * value leaves the result null.
 */
package com.alibaba.im.common.model.im;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.openatm.model.ImConversationUserExtension;
import com.alibaba.openatm.util.ImLog;

import java.util.HashMap;

public class ImConversationUserExtensionImp implements ImConversationUserExtension {
    protected ConversationToBeReply userConversationToBeReply;

    /**
     * The fields are public so that fastjson can fill them by JSON key name. The timestamp is kept
     * as a string, exactly as it appears in the JSON.
     */
    public static class ConversationToBeReplyImp implements ConversationToBeReply {
        public String toReplyMessageId;
        public String toReplyMessageTimestamp;

        @Override
        public String getToReplyMessageId() {
            return toReplyMessageId;
        }

        @Override
        public String getToReplyMessageTimestamp() {
            return toReplyMessageTimestamp;
        }
    }

    public ImConversationUserExtensionImp(HashMap<String, String> userObject) {
        if (userObject == null) {
            userObject = new HashMap<>();
        }

        try {
            String convToBeReplyJsonStr = userObject.get("conversationToBeReply");
            // A missing or empty value skips parsing and leaves userConversationToBeReply null.
            if (!TextUtils.isEmpty(convToBeReplyJsonStr)) {
                userConversationToBeReply = JSON.parseObject(convToBeReplyJsonStr, ConversationToBeReplyImp.class);
            }
        } catch (Exception ex) {
            // When ImLog.debug() is true, a parse failure is rethrown with the raw JSON appended.
            // Otherwise the error is swallowed and the field stays null.
            if (ImLog.debug()) {
                throw new RuntimeException(ex.getMessage() + "\n,"
                        + "conversationToBeReply" + "=" + userObject.get("conversationToBeReply"));
            }
        }
    }

    @Override
    public ConversationToBeReply getUserConversationToBeReply() {
        // Returns null when no parseable reply target was present in the map.
        return userConversationToBeReply;
    }
}
