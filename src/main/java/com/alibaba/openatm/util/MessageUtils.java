/*
 * Static helpers used around sending and showing IM messages. They build the default extra info
 * and scene info attached to outgoing messages and check that a send target carries at least one
 * id. They decide whether a received message can be shown, based on the cached lists of supported
 * types, and drop overlapping messages when two lists of messages are joined. The send-side
 * builders share one client version string, built lazily and held in a static field. Smaller
 * helpers resolve string resources by name, copy a stream to a file and split the extension off a
 * path.
 */
package com.alibaba.openatm.util;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.hermes.im.util.MessageBizType;
import com.alibaba.im.common.api.pojo.MessageSupportType;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.im.MsgSceneInfo;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.ImSupportMessageHelper;
import com.alibaba.intl.android.toastcompat.ToastCompat;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.openim.model.AtmMessageElement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息工具类
 */
public class MessageUtils {

    private static final String TAG = "MessageUtils";
    public static final char EXTENSION_SEPARATOR = '.';
    /**
     * Both separator styles are checked, so paths in either Unix or Windows form are handled.
     */
    private static final char UNIX_SEPARATOR = '/';
    private static final char WINDOWS_SEPARATOR = '\\';
    public static final int LIMIT = 300;
    public static final String SCENE_VER_TYPE = "verType";

    /**
     * Cache of the client version string, filled on first use by getSceneVerType. Package
     * visibility lets tests preset or clear it.
     */
    @VisibleForTesting
    static String sSceneVerType;

    /**
     * Private constructor, since only static members are used.
     */
    private MessageUtils() {
    }

    /**
     * build MsgExtInfo
     */
    public static IcbuMessageExtraInfo buildMsgExtInfoDefault() {
        // Same as the overload, with no entrance source.
        return buildMsgExtInfoDefault(null);
    }

    /**
     * <p>buildMsgExtInfoDefault.</p>
     * 用于 ImMessage 发送局部透传数据
     *
     * @return a {@link com.alibaba.im.common.model.im.IcbuMessageExtraInfo} object
     * @param from send entrance
     */
    public static IcbuMessageExtraInfo buildMsgExtInfoDefault(@Nullable TrackFrom from) {
        // Client info is always set from the cached version string. The entrance source is set
        // only when from carries a non-empty value; otherwise it stays as newInstance left it.
        IcbuMessageExtraInfo msgInfo = IcbuMessageExtraInfo.newInstance();

        //build
        msgInfo.getBasicMessageInfo().editor().setClientInfo(getSceneVerType());
        if (from != null && !TextUtils.isEmpty(from.from())) {
            msgInfo.getBasicMessageInfo().editor().setEntranceSource(from.from());
        }

        return msgInfo;
    }

    /**
     * build MsgExtScene
     */
    @NonNull
    public static MsgSceneInfo buildMsgExtSceneDefault() {
        return buildMsgExtSceneDefault(null);
    }

    /**
     * <p>buildMsgExtSceneDefault.</p>
     * 用于 ImMessage 发送局部透传数据
     *
     * @return a {@link com.alibaba.im.common.model.im.MsgSceneInfo} object
     * @param from send entrance
     */
    @NonNull
    public static MsgSceneInfo buildMsgExtSceneDefault(@Nullable TrackFrom from) {
        // entrance keeps its default unless from gives a non-empty value.
        MsgSceneInfo sceneInfo = new MsgSceneInfo();
        // add entrance from
        if (from != null && !TextUtils.isEmpty(from.from())) {
            sceneInfo.entrance = from.from();
        }

        return sceneInfo;
    }

