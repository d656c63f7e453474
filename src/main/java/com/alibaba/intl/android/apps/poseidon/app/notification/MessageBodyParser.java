/*
 * Turns a push message JSON string into a PushMessage with fastjson. Keys that fastjson cannot
 * bind to PushMessage fields go to an extra processor, which collects an "imgInfoList" array and a
 * "style" value. These are then copied into the message's exts. Parse failures are swallowed, so
 * unparsable input returns null.
 */
package com.alibaba.intl.android.apps.poseidon.app.notification;

import android.alibaba.support.base.service.pojo.ImageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessor;
import com.alibaba.intl.android.notification.pojo.PushMessage;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger5;

public class MessageBodyParser {
    
    public static PushMessage parseMessageBody(String messageBody) {
        final List<ImageInfo> imageInfoList = new ArrayList<>();
        final StringBuilder style = new StringBuilder();
        PushMessage pushMessage = null;
        try {
            // The processor only receives keys fastjson could not map to fields. The final list
            // and builder let the lambda collect them for use after parsing.
            pushMessage = JSON.parseObject(messageBody, PushMessage.class, (ExtraProcessor) (object, key, value) -> {
                if (TextUtils.equals(key, "imgInfoList") && value instanceof JSONArray) {
                    List<ImageInfo> list = ((JSONArray) value).toJavaList(ImageInfo.class);
                    imageInfoList.addAll(list);
                } else if (TextUtils.equals(key, "style")) {
                    style.append(value);
                }
            });
        } catch (Exception e) {
        }
        
        if (Logger5.isDebug()) {
            Logger5.log("Agoo", "message(pushJsonObject):" + messageBody);
        }
        if (pushMessage != null) {
            // Replaces the exts image list only when exts exists and the extra key produced items.
            // An empty array leaves the parsed list untouched.
            if (pushMessage.exts != null && !imageInfoList.isEmpty()) {
                pushMessage.exts.getImageInfo().clear();
                pushMessage.exts.getImageInfo().addAll(imageInfoList);
            }
            // Style from the extra key is used only as a fallback when exts has no style of its
            // own.
            if (pushMessage.exts != null && TextUtils.isEmpty(pushMessage.exts.getStyle()) && style.length() > 0) {
                pushMessage.exts.setStyle(style.toString());
            }
        }
        return pushMessage;
    }
}
