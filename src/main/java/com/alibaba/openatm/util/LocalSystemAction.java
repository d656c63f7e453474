/*
 * Tags local system-action messages by a bracketed prefix at the start of their content and
 * filters message lists down to one tag.
 */
package com.alibaba.openatm.util;

import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalSystemAction {
    public static final String ACTION_TO_BLOCK_USER = "5";
    public static final String ACTION_UNBLOCK_USER = "1";
    public static final String ACTION_UNBLOCK_TRIBE = "0";
    public static final String TYPE_SERIOUS = "[serious_message]";
    public static final String TYPE_BLOCK = "[block_message]";
    public static final String TYPE_DEFAULT = "[default_message]";
    public static final String ID_SECURE_TIP = "[security_tip]";
    public static final String ID_TRANSLATE_OPEN_TIP = "[translate_open_tip]";

    /**
     * Block is tested before serious; any other content, even an empty string, is default. content
     * must not be null.
     */
    public static String getType(String content) {
        if (content.startsWith(TYPE_BLOCK)) return TYPE_BLOCK;
        else if (content.startsWith(TYPE_SERIOUS)) return TYPE_SERIOUS;
        else return TYPE_DEFAULT;
    }

    /**
     * Keeps, in original order, only system-action messages whose tag equals type. A null list
     * gives Collections.emptyList, which is immutable; type must not be null.
     */
    public static List<ImMessage> filterMessages(List<ImMessage> messages, String type) {
        if (messages == null) return Collections.emptyList();
        List<ImMessage> result = new ArrayList<>();
        for (ImMessage message : messages) {
            if (message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_SYSTEM_ACTION) {
                if (type.equals(getType(message.getMessageElement().content()))) {
                    result.add(message);
                }
            }
        }
        return result;
    }


    /**
     * Returns content unchanged.
     */
    public static String fillContent(String content) {
        return content;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
    }
}
