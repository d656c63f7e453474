package com.alibaba.openatm.openim.factory;

import com.alibaba.dingpaas.aim.AIMMsgContent;
import com.alibaba.dingpaas.aim.AIMMsgContentType;
import com.alibaba.dingpaas.aim.AIMMsgSendForwardMessage;
import com.alibaba.dingpaas.aim.AIMMsgSendMessage;
import com.alibaba.dingpaas.aim.AIMMsgTextContent;
import com.alibaba.dingpaas.base.DPSUserId;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.message.model.newmsgbody.NewImageMsgBody;
import com.alibaba.im.common.message.model.newmsgbody.NewVideoMsgBody;
import com.alibaba.openatm.openim.model.MsgStructContent;
import com.alibaba.openatm.util.ImUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the outgoing messages handed to the IM engine, one kind of content each.
 */
public class DTSendMessageBuilder {

    private DTSendMessageBuilder() {
    }

    /** The receivers' ali ids as PaaS users of the current domain. */
    private static ArrayList<DPSUserId> users(ArrayList<String> receivers) {
        ArrayList<DPSUserId> users = new ArrayList<>();
        if (receivers != null) {
            for (String uid : receivers) {
                users.add(ImUtils.getDPSUserId(uid));
            }
        }
        return users;
    }

    private static AIMMsgSendMessage create(String cid, ArrayList<String> receivers, AIMMsgContent content) {
        return new AIMMsgSendMessage(cid, content, users(receivers));
    }

    /** Forwarding messages (ids) of one conversation to another. */
    public static AIMMsgSendForwardMessage createForwardMessage(String cid, String toCid, ArrayList<String> mids, ArrayList<String> receivers) {
        AIMMsgSendForwardMessage forward = new AIMMsgSendForwardMessage();
        forward.cid = cid;
        forward.toCid = toCid;
        forward.mids = mids != null ? mids : new ArrayList<>();
        forward.receivers = users(receivers);
        return forward;
    }

    public static AIMMsgSendMessage createSendTextMessage(String cid, ArrayList<String> receivers, String text) {
        AIMMsgContent content = new AIMMsgContent();
        content.contentType = AIMMsgContentType.CONTENT_TYPE_TEXT;
        content.textContent = new AIMMsgTextContent(text);
        return create(cid, receivers, content);
    }

    /** A mention message: its parts sent as JSON text. */
    public static AIMMsgSendMessage createAtSendTextMessage(String cid, ArrayList<String> receivers, MsgStructContent structContent) {
        AIMMsgContent content = new AIMMsgContent();
        content.contentType = AIMMsgContentType.CONTENT_TYPE_STRUCT;
        content.textContent = new AIMMsgTextContent(JSON.toJSONString(structContent));
        return create(cid, receivers, content);
    }

    public static AIMMsgSendMessage createSendAudioMessage(String cid, ArrayList<String> receivers, String path,
                                                           int duration, long fileSize, String mimeType) {
        AIMMsgContent content = new AIMMsgContent();
        content.contentType = AIMMsgContentType.CONTENT_TYPE_AUDIO;
        content.url = path;
        content.duration = duration;
        content.fileSize = fileSize;
        content.mimeType = mimeType;
        return create(cid, receivers, content);
    }

    /**
     * A picture, as the custom message of type 7 the app reads pictures from: its web address ("url"),
     * pixel size, byte size and kind; a picture on the device is named in the local extension
     * ("localUrl", the preview in "localThumbnailPath") and uploaded before the message leaves.
     */
    public static AIMMsgSendMessage createSendImageMessage(String cid, ArrayList<String> receivers, String path,
                                                           String previewPath, int width, int height, long fileSize,
                                                           String mimeType) {
        JSONObject data = new JSONObject();
        data.put("url", isNetUrl(path) ? path : "");
        data.put("width", width);
        data.put("height", height);
        data.put("size", fileSize);
        data.put("suffix", mimeType);
        AIMMsgSendMessage message = createSendCustomMessage(cid, receivers, 7, "", data.toJSONString(), "", "", null);
        message.localExtension = new HashMap<>();
        if (!isNetUrl(path)) {
            message.localExtension.put(NewImageMsgBody.KEY_LOCAL_URL, path);
        }
        if (previewPath != null) {
            message.localExtension.put(NewImageMsgBody.KEY_LOCAL_THUMBNAIL_PATH, previewPath);
        }
        return message;
    }

    /**
     * A video, as the custom message of type 9 the app reads videos from: its web address ("url"), cover
     * ("pic"), length, pixel size and byte size; a video on the device is named in the local extension
     * (its cover too) and uploaded before the message leaves.
     */
    public static AIMMsgSendMessage createSendVideoMessage(String cid, ArrayList<String> receivers, String path,
                                                           int duration, int width, int height, long fileSize,
                                                           String coverPath) {
        JSONObject data = new JSONObject();
        data.put("url", isNetUrl(path) ? path : "");
        data.put("pic", isNetUrl(coverPath) ? coverPath : "");
        data.put("duration", duration);
        data.put("width", width);
        data.put("height", height);
        data.put("size", fileSize);
        AIMMsgSendMessage message = createSendCustomMessage(cid, receivers, 9, "", data.toJSONString(), "", "", null);
        message.localExtension = new HashMap<>();
        if (!isNetUrl(path)) {
            message.localExtension.put(NewVideoMsgBody.KEY_LOCAL_VIDEO_PATH, path);
        }
        if (coverPath != null) {
            message.localExtension.put(NewVideoMsgBody.KEY_LOCAL_PIC_PATH, coverPath);
        }
        return message;
    }

    /**
     * A custom message (a business card is type 10010): its title, the data (JSON text, also kept
     * as bytes) and the summary shown where custom messages are not understood.
     */
    public static AIMMsgSendMessage createSendCustomMessage(String cid, ArrayList<String> receivers, int type,
                                                            String title, String data, String summary,
                                                            String degrade, byte[] binaryData) {
        AIMMsgContent content = new AIMMsgContent();
        content.contentType = AIMMsgContentType.CONTENT_TYPE_CUSTOM;
        content.customType = type;
        content.title = title;
        content.data = data;
        content.summary = summary;
        content.degrade = degrade;
        content.binaryData = binaryData != null ? binaryData
                : data != null ? data.getBytes(StandardCharsets.UTF_8) : null;
        return create(cid, receivers, content);
    }

    /** The path is a web address (http or https) rather than a file on the device. */
    public static boolean isNetUrl(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