    /**
     * 发送消息前检查目标 id 是否全部为空，debug 下直接抛异常，否则上报监控
     */
    public static void checkTargetForSendMessage(ImTarget target, @Nullable ImMsgInfo info) {
        // Returns early when target is null or when any one of the four ids is present, so only a
        // non-null target with all four empty goes on.
        if (target == null || !TextUtils.isEmpty(target.conversationId) || !TextUtils.isEmpty(target.loginId)
                || !TextUtils.isEmpty(target.aliId) || !TextUtils.isEmpty(target.chatToken)) {
            return;
        }
        if (ImLog.debug()) {
            // Debug builds fail fast so an empty target shows up during development. Other builds
            // carry on and report it instead.
            throw new IllegalStateException("ALL TARGET IDS ARE EMPTY!!!");
        }
        // The report, under the ImArgsMonitor point, carries the sender's own id and, when info is
        // given, its track-from fields.
        TrackMap trackMap = new TrackMap("case", "ImTargetCheckValid").addMap("selfAliId", target.getSelfAliId());
        if (info != null) {
            trackMap.addMap(info.getTrackFrom());
        }
        ImUtils.monitorUT("ImArgsMonitor", trackMap);
    }

    @NonNull
    public static String getSceneVerType() {
        // Built once from the runtime context; for example, version name 9.1.0 and code 910 give
        // "Android_A_9.1.0_910". An empty cached value is rebuilt on the next call.
        if (TextUtils.isEmpty(sSceneVerType)) {
            RuntimeContext context = SourcingBase.getInstance().getRuntimeContext();
            sSceneVerType = "Android_A_" + context.getVersionName() + "_" + context.getVersionCode();
        }
        return sSceneVerType;
    }

    @NonNull
    public static String getTokenClientInfo() {
        // Not cached, and holds only the version code: code 910 gives "And_A_910".
        return "And_A_" + SourcingBase.getInstance().getRuntimeContext().getVersionCode();
    }


    /**
     * <p>getResString.</p>
     *
     * @param context a {@link Context} object
     * @param strId   a {@link String} object
     * @return a {@link String} object
     */
    public static String getResString(Context context, String strId) {
        // A null or empty id gives "" without touching resources.
        if (TextUtils.isEmpty(strId)) {
            return "";
        }
        // The name is tried first with dots turned into underscores, since Android resource names
        // cannot hold dots, so "chat.title" looks up chat_title. getIdentifier returns 0 when
        // nothing matches.
        int id = context.getResources().getIdentifier(strId.replace(".", "_"), "string", context.getPackageName());
        if (id > 0) {
            return context.getString(id);
        } else {
            // Falls back to the name as given, and finally returns strId itself so the caller
            // still gets text to show.
            id = context.getResources().getIdentifier(strId, "string", context.getPackageName());
            if (id > 0) {
                return context.getString(id);
            } else {
                return strId;
            }

        }
    }

