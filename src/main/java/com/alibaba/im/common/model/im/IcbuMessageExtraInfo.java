/*
 * Turns the JSON sections of a message's extension map into three section objects and back. Each
 * section is parsed on its own, so a missing or broken section becomes null without affecting the
 * others. The getters then create an empty section on first use, and every editor writes straight
 * into the section object it came from. toMap() serializes whatever sections exist at call time,
 * so reading a getter can make the basic or display section appear in the output.
 * ExtraInfoSerializer lets fastjson write an instance, or its wrapper, as that same map.
 */
package com.alibaba.im.common.model.im;

import android.text.TextUtils;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.intl.android.network.util.JsonMapper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The business data a chat message carries in its extension map: one JSON string per section
 * ("basicMessageInfo", "messageDisplayInfo", "quoteMessage"). Read through the getters, changed
 * through each section's editor(), written back with {@link #toMap()}.
 */
public class IcbuMessageExtraInfo {

    /**
     * These keys are used both to read the extension and to write toMap, so renaming one stops
     * messages stored under the old key from being read.
     */
    private static final String KEY_BASIC = "basicMessageInfo";
    private static final String KEY_DISPLAY = "messageDisplayInfo";
    private static final String KEY_QUOTE = "quoteMessage";

    private BasicInfo basicMessageInfo;
    private MessageDisplayInfo messageDisplayInfo;
    private QuoteMessage quoteMessage;

