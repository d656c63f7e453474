package com.alibaba.im.common.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;

import java.util.regex.Matcher;

/**
 * Text messages that show as a link card: a text holding a web link (http or https).
 */
public class UrlCardUtil {

    private static boolean isWebLink(String url) {
        String lower = url.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The text holds a web link. */
    public static boolean matchUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            if (isWebLink(matcher.group())) {
                return true;
            }
        }
        return false;
    }

    /** A text message that holds a web link. */
    public static boolean matchUrl(ImMessage message) {
        if (message == null || message.getMessageElement() == null
                || message.getMessageElement().getType() != ImMessageElement.MessageType._TYPE_TEXT) {
            return false;
        }
        return matchUrl(message.getMessageElement().content());
    }

    /** The text is one web link and nothing else (surrounding blanks aside). */
    public static boolean pureUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String trimmed = text.trim();
        return Patterns.WEB_URL.matcher(trimmed).matches() && isWebLink(trimmed);
    }
}