    /**
     * <p>isSupportDisplayMessage.</p>
     *
     * @param msg a {@link com.alibaba.openatm.model.ImMessage} object
     * @return a boolean
     */
    public static boolean isSupportDisplayMessage(ImMessage msg) {
        IcbuMessageExtraInfo msgExtInfo = HermesAtmUtils.getExtraInfo(msg);
        // A message without extra info is never shown.
        if (msgExtInfo == null) {
            return false;
        }

        // 获取支持的消息列表
        MessageSupportType messageSupportType = ImSupportMessageHelper.getInstance().getMessageSupportCache();
        if (messageSupportType == null) {
            // 支持消息结果为 null 时，仅白名单消息可以展示
            if (ImLog.debug()) {
                ToastCompat.showToastMessage(SourcingBase.getInstance().getApplicationContext(), "(debug)" + "支持消息类型获取失败，开启兜底白名单", 0);
            }
            // With no cached support data, only the whitelist of plain text, image, audio and
            // video messages is shown.
            return isWhiteListMessage(msg);
        }
        //获取消息的业务类型
        long bizType = msgExtInfo.getBasicMessageInfo().getBizType();
        String messageScene = msgExtInfo.getBasicMessageInfo().getMessageScene();
        //获取消息的卡片类型
        int cardType = msg.getMessageElement().getCardType();
        String msgBodyStr = msg.getMessageElement().content();
        // A card type of zero or less on the element is retried by parsing the body content.
        if (cardType <= 0) {
            cardType = BusinessCardUtil.getBusinessCardType(msgBodyStr);
        }
        //获取支持的消息业务类型列表
        List<Long> supportMessageTypeSet = messageSupportType.supportMessageTypeSet;
        // A missing support set hides every message here, plain text included, because this check
        // runs before the text, image, audio and video rule.
        if (supportMessageTypeSet == null) {
            return false;
        }
        // A card is supported when its type, mapped to a biz type, is in the support set. A card
        // found only by isBusinessCard has cardType 0 and is checked as biz type 0. Failing that,
        // the raw card type must appear in supportCardType.
        if (BusinessCardUtil.isBusinessCard(msg) || cardType > 0) {
            // 先将卡片类型转换为业务类型判断是否支持
            if (supportMessageTypeSet.contains((long) ((cardType > 0) ? MessageBizType.cardType2BizType(cardType) : 0))) {
                return true;
            } else {
                // 如果不是支持的卡片直接判断是否在cardtype 列表即可
                List<Long> supportCardType = messageSupportType.supportCardType;
                return supportCardType != null && supportCardType.contains((long) cardType);
            }
        } else {
            // Biz type 9999 is judged by its scene alone, before the media-type rule, so even a
            // text message with this biz type is hidden when its scene is not listed.
            if (bizType == 9999L) {
                // 判断是否场景
                List<String> supportMessageSceneSet = messageSupportType.supportMessageSceneSet;
                return supportMessageSceneSet != null && supportMessageSceneSet.contains(messageScene);
            }
            // Text, image, audio and video elements are shown without consulting the support set.
            if (msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT ||
                    msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_IMAGE ||
                    msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_AUDIO ||
                    msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_VIDEO) {
                //文本、图片、语音和视频直接显示
                return true;
            }
            // Any other message needs its biz type in the set. For example, biz type 5 listed with
            // an empty scene is shown, while biz type 5 listed with scene "s" missing from the
            // scene list is hidden.
            if (!supportMessageTypeSet.contains(bizType)) {
                return false;
            }
            // 场景不为空的情况一定需要支持
            if (!TextUtils.isEmpty(messageScene)) {
                List<String> supportMessageSceneSet = messageSupportType.supportMessageSceneSet;
                return supportMessageSceneSet != null && supportMessageSceneSet.contains(messageScene);
            } else {
                return true;
            }
        }
    }

    /**
     * <p>isWhiteListMessage.</p>
     * 白名单消息
     *
     * @param msg a {@link com.alibaba.openatm.model.ImMessage} object
     * @return a boolean
     */
    public static boolean isWhiteListMessage(ImMessage msg) {
        // Business cards are excluded even when their element type is text.
        if (BusinessCardUtil.isBusinessCard(msg)) {
            return false;
        }
        return (msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT ||
                msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_IMAGE ||
                msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_AUDIO ||
                msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_VIDEO);
    }

    /**
     * <p>updateImMessageElementLocalExt.</p>
     * 更新消息的本地拓展字段
     *
     * @param msg      a {@link com.alibaba.openatm.model.ImMessage} object
     * @param localExt localExt
     */
    public static void updateImMessageElementLocalExt(ImMessage msg, HashMap<String, String> localExt) {
        // Nothing happens for a null message, null or empty data, or an element that is not an
        // AtmMessageElement.
        if (msg == null || localExt == null || localExt.isEmpty()) {
            return;
        }
        ImMessageElement messageElement = msg.getMessageElement();
        if (messageElement instanceof AtmMessageElement) {
            Map<String, String> localExtra = messageElement.getLocalExtra();
            if (localExtra == null) {
                // With no existing extra, the caller's map itself is installed, so later changes
                // to localExt show up on the message. Otherwise the entries are merged into the
                // existing map, overwriting equal keys.
                localExtra = localExt;
            } else {
                localExtra.putAll(localExt);
            }
            ((AtmMessageElement) messageElement).setLocalExtra(localExtra);
        }
    }