    /** Writes an extra info (or its wrapper) as the extension map it is sent as. */
    public static class ExtraInfoSerializer implements ObjectSerializer {
        /**
         * fastjson calls write with the value being serialized; fieldName, fieldType and features
         * are not used.
         */
        @Override
        public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
            // A null object fails the instanceof check and casts to null, so null is written; an
            // object of any other type throws ClassCastException.
            IcbuMessageExtraInfo info = object instanceof IcbuMessageExtraInfoWrapper
                    ? ((IcbuMessageExtraInfoWrapper) object).getExtraInfo() : (IcbuMessageExtraInfo) object;
            serializer.write(info != null ? info.toMap() : null);
        }
    }

    /**
     * Starts with all three sections null, so toMap() is empty until a getter or editor is used.
     */
    public static IcbuMessageExtraInfo newInstance() {
        return newInstance(null);
    }

    /**
     * @param extension a message's extension map; sections that are missing or unreadable start empty
     */
    public static IcbuMessageExtraInfo newInstance(Map<String, String> extension) {
        IcbuMessageExtraInfo info = new IcbuMessageExtraInfo();
        // A null map gives the same empty instance as newInstance().
        if (extension != null) {
            info.basicMessageInfo = parse(extension.get(KEY_BASIC), BasicInfo.class);
            info.messageDisplayInfo = parse(extension.get(KEY_DISPLAY), MessageDisplayInfo.class);
            info.quoteMessage = parse(extension.get(KEY_QUOTE), QuoteMessage.class);
        }
        return info;
    }

    /**
     * The form the chat history converter calls (always with false); the flag changes nothing
     * here, the sections are read as {@link #newInstance(Map)} reads them.
     */
    public static IcbuMessageExtraInfo newInstance(Map<String, String> extension, boolean flag) {
        return newInstance(extension);
    }

    private static <T> T parse(String json, Class<T> clazz) {
        // Null and empty text return null before the mapper is called.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JsonMapper.json2pojo(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates an empty BasicInfo on first call and keeps it, so even a read-only call makes
     * toMap() write a "basicMessageInfo" entry and makes isEmpty() return false.
     */
    public BasicInfoGetter getBasicMessageInfo() {
        if (basicMessageInfo == null) {
            basicMessageInfo = new BasicInfo();
        }
        return basicMessageInfo;
    }

    /**
     * Same lazy creation as getBasicMessageInfo: the display section is written from the first
     * call on.
     */
    public MessageDisplayInfoGetter getMessageDisplayInfo() {
        if (messageDisplayInfo == null) {
            messageDisplayInfo = new MessageDisplayInfo();
        }
        return messageDisplayInfo;
    }

    /**
     * Also creates the section on first call, but unlike the other two it is not written until it
     * has a message id, so calling this alone leaves isEmpty() unchanged.
     */
    public QuoteMessageGetter getQuoteMessage() {
        if (quoteMessage == null) {
            quoteMessage = new QuoteMessage();
        }
        return quoteMessage;
    }

    /**
     * Drops the whole quote, so the next toMap() has no "quoteMessage" entry; a later
     * getQuoteMessage() starts a new empty one.
     */
    public void clearQuoteMessage() {
        quoteMessage = null;
    }

    /**
     * @return the sections as the extension map of a message to send
     */
    public HashMap<String, String> toMap() {
        // A new map each call, holding a fresh JSON string per section, so changes made after the
        // call are not in it.
        HashMap<String, String> map = new HashMap<>();
        if (basicMessageInfo != null) {
            map.put(KEY_BASIC, JsonMapper.getJsonString(basicMessageInfo));
        }
        if (messageDisplayInfo != null) {
            map.put(KEY_DISPLAY, JsonMapper.getJsonString(messageDisplayInfo));
        }
        // Example: editor().setContent("hi") without setMessageId leaves checkExists() false and
        // the quote out of the map.
        if (quoteMessage != null && quoteMessage.checkExists()) {
            map.put(KEY_QUOTE, JsonMapper.getJsonString(quoteMessage));
        }
        return map;
    }

    /**
     * Counts by building the full map, so it serializes every section and follows the same rules:
     * an unset quote does not count.
     */
    public int size() {
        return toMap().size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Read view returned by getBasicMessageInfo(); changes go through editor(), which returns the
     * BasicInfo.Editor of the same object.
     */
    public interface BasicInfoGetter {
        long getBizType();

        String getMessageScene();

        String getEntranceSource();

        String getClientInfo();

        String getChatToken();

        String getTriggerBizId();

        List<String> getCardUrls();

        boolean isSystemMessage();

        boolean isTransferReceipt();

        /** Drawn as a card with the display info's actions. */
        boolean isCardStyle();

        /** A business-card exchange. */
        boolean isCardExchange();

        /** A logistics notice. */
        boolean isLogistics();

        BasicInfo.ExtParamsGetter getExtParams();

        BasicInfo.Editor editor();
    }

    /**
     * Getters return the fields as stored, with no fallback values.
     */
    public static class BasicInfo implements BasicInfoGetter {
        public long bizType;
        public String messageScene;
        public String entranceSource;
        public String clientInfo;
        public String chatToken;
        public String triggerBizId;
        /**
         * Not settable through the editor; null when the JSON had no list.
         */
        public List<String> cardUrls;
        public boolean systemMessage;
        /** True for the receipt of a conversation handed over to another member. */
        public boolean transferReceipt;
        public boolean cardStyle;
        public boolean cardExchange;
        public boolean logistics;
        public ExtParams extParams;

        @Override
        public boolean isCardStyle() {
            return cardStyle;
        }

        @Override
        public boolean isCardExchange() {
            return cardExchange;
        }

        @Override
        public boolean isLogistics() {
            return logistics;
        }

        @Override
        public long getBizType() {
            return bizType;
        }

        @Override
        public String getMessageScene() {
            return messageScene;
        }

        @Override
        public String getEntranceSource() {
            return entranceSource;
        }

        @Override
        public String getClientInfo() {
            return clientInfo;
        }

        @Override
        public String getChatToken() {
            return chatToken;
        }

        @Override
        public String getTriggerBizId() {
            return triggerBizId;
        }

        @Override
        public List<String> getCardUrls() {
            return cardUrls;
        }

        @Override
        public boolean isSystemMessage() {
            return systemMessage;
        }

        @Override
        public boolean isTransferReceipt() {
            return transferReceipt;
        }

        /**
         * Lazily creates ExtParams like the outer getters, so after a call the basic section's
         * JSON carries an extParams object too.
         */
        @Override
        public ExtParams getExtParams() {
            if (extParams == null) {
                extParams = new ExtParams();
            }
            return extParams;
        }

        /**
         * Each call returns a new Editor, but every one writes into this same BasicInfo.
         */
        @Override
        public Editor editor() {
            return new Editor();
        }

        /**
         * An inner class, bound to the BasicInfo that made it; it sets only these five fields, and
         * the others come from parsed JSON or direct writes to the public fields.
         */
        public class Editor {
            public Editor setBizType(long value) {
                bizType = value;
                return this;
            }

            public Editor setMessageScene(String value) {
                messageScene = value;
                return this;
            }

            public Editor setEntranceSource(String value) {
                entranceSource = value;
                return this;
            }

            public Editor setClientInfo(String value) {
                clientInfo = value;
                return this;
            }

            public Editor setChatToken(String value) {
                chatToken = value;
                return this;
            }
        }

        /**
         * Read view of the extension parameters; reaching it through getExtParams() creates the
         * object, with the effect noted there.
         */
        public interface ExtParamsGetter {
            String getExtBizId();

            String getExtBizType();

            long getNodeId();

            long getParentNodeId();

            boolean isAutoReception();

            /** The string key of the tag an auto-reception reply shows the buyer (null: none). */
            String getAutoRcptBuyerDisplayIcon();

            /** "autoQuote" for a quotation the AI made. */
            String getQuotationType();

            /** The string key of the tag an AI RFQ message shows the buyer. */
            String getRfqBuyerDisplayIcon();

            ExtParams.Editor editor();
        }

        /**
         * Sits inside the basic section and is written as part of that section's JSON, not under a
         * key of its own.
         */
        public static class ExtParams implements ExtParamsGetter {
            public String extBizId;
            public String extBizType;
            public long nodeId;
            public long parentNodeId;
            public boolean autoReception;
            public String autoRcptBuyerDisplayIcon;
            public String quotationType;
            public String rfqBuyerDisplayIcon;
            /** Source and target of an input translation sent with the message. */
            public String inputTranslateInfo;

            @Override
            public String getExtBizId() {
                return extBizId;
            }

            @Override
            public String getExtBizType() {
                return extBizType;
            }

            @Override
            public long getNodeId() {
                return nodeId;
            }

            @Override
            public long getParentNodeId() {
                return parentNodeId;
            }

            @Override
            public boolean isAutoReception() {
                return autoReception;
            }

            @Override
            public String getAutoRcptBuyerDisplayIcon() {
                return autoRcptBuyerDisplayIcon;
            }

            @Override
            public String getQuotationType() {
                return quotationType;
            }

            @Override
            public String getRfqBuyerDisplayIcon() {
                return rfqBuyerDisplayIcon;
            }

            @Override
            public Editor editor() {
                return new Editor();
            }

            /**
             * Sets the biz ids, node ids and input translation only; autoReception, the display
             * icons and quotationType come from parsed JSON or the public fields.
             */
            public class Editor {
                public Editor setExtBizId(String value) {
                    extBizId = value;
                    return this;
                }

                public Editor setExtBizType(String value) {
                    extBizType = value;
                    return this;
                }

                public Editor setNodeId(long value) {
                    nodeId = value;
                    return this;
                }

                public Editor setParentNodeId(long value) {
                    parentNodeId = value;
                    return this;
                }

                /**
                 * ExtParamsGetter has no getter for this field; it is read back only from the
                 * public field or the written JSON.
                 */
                public Editor setInputTranslateInfo(String value) {
                    inputTranslateInfo = value;
                    return this;
                }
            }
        }
    }

    /**
     * Read view returned by getMessageDisplayInfo(); the contentMcmsParams map and showDelay have
     * no editor setter.
     */
    public interface MessageDisplayInfoGetter {
        List<IcbuExtData.Action> getActions();

        IcbuExtData.Title getTitle();

        String getIconUrl();

        String getContentMcmsKey();

        Map<String, String> getContentMcmsParams();

        boolean isShowDelay();

        MessageDisplayInfo.Editor editor();
    }

    /**
     * Getters return the fields as stored; actions, title and the params map may be null.
     */
    public static class MessageDisplayInfo implements MessageDisplayInfoGetter {
        public List<IcbuExtData.Action> actions;
        public IcbuExtData.Title title;
        public String iconUrl;
        public String contentMcmsKey;
        public Map<String, String> contentMcmsParams;
        public boolean showDelay;

        @Override
        public List<IcbuExtData.Action> getActions() {
            return actions;
        }

        @Override
        public IcbuExtData.Title getTitle() {
            return title;
        }

        @Override
        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public String getContentMcmsKey() {
            return contentMcmsKey;
        }

        @Override
        public Map<String, String> getContentMcmsParams() {
            return contentMcmsParams;
        }

        @Override
        public boolean isShowDelay() {
            return showDelay;
        }

        @Override
        public Editor editor() {
            return new Editor();
        }

        /**
         * Sets actions, title, icon and content key only.
         */
        public class Editor {
            /**
             * Stores the list itself, not a copy, so later changes to it reach the next toMap().
             */
            public Editor setActions(List<IcbuExtData.Action> value) {
                actions = value;
                return this;
            }

            public Editor setTitle(IcbuExtData.Title value) {
                title = value;
                return this;
            }

            public Editor setIconUrl(String value) {
                iconUrl = value;
                return this;
            }

            public Editor setContentMcmsKey(String value) {
                contentMcmsKey = value;
                return this;
            }
        }
    }

    /**
     * Read view returned by getQuoteMessage(); a non-null result does not mean a quote is set,
     * which checkExists() tells.
     */
    public interface QuoteMessageGetter {
        long getMsgType();

        String getMessageId();

        String getSenderAliId();

        Map<String, Object> getOriginData();

        String getSenderName();

        String getContent();

        /** For a quoted question card: its question type and id. */
        String getTargetType();

        String getTargetId();

        /**
         * @return true when a quoted message is set (it has an id)
         */
        boolean checkExists();

        QuoteMessage.Editor editor();
    }

    public static class QuoteMessage implements QuoteMessageGetter {
        public long msgType;
        public String messageId;
        public String senderAliId;
        public Map<String, Object> originData;
        public String senderName;
        public String content;
        public String targetType;
        public String targetId;

        @Override
        public String getSenderName() {
            return senderName;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public String getTargetType() {
            return targetType;
        }

        @Override
        public String getTargetId() {
            return targetId;
        }

        @Override
        public long getMsgType() {
            return msgType;
        }

        @Override
        public String getMessageId() {
            return messageId;
        }

        @Override
        public String getSenderAliId() {
            return senderAliId;
        }

        @Override
        public Map<String, Object> getOriginData() {
            return originData;
        }

        /**
         * Null and empty ids both count as unset; toMap() then leaves the whole quote out,
         * whatever else is filled in.
         */
        @Override
        public boolean checkExists() {
            return !TextUtils.isEmpty(messageId);
        }

        @Override
        public Editor editor() {
            return new Editor();
        }

        /**
         * Like the other editors, an inner class writing into the QuoteMessage it came from; here
         * every field has a setter.
         */
        public class Editor {
            public Editor setMsgType(long value) {
                msgType = value;
                return this;
            }

            /**
             * This is the one setter toMap() depends on: without it the other fields are never
             * sent.
             */
            public Editor setMessageId(String value) {
                messageId = value;
                return this;
            }

            public Editor setSenderAliId(String value) {
                senderAliId = value;
                return this;
            }

            /**
             * The map is stored as given; its values are written by the JSON mapper when toMap()
             * runs, so they need to be types it can serialize.
             */
            public Editor setOriginData(Map<String, Object> value) {
                originData = value;
                return this;
            }

            public Editor setSenderName(String value) {
                senderName = value;
                return this;
            }

            public Editor setContent(String value) {
                content = value;
                return this;
            }

            public Editor setTargetType(String value) {
                targetType = value;
                return this;
            }

            public Editor setTargetId(String value) {
                targetId = value;
                return this;
            }
        }
    }
}
