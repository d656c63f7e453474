/*
 * Converts chat-history items into ImMessage objects. convertHistoryMessage builds a PaasImMessage
 * and picks an element converter from the mapped message type. Image and video items whose content
 * is a cloud-disk link are rebuilt into redirect URLs carrying sender and receiver or
 * secOperateAliId. Without those parameters, an image- or video-bank URL found in the query is
 * used instead. When neither works, a plain element or text element is built instead.
 */
package com.alibaba.hermes.im.util.chathistory;

import android.alibaba.track.base.model.TrackMap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryItem;
import com.alibaba.hermes.im.util.ImageUtil;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.factory.DTSendMessageBuilder;
import com.alibaba.openatm.openim.factory.WxMessageUtils;
import com.alibaba.openatm.openim.model.AtmAudioMessageElement;
import com.alibaba.openatm.openim.model.AtmImageMessageElement;
import com.alibaba.openatm.openim.model.AtmMessageElement;
import com.alibaba.openatm.openim.model.AtmVideoMessageElement;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.openim.model.WxImSystemMessageElement;
import com.alibaba.openatm.util.ImUtils;

public class ImMessageHelper {

    public static final String IMAGE_BANK_DOMAIN = "alicdn.com";

    public static final String VIDEO_BANK_DOMAIN = "video.taobao.com";

    private static final String PRE_FILE_URL_PREFIX = "https://pre-clouddisk.example/file/redirectFileUrl.htm?appkey=YOUR_APP_KEY";
    private static final String FILE_URL_PREFIX = "https://clouddisk.example/file/redirectFileUrl.htm?appkey=YOUR_APP_KEY";

    private static final String VIDEO_THUMB_PREFIX = "https://clouddisk.example/file/videoThumb.htm?appkey=YOUR_APP_KEY";

    /**
     * An envMode of 1 selects the pre prefix, and any other value selects the regular one. Both
     * prefixes already carry a query, so callers append with "&".
     */
    public static String getResourceUrlPrefix() {
        if (1 == MtopClient.getMtopRuntime().envMode) {
            return PRE_FILE_URL_PREFIX;
        } else {
            return FILE_URL_PREFIX;
        }
    }

    @NonNull
    public static ImMessage convertHistoryMessage(ImUser from, ChatHistoryItem item) {
        ImMessage ret;
        int msgType = YWMessageHelper.getHistoryMsgType(item.msgType);
        PaasImMessage message = new PaasImMessage();
        if (!TextUtils.isEmpty(item.uuid)) {
            message.setId(item.uuid);
            message.setClientId(item.uuid);
        }
        message.setSendTimeInMillisecond(item.gmtChatLong);
        message.setAuthor(from);
        message.setConversationId(message.getConversationId());
        ImMessageElement element;
        // Mapped types: 0 is text, 1 image, 2 audio, 3 video, and -1 system. Any other value
        // becomes unsupported-message text.
        switch (msgType) {
            default:
                element = convertUnSupportMessage(item);
                break;
            case 1:
                element = convertImageMessage(item);
                break;
            case 2:
                element = convertAudioMessage(item);
                break;
            case 3:
                element = convertVideoMessage(item);
                break;
            case 0:
                element = convertTextMessage(item);
                break;
            case -1:
                element = convertSystemMessage(item);
                break;
        }
        message.setMessageElement(element);
        ret = message;
        return ret;
    }