    /**
     * <p>copyFile.</p>
     *
     * @param inputStream a {@link InputStream} object
     * @param fileStr     a {@link String} object
     * @return a boolean
     */
    public static boolean copyFile(InputStream inputStream, String fileStr) {
        // An empty path returns false before anything is opened.
        if (TextUtils.isEmpty(fileStr)) {
            return false;
        }
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(fileStr);
            // Reads in chunks of 8092 bytes until read returns -1 at the end of the stream.
            byte[] buf = new byte[8092];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                fileOut.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            // Any failure returns false, including a null inputStream that fails on its first
            // read. Bytes already written stay in the file.
            return false;
        } finally {
            // Both streams are closed here, so the caller's input stream is consumed and closed
            // whatever the result. Errors on close are ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException e) {
            }

        }
    }

    /**
     * <p>getExtension.</p>
     *
     * @param filename a {@link String} object
     * @return a {@link String} object
     */
    public static String getExtension(String filename) {
        // A null name gives null, and a name with no extension gives "". "dir/photo.jpg" gives
        // "jpg" and "archive.tar.gz" gives "gz".
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return "";
        } else {
            return filename.substring(index + 1);
        }
    }

    /**
     * <p>indexOfExtension.</p>
     *
     * @param filename a {@link String} object
     * @return a int
     */
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(filename);
        // A dot before the last separator belongs to a directory: in "a.b/file" the dot is at 1
        // and the separator at 3, so -1 is returned.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * <p>indexOfLastSeparator.</p>
     *
     * @param filename a {@link String} object
     * @return a int
     */
    public static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        // The larger of the two indexes is the last separator of either style, or -1 when there is
        // none.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * <p> AIMMessage 判重 </p>
     *
     * @param thisMsg 待判断的消息
     * @param thatMsg 对标的已保存/存在(显示的消息)
     * @return true, 重复(是同一条消息); false, 未重复
     */
    public static boolean isSameMessage(AIMMessage thisMsg, AIMMessage thatMsg) {
        // A missing message never matches.
        if (thisMsg == null || thatMsg == null) {
            return false;
        }
        // When both mids exist, only the mids decide. Otherwise localids are tried before the
        // mids. For example, this mid "m1", that mid empty and localids "l1" and "l2" reach the
        // final mid check and give false.
        if (!TextUtils.isEmpty(thisMsg.mid) && !TextUtils.isEmpty(thatMsg.mid)) {
            // mid ok
        } else {
            // mid 为空时,需要判断localid
            if (TextUtils.isEmpty(thisMsg.localid) && TextUtils.isEmpty(thatMsg.localid)) {
                // With a mid missing on either side, two empty localids count as the same message,
                // and equal non-empty localids match too.
                return true;
            } else if (!TextUtils.isEmpty(thisMsg.localid) && thisMsg.localid.equals(thatMsg.localid)) {
                return true;
            }
        }
        // mid
        return !TextUtils.isEmpty(thisMsg.mid) && thisMsg.mid.equals(thatMsg.mid);
    }

    public static boolean isSystemMessage(ImMessage msg) {
        // True when any of the three sources marks the message as system. The element and its
        // extra info must not be null.
        return msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_SYSTEM
                || HermesAtmUtils.isLocalSystemMessage(msg)
                || msg.getMessageElement().getExtraInfo().getBasicMessageInfo().isSystemMessage();
    }

    /**
     * 从后往前查找 secondElements 中与 firstElements 首条相同的消息，截取其之前的部分
     *
     * @param firstElements first elements
     * @param secondElements second elements
     * @return second elements left after removing duplicates
     **/
    public static List<AIMMessage> removeDuplicateMessages(List<AIMMessage> firstElements, List<AIMMessage> secondElements) {
        // firstElements must not be empty, since its first message is the anchor. The scan runs
        // from the end, so the last match is used: anchor C with second list [A, B, C, D] gives
        // [A, B].
        int duplicatePosition = -1;
        AIMMessage messageFirst = firstElements.get(0);
        for (int i = secondElements.size() - 1; i >= 0; i--) {
            AIMMessage messageSecond = secondElements.get(i);
            if (isSameMessage(messageFirst, messageSecond)) {
                duplicatePosition = i;
                break;
            }
        }
        if (duplicatePosition >= 0) {
            // subList returns a view backed by secondElements, so later structural changes to that
            // list leave the result unusable.
            secondElements = secondElements.subList(0, duplicatePosition);//left messages
        }
        if (ImLog.debug()) {
            boolean hasRemoved = duplicatePosition >= 0;
            ImLog.eMsg(TAG, "removeDuplicateMessages hasRemoved=" + hasRemoved + ",newSize=" + secondElements.size());
        }
        return secondElements;
    }

    // 判断两个 elements 是否一样
    public static boolean sameImMessage(ImMessage sourceElement, ImMessage targetElement) {
        // Mirrors isSameMessage for ImMessage, with getId in the role of the mid and getClientId
        // in the role of the localid. Two messages that both lack a client id count as the same
        // whenever either server id is missing.
        if (sourceElement == null || targetElement == null) {
            return false;
        }
        // 服务端ID
        if (!TextUtils.isEmpty(sourceElement.getId()) && !TextUtils.isEmpty(targetElement.getId())) {
            //使用服务端ID
        } else {
            // 发送方ID
            if (TextUtils.isEmpty(sourceElement.getClientId()) && TextUtils.isEmpty(targetElement.getClientId())) {
                //发送方ID都为空，视为同一个
                return true;
            } else {
                if (!TextUtils.isEmpty(sourceElement.getClientId()) && sourceElement.getClientId().equals(targetElement.getClientId())) {
                    //发送方ID相同
                    return true;
                }
            }
        }
        //服务端id不一样，认为不是一样的elements
        return !TextUtils.isEmpty(sourceElement.getId()) && sourceElement.getId().equals(targetElement.getId());
    }

    // old Message and new Message Message remove duplicate message
    public static List<ImMessage> removeDuplicatePrevious(List<ImMessage> sourceElements, List<ImMessage> targetElements) {
        // Same as removeDuplicateMessages for ImMessage. sourceElements must not be empty, and
        // targetElements is cut to the part before its last message matching the first source
        // message.
        int duplicatePosition = -1;
        ImMessage sourceMessage = sourceElements.get(0);
        for (int i = targetElements.size() - 1; i >= 0; i--) {
            ImMessage targetMessage = targetElements.get(i);
            if (sameImMessage(sourceMessage, targetMessage)) {
                duplicatePosition = i;
                break;
            }
        }
        if (duplicatePosition >= 0) {
            targetElements = targetElements.subList(0, duplicatePosition);//left targetElements
        }
        if (ImLog.debug()) {
            boolean hasRemoved = duplicatePosition >= 0;
            ImLog.eMsg(TAG, "removeDuplicatePrevious hasRemoved=" + hasRemoved + ",newSize=" + targetElements.size());
        }
        return targetElements;
    }

    // old Message and new Message Message remove duplicate message
    public static List<ImMessage> removeDuplicateNext(List<ImMessage> sourceElements, List<ImMessage> targetElements) {
        int duplicatePosition = -1;
        // Mirror image of removeDuplicatePrevious: the last source message is the anchor and the
        // scan runs forward, keeping only what follows the first match. A source ending in B with
        // target [A, B, C] gives [C].
        ImMessage sourceMessage = sourceElements.get(sourceElements.size() - 1);
        for (int i = 0; i < targetElements.size(); i++) {
            ImMessage targetMessage = targetElements.get(i);
            if (sameImMessage(sourceMessage, targetMessage)) {
                duplicatePosition = i;
                break;
            }
        }
        if (duplicatePosition >= 0) {
            // With no match, the whole target list comes back unchanged.
            targetElements = targetElements.subList(duplicatePosition + 1, targetElements.size());//left targetElements
        }
        if (ImLog.debug()) {
            boolean hasRemoved = duplicatePosition >= 0;
            ImLog.eMsg(TAG, "removeDuplicateNext hasRemoved=" + hasRemoved + ",newSize=" + targetElements.size());
        }
        return targetElements;
    }

}
