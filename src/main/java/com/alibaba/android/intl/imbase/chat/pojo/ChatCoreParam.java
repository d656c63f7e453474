/*
 * Holds the values that open or create a chat, and they are written only through the nested
 * Builder. Each builder method writes into one instance that is created with the builder, and
 * build() returns that same instance. After building, the only field that can change is the target
 * ali id.
 */
package com.alibaba.android.intl.imbase.chat.pojo;

/** What opens or creates a chat: the two sides, the conversation if known, and where it came from. */
public class ChatCoreParam extends BaseChatParam {
    private String targetLoginId;
    private String conversationId;
    private String chatToken;
    private String fromPage;
    private String fromBizType;
    private String productId;
    private String companyId;
    private android.net.Uri schema;

    public String getTargetLoginId() {
        return targetLoginId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getChatToken() {
        return chatToken;
    }

    public String getFromPage() {
        return fromPage;
    }

    public String getFromBizType() {
        return fromBizType;
    }

    public String getProductId() {
        return productId;
    }

    public String getCompanyId() {
        return companyId;
    }

    /** The link the chat was opened with, if any. */
    public android.net.Uri getSchema() {
        return schema;
    }

    /**
     * The target ali id is the one field that can be set after build(). The builder hands out its
     * own instance, so a builder call made later also changes the built object.
     */
    public void setTargetAliId(String targetAliId) {
        this.targetAliId = targetAliId;
    }

    public static class Builder {
        /**
         * There is one object per builder, so calling build() twice returns the same instance, not
         * a copy.
         */
        private final ChatCoreParam param = new ChatCoreParam();

        /**
         * Each setter returns the builder so calls chain. A setter that is never called leaves its
         * field null.
         */
        public Builder selfAliId(String selfAliId) {
            param.selfAliId = selfAliId;
            return this;
        }

        public Builder targetAliId(String targetAliId) {
            param.targetAliId = targetAliId;
            return this;
        }

        public Builder targetLoginId(String targetLoginId) {
            param.targetLoginId = targetLoginId;
            return this;
        }

        public Builder conversationId(String conversationId) {
            param.conversationId = conversationId;
            return this;
        }

        public Builder chatToken(String chatToken) {
            param.chatToken = chatToken;
            return this;
        }

        public Builder fromPage(String fromPage) {
            param.fromPage = fromPage;
            return this;
        }

        public Builder fromBizType(String fromBizType) {
            param.fromBizType = fromBizType;
            return this;
        }

        public Builder schema(android.net.Uri schema) {
            param.schema = schema;
            return this;
        }

        public ChatCoreParam build() {
            return param;
        }
    }
}
