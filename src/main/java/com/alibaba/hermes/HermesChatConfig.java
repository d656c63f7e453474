package com.alibaba.hermes;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.ChattingMultiType;
import com.alibaba.hermes.im.model.impl.ImageWithReplyChattingItem;
import com.alibaba.hermes.im.model.impl.ImageWithReplyWithTranslateChattingItem;
import com.alibaba.hermes.im.model.impl.MediaChattingType;
import com.alibaba.hermes.im.model.impl.StructChattingType;
import com.alibaba.hermes.im.model.impl.SystemChattingItem;
import com.alibaba.hermes.im.model.impl.TextChattingItem;
import com.alibaba.hermes.im.model.impl.TextWithReplyChattingItem;
import com.alibaba.hermes.im.model.impl.TextWithReplyWithTranslateChattingItem;
import com.alibaba.hermes.im.model.impl.VideoWithReplyChattingItem;
import com.alibaba.hermes.im.model.impl.VideoWithReplyWithTranslateChattingItem;
import com.alibaba.hermes.im.model.impl.TextChattingType;
import com.alibaba.hermes.im.model.impl.TextSendTranslateChattingType;
import com.alibaba.hermes.im.model.impl.TextWithTranslateChattingType;
import com.alibaba.hermes.im.model.impl.TimeChattingItem;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardDefaultChatType;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardMiddleChatType;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardSystemChatType;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat's registry of row kinds: each kind is found by its message schema (when a message is
 * turned into a row) and by the view type it was given (when the list makes a row view). Kinds
 * get view types 1, 2, 3 ... in the order they are registered; registering a schema again
 * replaces its kind and keeps its view type. The time divider ("_default_schema_time") and the
 * system row ("schema_icbu_new_system": a system message's text centred, such as the local tip
 * offering to translate received messages) are registered from the start, then the text, reply,
 * picture, struct and dynamic-card rows.
 */
public class HermesChatConfig {

    private static volatile HermesChatConfig sInstance;

    private final Map<String, ChattingMultiType> mTypesBySchema = new HashMap<>();
    private final Map<Integer, ChattingMultiType> mTypesByType = new HashMap<>();
    private int mNextType = 1;

    public static HermesChatConfig getInstance() {
        if (sInstance == null) {
            synchronized (HermesChatConfig.class) {
                if (sInstance == null) {
                    sInstance = new HermesChatConfig();
                }
            }
        }
        return sInstance;
    }

    private HermesChatConfig() {
        registerChattingMultiType(new TimeChattingType());
        registerChattingMultiType(new SystemChattingType());
        registerChattingMultiType(new TextChattingType());
        registerChattingMultiType(new TextWithTranslateChattingType());
        registerChattingMultiType(new TextSendTranslateChattingType());
        registerChattingMultiType(new TextChattingType("schema_url_card", TextChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_text_reply", TextWithReplyChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_text_reply_translate", TextWithReplyWithTranslateChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_text_reply_translate_input", TextWithReplyWithTranslateChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_img_reply", ImageWithReplyChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_img_reply_translate", ImageWithReplyWithTranslateChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_img_reply_translate_input", ImageWithReplyWithTranslateChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_vid_reply", VideoWithReplyChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_vid_reply_translate", VideoWithReplyWithTranslateChattingItem::new));
        registerChattingMultiType(new TextChattingType("_default_schema_vid_reply_translate_input", VideoWithReplyWithTranslateChattingItem::new));
        registerChattingMultiType(new MediaChattingType(false));
        registerChattingMultiType(new MediaChattingType(true));
        registerChattingMultiType(new StructChattingType());
        registerChattingMultiType(new DynamicCardDefaultChatType());
        registerChattingMultiType(new DynamicCardMiddleChatType());
        registerChattingMultiType(new DynamicCardSystemChatType());
    }

    public synchronized void registerChattingMultiType(ChattingMultiType chattingMultiType) {
        ChattingMultiType old = mTypesBySchema.get(chattingMultiType.getSchema());
        int type = old != null ? old.getType() : mNextType++;
        chattingMultiType.setType(type);
        mTypesBySchema.put(chattingMultiType.getSchema(), chattingMultiType);
        mTypesByType.put(type, chattingMultiType);
    }

    /** The kind registered for the schema, or null when none is. */
    @Nullable
    public synchronized ChattingMultiType getChattingMultiTypeBySchema(String schema) {
        return mTypesBySchema.get(schema);
    }

    /** The kind that was given this view type, or null when none was. */
    @Nullable
    public synchronized ChattingMultiType getChattingMultiTypeByType(int type) {
        return mTypesByType.get(type);
    }

    /** The time divider above a message: a centred line with the message's send time. */
    private static class TimeChattingType extends ChattingMultiType {
        TimeChattingType() {
            this("_default_schema_time");
        }

        TimeChattingType(String schema) {
            super(schema);
        }

        @Override
        public View newItemView(Context context, ViewGroup parent) {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return textView;
        }

        @Override
        public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message,
                                                                 PresenterChat presenterChat, boolean isUserVisible,
                                                                 PageTrackInfo pageTrackInfo) {
            return new TimeChattingItem(context, message, getType(), presenterChat, pageTrackInfo);
        }
    }

    /** A system row (a recall, a local tip): a centred line with the message's text. */
    private static class SystemChattingType extends TimeChattingType {
        SystemChattingType() {
            super("schema_icbu_new_system");
        }

        @Override
        public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message,
                                                                 PresenterChat presenterChat, boolean isUserVisible,
                                                                 PageTrackInfo pageTrackInfo) {
            return new SystemChattingItem(message, getType());
        }
    }
}