    @NonNull
    public static ImMessageElement convertAudioMessage(ChatHistoryItem item) {
        AtmAudioMessageElement element = new AtmAudioMessageElement();
        element.setType(ImMessageElement.MessageType._TYPE_AUDIO);
        element.setMimeType(item.mimeType);
        element.setAudioFileSize(item.fileSize);
        element.setDuration(item.playTime);
        // For audio items, content holds the audio path.
        element.setAudioPath(item.content);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(item.getExtInfo(),false));
        return element;
    }

    @NonNull
    public static ImMessageElement convertVideoMessage(ChatHistoryItem item) {
        // Type 62 with a business-card URL tries the cloud-disk conversion first. A null result
        // falls through to a plain video element that carries sizes and duration.
        if (item.msgType == 62 && BusinessCardUtil.isBusinessCardUrl(item.content)) {
            ImMessageElement newImMessageElement = convertVideoMessageByWorkspaceUrl(item);
            if(newImMessageElement != null) {
                return newImMessageElement;
            }
        }
        AtmVideoMessageElement videoMessageElement = new AtmVideoMessageElement();
        videoMessageElement.setType(ImMessageElement.MessageType._TYPE_VIDEO);
        videoMessageElement.setWidth(item.width);
        videoMessageElement.setHeight(item.height);
        videoMessageElement.setPreviewUrl(item.previewUrl);
        videoMessageElement.setContent(item.content);
        videoMessageElement.setDuration(item.playTime);
        videoMessageElement.setSize(item.fileSize);
        videoMessageElement.setExtraInfo(IcbuMessageExtraInfo.newInstance(item.getExtInfo(),false));
        return videoMessageElement;
    }

    @Nullable
    public static ImMessageElement convertVideoMessageByWorkspaceUrl(ChatHistoryItem item) {
        String contentUrl;
        String coverUrl;

        Uri uri =  Uri.parse(item.content);
        String from = uri.getQueryParameter("from");
        String to = uri.getQueryParameter("to");
        String senderReceiver = null;
        if(!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            senderReceiver = "&sender=" + from + "&receiver=" + to;
        } else {
            String secOperateAliId = uri.getQueryParameter("secOperateAliId");
            if(!TextUtils.isEmpty(secOperateAliId)) {
                senderReceiver = "&secOperateAliId=" + secOperateAliId;
            }
        }

        // With neither parameter set, the content is treated as a video-bank link. Null is
        // returned so the caller can fall back when no bank URL is found.
        if(senderReceiver == null) {
            contentUrl = getUrlByImageVideoBank(uri, VIDEO_BANK_DOMAIN);
            if (TextUtils.isEmpty(contentUrl)) {
                ImUtils.monitorUT("ImMsgConvertVideoV817", new TrackMap("case", "getUrlByImageVideoBankNull").addMap("msgId", item.uuid).addMap("url", item.content));
                return null;
            }
            // Bank videos get no cover URL.
            coverUrl = null;
        } else {
            String id = uri.getQueryParameter("id");
            String parentId = uri.getQueryParameter("parentId");
            contentUrl = getResourceUrlPrefix() + "&id=" + id + "&parentId=" + parentId + senderReceiver;
            coverUrl = VIDEO_THUMB_PREFIX + "&id=" + id + "&parentId=" + parentId + senderReceiver;
        }

        // Only preview, content and extra info are set here. Width, height, size and duration keep
        // the element's defaults.
        AtmVideoMessageElement videoMessageElement = new AtmVideoMessageElement();
        videoMessageElement.setPreviewUrl(coverUrl);
        videoMessageElement.setContent(contentUrl);
        videoMessageElement.setExtraInfo(IcbuMessageExtraInfo.newInstance(item.getExtInfo(),false));
        return videoMessageElement;
    }


    @NonNull
    public static ImMessageElement convertImageMessage(ChatHistoryItem item) {
        // The image counterpart of the type 62 video check: type 60 with a business-card URL tries
        // the cloud-disk conversion first.
        if (item.msgType == 60 && BusinessCardUtil.isBusinessCardUrl(item.content)) {
            ImMessageElement newImMessageElement = convertImageMessageByWorkspaceUrl(item);
            if(newImMessageElement != null) {
                return newImMessageElement;
            }
        }
        AtmImageMessageElement element = new AtmImageMessageElement();
        element.setFileSize(item.fileSize);
        element.setHeight(item.height);
        element.setWidth(item.width);
        element.setImageUrl(item.content);
        element.setImagePreviewUrl(item.previewUrl);
        element.setMimeType(item.mimeType);
        element.setType(ImMessageElement.MessageType._TYPE_IMAGE);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(item.getExtInfo(),false));
        return element;
    }

    @Nullable
    public static ImMessageElement convertImageMessageByWorkspaceUrl(ChatHistoryItem item) {
        String url;
        Uri uri =  Uri.parse(item.content);
        String from = uri.getQueryParameter("from");
        String to = uri.getQueryParameter("to");
        String senderReceiver = null;
        if(!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
            senderReceiver = "&sender=" + from + "&receiver=" + to;
        } else {
            String secOperateAliId = uri.getQueryParameter("secOperateAliId");
            if(!TextUtils.isEmpty(secOperateAliId)) {
                senderReceiver = "&secOperateAliId=" + secOperateAliId;
            }
        }

        if(senderReceiver == null) {
             url = getUrlByImageVideoBank(uri, IMAGE_BANK_DOMAIN);
            if (TextUtils.isEmpty(url)) {
                ImUtils.monitorUT("ImMsgConvertImageV817", new TrackMap("case", "getUrlByImageVideoBankNull").addMap("msgId", item.uuid).addMap("url", item.content));
                return null;
            }
        } else {
            String id = uri.getQueryParameter("id");
            String parentId = uri.getQueryParameter("parentId");
            url = getResourceUrlPrefix() + "&id=" + id + "&parentId=" + parentId + senderReceiver;
        }

        AtmImageMessageElement element = new AtmImageMessageElement();
        element.setImageUrl(url);
        element.setImagePreviewUrl(url);
        String picWidth = uri.getQueryParameter("picWidth");
        // picWidth and picHeight are applied only when ImUtils.isDigitsOnly accepts them.
        // Otherwise the element keeps its default dimensions.
        if(ImUtils.isDigitsOnly(picWidth)) {
            element.setWidth(Integer.parseInt(picWidth));
        }
        String picHeight = uri.getQueryParameter("picHeight");
        if(ImUtils.isDigitsOnly(picHeight)) {
            element.setHeight(Integer.parseInt(picHeight));
        }
        element.setType(ImMessageElement.MessageType._TYPE_IMAGE);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(item.getExtInfo(),false));
        return element;
    }

    @Nullable
    @VisibleForTesting
    public static String getUrlByImageVideoBank(Uri uri, String domain) {
        String url = uri.getQueryParameter("url");
        if(TextUtils.isEmpty(url)) {
            for(String name : uri.getQueryParameterNames()) {
                if(name != null && name.contains(domain)) {
                    url = name;
                }
            }
        }
        if(url != null && !DTSendMessageBuilder.isNetUrl(url)) {
             url = ImageUtil.processNetUrl(url);
        }
        return url;
    }


    @Deprecated
    @NonNull
    public static ImMessageElement convertSystemMessage(ChatHistoryItem item) {
        WxImSystemMessageElement element = new WxImSystemMessageElement();
        element.setContent(item.content);
        // The system message subtype is derived from the content text.
        element.setSystemMessageType(WxMessageUtils.WxSystemMessageUtil.getSystemMessageType(item.content));
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(item.getExtInfo(),false));
        return element;
    }

    @NonNull
    public static ImMessageElement convertUnSupportMessage(ChatHistoryItem item) {
        // Empty content is replaced with the localized unsupported-message string, and the result
        // is shown as text.
        String content = TextUtils.isEmpty(item.content) ? SourcingBase.getInstance().getApplicationContext().getString(R.string.ascmi_unsupported_message) : item.content;
        AtmMessageElement element = new AtmMessageElement(content, ImMessageElement.MessageType._TYPE_TEXT);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(item.getExtInfo(),false));
        return element;
    }

    @NonNull
    public static ImMessageElement convertTextMessage(ChatHistoryItem item) {
        // view type 3: withdrawn message
        if (item.viewType == 3) {
            // This overwrites content on the caller's item with the withdrawn-message text for the
            // sender or the receiver, then builds a system element from it.
            item.content = item.isSend() ? SourcingBase.getInstance().getApplicationContext().getString(R.string.aliyw_chat_my_withdraw_msg)
                    : SourcingBase.getInstance().getApplicationContext().getString(R.string.aliyw_chat_opposite_withdraw_msg);
            return convertSystemMessage(item);
        }
        // Unlike the image and video paths, types 60 and 62 here try the cloud-disk conversion
        // without a business-card check. A failure is reported with the raw content, which is then
        // shown as plain text.
        if(item.msgType == 60) {
            ImMessageElement newImMessageElement = convertImageMessageByWorkspaceUrl(item);
            if(newImMessageElement != null) {
                return newImMessageElement;
            }
            ImUtils.monitorUT("ImHistoryCloudImageUrlError", new TrackMap("workspaceUrl", item.content));
        } else if(item.msgType == 62) {
            ImMessageElement newImMessageElement = convertVideoMessageByWorkspaceUrl(item);
            if(newImMessageElement != null) {
                return newImMessageElement;
            }
            ImUtils.monitorUT("ImHistoryCloudVideoUrlError", new TrackMap("workspaceUrl", item.content));
        }

        AtmMessageElement element = new AtmMessageElement(item.content, ImMessageElement.MessageType._TYPE_TEXT);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(item.getExtInfo(),false));
        return element;
    }

}
