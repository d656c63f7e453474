/*
 * Bundles chat-screen helpers that share no data flow: they parse chat route URIs for tracking and
 * scene info, build media assets and local tip messages, check ids, show confirm dialogs and send
 * tracking events. A few switches and guide counters are read once from preferences or remote
 * config and then kept in static fields for the life of the process. Most methods are stateless
 * and can be called in any order; only the cached flags depend on their first read.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.support.base.model.IMQuoteMessageInfo;
import android.alibaba.support.base.model.ImQuoteMessage;
import android.alibaba.support.func.AFunc1;
import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioConfirmDialog;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.ChattingActivityV2;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.impl.TimeChattingItem;
import com.alibaba.hermes.im.sdk.pojo.ContactUserDeviceInfo;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.MediaAsset;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.im.MsgSceneInfo;
import com.alibaba.im.common.model.media.FileChooserItem;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.im.common.view.FreeBlockCardView;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.openim.IMEnvironment;
import com.alibaba.openatm.openim.service.PaasMessageFactory;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import unnamed.FirebaseTrackHelper;
import unnamed.PreferenceHelper;
import unnamed.DensityUtil;
import unnamed.ReflectionUtils;
import unnamed.ToastHelper;

/**
 * 专门放业务相关的工具类
 */
public class HermesBizUtil {

    private static final String TAG = "HermesBizUtil";

    /**
     * Uses a fixed window of 2 * 60 * 1000 = 120000 ms. A message sent 119 s ago gives false and
     * one sent 120 s ago gives true; a send time later than the device clock gives a negative
     * difference and so false.
     */
    public static boolean isOutOfRecallTime(long sendTimestamp) {
        long now = System.currentTimeMillis();
        return now - sendTimestamp >= 2 * 60 * 1000;
    }

    /**
     * True for a null or empty id and for the literal "0"; any other value, including blanks,
     * gives false.
     */
    public static boolean isCompanyDisk(String cDiskFileId) {
        return TextUtils.isEmpty(cDiskFileId) || "0".equals(cDiskFileId);
    }

    /**
     * 会话中只有本地的安全提示或欢迎消息（前面可带一个时间项）时返回 true，表示会话可以自动删除
     */
    public static boolean autoDeleteConversation(List<ChattingMultiItem<ImMessage>> multiItemList) {
        // Only one or two items qualify. With two items the first must be a TimeChattingItem; the
        // last item's message must be local and be either a secure tip or a welcome message. For
        // example [time, local welcome] gives true, while [welcome, text] or any three-item list
        // gives false.
        if (multiItemList == null) {
            return false;
        }
        int size = multiItemList.size();
        if (size >= 1 && size <= 2) {
            if (size > 1) {
                if (!(multiItemList.get(0) instanceof TimeChattingItem)) {
                    return false;
                }
            }
            ChattingMultiItem<ImMessage> lastMultiItem = multiItemList.get(size - 1);
            if (null == lastMultiItem) {
                return false;
            }
            ImMessage imMessage = lastMultiItem.getData();
            if (imMessage != null && imMessage.isLocalMsg()) {
                return HermesAtmUtils.isSecureTipsMessage(imMessage) || HermesAtmUtils.isWelcomeMessage(imMessage);
            }
        }
        return false;
    }

    /**
     * Builds a query string without URL-encoding the values. For cardType 9, bizId "42", from "a",
     * to "b" the result is "fromUid=a&toUid=b&id=42&orderId=42&showType=refer_layer_2"; any other
     * card type leaves out the orderId pair.
     */
    public static String getReplyBizCard(int cardType, String bizId, String fromAliId, String toAliId) {
        StringBuilder builder = new StringBuilder();
        builder.append("fromUid=");
        builder.append(fromAliId);
        builder.append("&toUid=");
        builder.append(toAliId);
        builder.append("&id=");
        builder.append(bizId);
        if (cardType == 9) {
            builder.append("&orderId=");
            builder.append(bizId);
        }
        builder.append("&showType=");
        builder.append("refer_layer_2");
        return builder.toString();
    }

    public static TimeZone getTargetLocale(ContactUserDeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.appInfoList == null || deviceInfo.appInfoList.isEmpty()) {
            return null;
        }

        String timezone = null;
        // Takes the first app entry with a non-empty timezone and ignores the rest. If none has
        // one, null is returned rather than a default zone. TimeZone.getTimeZone maps an unknown
        // id to GMT.
        for (ContactUserDeviceInfo.AppDevicesInfo appDevicesInfo : deviceInfo.appInfoList) {
            if (!TextUtils.isEmpty(appDevicesInfo.timezone)) {
                timezone = appDevicesInfo.timezone;
                break;
            }
        }
        if (TextUtils.isEmpty(timezone)) {
            return null;
        }
        return TimeZone.getTimeZone(timezone);
    }

    public static void trackGoogleFirebase(Context context, String routerUrl) {
        // Every route or event sent through these two helpers carries the current app language
        // setting key as "page_language".
        FirebaseTrackHelper.trackRoute(context, new TrackMap("page_language", LanguageInterface.getInstance().getAppLanguageSettingKey()), routerUrl);
    }

    public static void firebaseTrack(Context context, String eventName) {
        FirebaseTrackHelper.trackEvent(context, new TrackMap("page_language", LanguageInterface.getInstance().getAppLanguageSettingKey()), eventName);
    }

    /**
     * Starts at 0 so the first call loads from preferences. The getter treats 0 as not loaded, so
     * while the stored count is 0 it reads preferences again on each call.
     */
    private static Integer sCloseNotesInformationGuideNum = 0;
    private static Boolean sHasCloseNotesInformationGuide;

    public static int getCloseNotesInformationGuideNum() {
        if (sCloseNotesInformationGuideNum == null || sCloseNotesInformationGuideNum == 0) {
            sCloseNotesInformationGuideNum = PreferenceHelper.getIntWithDefault(SourcingBase.getInstance().getApplicationContext(), "numShowNotesInformationGuide", 0);
        }
        return sCloseNotesInformationGuideNum;
    }

    public static boolean hasCloseNotesInformationGuide() {
        // Null means not yet loaded. After the first read the cached value is returned, and
        // markHasCloseNotesInformationGuide keeps the cache and the preference in step.
        if (sHasCloseNotesInformationGuide == null) {
            sHasCloseNotesInformationGuide = PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), "hasCloseNotesInformationGuide", false);
        }
        return sHasCloseNotesInformationGuide;
    }

    /**
     * 记录已关闭备注信息引导，并持久化
     */
    private static void markHasCloseNotesInformationGuide() {
        sHasCloseNotesInformationGuide = true;
        PreferenceHelper.putBoolean(SourcingBase.getInstance().getApplicationContext(), "hasCloseNotesInformationGuide", true);
    }

    /**
     * Null until first read; holds how many times the meeting caption guide has been shown.
     */
    private static Integer sShowMeetingCaptionGuideNum = null;

    public static boolean shouldShowMeetingCaptionGuide() {
        if (sShowMeetingCaptionGuideNum == null) {
            sShowMeetingCaptionGuideNum = PreferenceHelper.getIntWithDefault(SourcingBase.getInstance().getApplicationContext(), "showCaptionGuideCnt", 0);
        }

        // The guide is shown while fewer than 3 showings are recorded. A stored 2 still shows it
        // once more; after markHasShowMeetingCaptionGuide raises it to 3, it stops.
        return sShowMeetingCaptionGuideNum < 3;
    }

    private static void markHasShowMeetingCaptionGuide() {
        // Starts from 0 if the count was never loaded. Each call adds one and writes the new total
        // back under "showCaptionGuideCnt".
        if (sShowMeetingCaptionGuideNum == null) {
            sShowMeetingCaptionGuideNum = 0;
        }
        sShowMeetingCaptionGuideNum++;
        PreferenceHelper.putInt(SourcingBase.getInstance().getApplicationContext(), "showCaptionGuideCnt", sShowMeetingCaptionGuideNum);
    }

    /**
     * 获取物流回显card的cacheId
     */
    @Nullable
    public static String getLogisticsReplyCardIdBySchema(Activity activity) {
        // Any failure, such as a null activity or intent, is logged and gives null, as does an
        // intent without data or without a "cacheId" parameter.
        try {
            Intent intent = activity.getIntent();
            Uri uri = intent.getData();
            if (uri != null) {
                return uri.getQueryParameter("cacheId");
            }
        } catch (Exception e) {
            ImLog.e(TAG, "getLogisticsReplyCardIdBySchema error=" + e.getMessage());
        }
        return null;
    }

    /**
     * 从打开会话的 schema 中解析消息场景信息：fromBizType 优先，其次 bizType；entrance 也从 schema 中取。
     */
    @Nullable
    public static MsgSceneInfo getMsgExtraSceneByScheme(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }

        // With the switch on, "fromBizType" wins over "bizType" and a scene is built even when
        // both are empty. With it off, only "bizType" is read and the method returns null when
        // that is empty.
        if (ImBizAbUtils.fixMsgExtSceneByScheme()) {
            String bizType = uri.getQueryParameter("fromBizType");
            if (TextUtils.isEmpty(bizType)) {
                bizType = uri.getQueryParameter("bizType");
            }
            String entrance = uri.getQueryParameter("entrance");
            return HermesAtmUtils.buildMsgExtScene(bizType, uri.getQueryParameter("bizId"), entrance);
        } else {
            String bizType = uri.getQueryParameter("bizType");
            if (!TextUtils.isEmpty(bizType)) {
                String entrance = uri.getQueryParameter("entrance");
                return HermesAtmUtils.buildMsgExtScene(bizType, uri.getQueryParameter("bizId"), entrance);
            }
        }
        return null;
    }

    public static MediaAsset buildFileAsset(FileChooserItem item) {
        MediaAsset asset;
        // Videos and images are marked for compression before sending; other files keep their
        // bytes as chosen. Name, extension, formatted size and icon are copied the same way for
        // all three kinds.
        if (item.isVideo()) {
            asset = MediaAsset.createVideo(item.getPath());
            asset.setNeedCompress(true);
        } else if (item.isImage()) {
            asset = MediaAsset.createImage(item.getPath());
            asset.setNeedCompress(true);
        } else {
            asset = MediaAsset.createFile(item.getPath());
        }
        asset.setFileName(item.getName());
        asset.setMimeType(item.getFileExt());
        asset.setFormatSize(item.getFileSize());
        asset.setIconRes(item.getIconRes());
        return asset;
    }

    @NonNull
    public static MediaAsset buildImageOrVideoAsset(ImageVideoItem item, String path) {
        MediaAsset asset;
        // The caller passes the path separately from the item, so the asset points at that path
        // rather than at the item's own source. The raw byte size goes to setFileSize, whereas
        // buildFileAsset uses setFormatSize.
        if (item.isVideo) {
            asset = MediaAsset.createVideo(path);
        } else {
            asset = MediaAsset.createImage(path);
        }
        asset.setFileName(item.getFileName());
        asset.setMimeType(item.getFileExtension());
        asset.setFileSize(item.getDataSize());
        return asset;
    }

    @Nullable
    public static MsgSceneInfo buildMsgExtSceneIfFromRFQ(String entrance, String extMsg) {
        // Only the two quotation-detail entrances produce a scene. The bizId is the quotationId
        // inside extMsg's customRfqInfo; a missing or unparsable extMsg, or missing quote info,
        // still returns a "quotation" scene with an empty bizId.
        if ("RFQDetail".equals(entrance) || "RFQ_Quotation_Detail".equals(entrance)) {
            String bizId = "";
            if (!TextUtils.isEmpty(extMsg)) {
                try {
                    ImQuoteMessage quoteMessage = JsonMapper.json2pojo(extMsg, ImQuoteMessage.class);
                    if (quoteMessage != null) {
                        IMQuoteMessageInfo qrfqInfo = quoteMessage.customRfqInfo;
                        if (qrfqInfo != null) {
                            bizId = qrfqInfo.quotationId;
                        }
                    }
                } catch (Exception e) {
                    ImLog.eMsg("buildMsgExtSceneIfFromRFQ", "parse extMsg error=" + e.getMessage());
                }
            }
            MsgSceneInfo sceneInfo = new MsgSceneInfo();
            sceneInfo.bizType = "quotation";
            sceneInfo.bizId = bizId;
            sceneInfo.entrance = entrance;
            return sceneInfo;
        }
        return null;
    }

    @NonNull
    public static TrackMap buildOpenChatFromArgs(Uri uri) {
        return buildOpenChatFromArgs(uri, null);
    }

    /**
     * 把 fromPage 和 bizType 拼装成 uniqueFrom，用于区分同一个入口打开的不同会话。
     * @param oldFromPage 如果已传入 fromPage，那优先取这个值
     */
    @NonNull
    public static TrackMap buildOpenChatFromArgs(Uri uri, @Nullable String oldFromPage) {
        // With no URI, only the caller's fromPage can be reported, and an empty one gives an empty
        // map.
        if (uri == null) {
            if (TextUtils.isEmpty(oldFromPage)) {
                return new TrackMap();
            }
            return new TrackMap("fromPage", oldFromPage);
        }
        String fromPage = oldFromPage;
        if (TextUtils.isEmpty(fromPage)) {
            fromPage = OpenChatUtil.getFromPage(uri);
        }
        // Here "bizType" is read before "fromBizType", the reverse of getMsgExtraSceneByScheme
        // when its switch is on. For fromPage "detail" and neither parameter present, uniqueFrom
        // is "detail__" and fromBizType is recorded as null.
        String bizType = uri.getQueryParameter("bizType");
        if (TextUtils.isEmpty(bizType)) {
            bizType = uri.getQueryParameter("fromBizType");
        }
        String uniqueFrom = uniqueFrom(fromPage, bizType);
        return new TrackMap("uniqueFrom", uniqueFrom).addMap("fromPage", fromPage).addMap("fromBizType", bizType);
    }

    @Deprecated
    @Nullable
    public static String supportTranslateCard(int cardType, String llmContext) {
        // Ignores both arguments and returns null on every call.
        return null;
    }

    /**
     * 拼接 fromPage 和 bizType，null 按空串处理，不会返回 null
     */
    @NonNull
    public static String uniqueFrom(@Nullable String fromPage, @Nullable String bizType) {
        // Nulls become empty strings, so uniqueFrom("store", null) gives "store__" and two nulls
        // give "__".
        if (fromPage == null) {
            fromPage = "";
        }
        if (bizType == null) {
            bizType = "";
        }
        return fromPage + "__" + bizType;
    }

    /**
     * Debug 环境下提示 Id 转换失败，可复制路由
     */
    public static void showOpenChatIdConvertErrorForDebug(Context context, Uri uri, String targetId, @Nullable Exception exception) {
        // Nothing is shown unless ImLog reports a debug build.
        if (!debugEnv()) {
            return;
        }
        String uriText = "";
        // With no URI, the route text falls back to the hosting activity's intent data. A
        // non-activity context leaves it empty, and the dialog then shows only the error part.
        if (uri == null) {
            if (context instanceof Activity){
                uriText = ((Activity) context).getIntent().getDataString();
            }
        } else {
            uriText = uri.toString();
        }
        AccioConfirmDialog dialog = new AccioConfirmDialog(context);
        dialog.setPositiveText("复制路由并关闭");
        dialog.setDialogTitle("(DEBUG) Id 转换失败！请求参数 id=" + targetId);
        // The lambda needs an effectively final copy of the text, because uriText is reassigned
        // above.
        final String finalText = uriText;
        dialog.setContent(uriText + "\n,error=" + (exception == null ? "" : exception.getMessage()));
        dialog.setOnDialogClickListener(which -> {
            HermesUtils.copyText(context, finalText);
            ToastHelper.showToast(context, "已复制");
        });
        dialog.show();
    }

    /**
     * Debug 环境下提示 schema 参数错误，可复制路由
     */
    public static void showOpenChatSchemaErrorForDebug(Context context, Uri uri) {
        if (!debugEnv()) {
            return;
        }
        AccioConfirmDialog dialog = new AccioConfirmDialog(context);
        dialog.setPositiveText("复制路由并关闭");
        dialog.setDialogTitle("(DEBUG)参数错误！请确定 targetAliId、fromPage、chatToken 是否缺失");
        // The URI must be non-null here, since both the content and the copy action call toString
        // on it.
        dialog.setContent(uri.toString());
        dialog.setOnDialogClickListener(which -> {
            HermesUtils.copyText(context, uri.toString());
            ToastHelper.showToast(context, "已复制");
        });
        dialog.show();
    }

    public static boolean debugEnv() {
        return ImLog.debug();
    }

    public static boolean isChatRouter(String pageUniqueId) {
        if (TextUtils.isEmpty(pageUniqueId)) {
            return false;
        }
        return pageUniqueId.contains("//atmTalking?") || pageUniqueId.endsWith("//atmTalking");
    }

    public static String getChatProductId(Uri uri) {
        if (uri == null) {
            return null;
        }
        return uri.getQueryParameter("productId");
    }

    public static int getCardTypeBySchema(Activity activity) {
        try {
            // Delegates to the Uri overload; a null activity or intent ends in the catch and gives
            // 0.
            return getCardTypeBySchema(activity.getIntent().getData());
        } catch (Exception e) {
            ImLog.e(TAG, "getCardTypeBySchema error=" + e.getMessage());
        }
        return 0;
    }

    public static int getCardTypeBySchema(Uri uri) {
        try {
            // A missing or empty "cardType" gives 0, and a non-numeric value such as "abc" fails
            // parseInt and also gives 0, so 0 stands for both no card type and an unreadable one.
            // "12" gives 12.
            final String strValue = uri != null ? uri.getQueryParameter("cardType") : null;
            if (TextUtils.isEmpty(strValue)) {
                return 0;
            }
            return Integer.parseInt(strValue);
        } catch (Exception e) {
            ImLog.e(TAG, "getCardTypeBySchema error=" + e.getMessage());
        }
        return 0;
    }

    @Nullable
    public static String getChatArgsFromPage(@NonNull Uri uri, @Nullable String oldFromPage) {
        // The URI's own fromPage wins. Without it, an old fromPage of "exhibition" is kept;
        // otherwise "entrance" is used, which may be null.
        String fromPage = uri.getQueryParameter("fromPage");
        if (TextUtils.isEmpty(fromPage)) {
            if ("exhibition".equals(oldFromPage)) {
                return "exhibition";
            }
            return uri.getQueryParameter("entrance");
        }
        return fromPage;
    }

    /**
     * Fills the caller's map in place and returns that same map. The null key needs a map that
     * accepts null keys, such as HashMap; both the empty and the null source page map to "Chat".
     */
    public static Map<String, String> buildFromPageMap(Map<String, String> jumpChatFromPageMap) {
        jumpChatFromPageMap.put("product_detail", "detail");
        jumpChatFromPageMap.put("shortVideo", "shortVideo");
        jumpChatFromPageMap.put("store", "miniSite");
        jumpChatFromPageMap.put("exhibition", "exhibition");
        jumpChatFromPageMap.put("showroom", "showroom");
        jumpChatFromPageMap.put("", "Chat");
        jumpChatFromPageMap.put(null, "Chat");
        return jumpChatFromPageMap;
    }

    public static boolean isChatEva(String contactAliId) {
        // Compares against three fixed ids only; any other value, including null, gives false.
        return "2217942420940".equals(contactAliId) || "cn1568345572sfql".equals(contactAliId) || "enaliintcn1568345572sfql".equals(contactAliId);
    }


    public static boolean jumpBusinessCardPageForResult(Context context, boolean showCompanyName, boolean showCertifications) {
        // Opens the business card page for result with request code 9934; the caller's activity
        // receives the result under that code.
        if (context instanceof Activity) {
            RouteConfig.getInstance().getRouter().jumpPageForResult((Activity) context, "enalibaba://business_card?showCompanyName=" + showCompanyName + "&showEmailAddress=true&showCertifications=" + showCertifications, null, 9934);
            return true;
        } else {
            // A non-activity context throws in debug builds so the mistake shows at once. In
            // release builds it only reports a monitor event, and the method returns false.
            if (ImLog.debug()) {
                throw new IllegalArgumentException("Context must be activity");
            } else {
                ImUtils.monitorUT("ImJumpBusinessCardPageMonitor", new TrackMap("error", "ContextMustBeActivity"));
            }
        }
        return false;
    }

    public static boolean checkLoginFailedBeforeSendMsg(String senderAliId) {
        // True when the engine for this sender id reports no login, meaning sending should be
        // stopped before it starts.
        return !ImEngine.withAliId(senderAliId).getLoginService().isLogin();
    }

    public static ImMessage createLocalNoHistoryHintMessage(String userId, String content) {
        ImMessage tipsMessage = HermesAtmUtils.createLocalSystemMessage(null, userId, content);
        // Flags the tip through the message's local extra map, which must be mutable, so
        // history-hint tips can be told apart from other local system messages.
        Map<String, String> localExt = tipsMessage.getMessageElement().getLocalExtra();
        localExt.put("isHistoryHintMessage", "true");
        return tipsMessage;
    }

    public static boolean isSysMsgOrAutoReception(ImMessage iMessage) {
        // System-style messages return early. Otherwise the auto-reception flag is read through a
        // chain of getters, and any exception on the way, such as a missing basic info, is treated
        // as false.
        if (HermesUtils.isSystemStyle(iMessage)) {
            return true;
        }

        IcbuMessageExtraInfo icbuMessageExtraInfo = HermesAtmUtils.getExtraInfo(iMessage);
        if (icbuMessageExtraInfo != null) {
            try {
                if (icbuMessageExtraInfo.getBasicMessageInfo().getExtParams().isAutoReception()) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static Boolean sLoginFailedNoSendMsg = null;
    public static boolean loginFailedNoSendMsg() {
        // Decided once per process and then cached. A missing config group gives true; inside the
        // group only a "loginFailedNoSend" value of exactly "0" gives false, so an absent key also
        // gives true.
        if (sLoginFailedNoSendMsg != null) {
            return sLoginFailedNoSendMsg;
        }
        Map<String, String> sendImageConfigs = OrangePlatform.getConfigs("sendImageConfigs");
        if (sendImageConfigs != null) {
            sLoginFailedNoSendMsg = !"0".equals(sendImageConfigs.get("loginFailedNoSend"));
            return sLoginFailedNoSendMsg;
        }
        sLoginFailedNoSendMsg = true;
        return true;
    }

    public static void showPostOrderAlertDialog(final Activity topActivity, Bundle extra, @NonNull final AFunc1<Pair<String, String>> callback) {
        // Each precondition failure reports null to the callback at once: a non-base or finishing
        // activity, a non-map "params" entry, or an empty productId or contactId.
        if (!(topActivity instanceof ParentBaseActivity) || topActivity.isFinishing()) {
            callback.call(null);
            return;
        }
        final ParentBaseActivity chatAct = (ParentBaseActivity) topActivity;
        final Object paramsObj = extra.get("params");
        if (!(paramsObj instanceof Map)) {
            callback.call(null);
            return;
        }
        Map params = (Map) paramsObj;
        final String productId = (String) params.get("productId");
        String companyLoginId = (String) params.get("contactId");
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(companyLoginId)) {
            callback.call(null);
            return;
        }
        //把登陆Id转换成 aliId
        ImIdHelper.getInstance().asyncFetchAliIdByLoginId(companyLoginId, new TrackFrom("showPostOrder"), new AFunc1<String>() {
            @Override
            public void call(String companyAliId) {
                // An empty alias id from the lookup also ends with null, so the caller always
                // learns that no order draft will be started.
                if (TextUtils.isEmpty(companyAliId)) {
                    callback.call(null);
                    return;
                }
                // The dialog is shown on whichever activity is on top when the lookup returns,
                // falling back to the chat activity. Strings and tracking still come from the chat
                // activity.
                Activity top = ActivityTraceHelper.getInstance().getTopActivity().get();
                AccioConfirmDialog dialog = new AccioConfirmDialog(top != null ? top : chatAct);
                dialog.setDialogTitle(chatAct.getString(R.string.im_trade_process_order_draft));
                dialog.setContent(chatAct.getString(R.string.im_trade_process_order_alert_title));
                dialog.setPositiveText(chatAct.getString(R.string.common_yes));
                dialog.setNegativeText(chatAct.getString(R.string.common_no));
                // The dialog cannot be cancelled, so it closes only through its buttons and the
                // callback gets an answer from the click.
                dialog.setCancelable(false);
                dialog.setOnDialogClickListener(new AccioConfirmDialog.OnDialogClickListener() {
                    @Override
                    public void onDialogClick(int which) {
                        // -1 matches DialogInterface.BUTTON_POSITIVE. On confirm, a top page that
                        // is not the chat screen is finished so the user returns to chat, and the
                        // callback receives productId and the resolved alias id.
                        if (which == -1) {
                            dialog.dismiss();
                            if (top != null && !(top instanceof ChattingActivityV2)) {
                                top.finish();
                            }
                            callback.call(new Pair<>(productId, companyAliId));
                            BusinessTrackInterface.getInstance().trackClick(chatAct.getPageInfo(), "2020MC_InviteSellerStartOrder_Comfirm");
                        } else {
                            dialog.dismiss();
                            callback.call(null);
                            BusinessTrackInterface.getInstance().trackClick(chatAct.getPageInfo(), "2020MC_InviteSellerStartOrder_Cancel");
                        }
                    }
                });
                dialog.show();
                BusinessTrackInterface.getInstance().trackExposure(chatAct.getPageInfo(), "2020MC_InviteSellerStartOrder_Show", "600", null);
            }
        });
    }

    public static boolean checkAndProcessClickBack(ParentSecondaryActivity activity, float x, float y) {
        try {
            // Reads Toolbar's private nav button by reflection. Its left, top, right and bottom
            // are relative to the toolbar, so x and y are compared in that space; a touch outside
            // the button returns false without handling back.
            Toolbar toolbar = activity.getToolbar();
            Field fNavButtonView = ReflectionUtils.getDeclaredField(toolbar, "mNavButtonView");
            if (fNavButtonView == null) {
                throw new RuntimeException("reflect no navButtonField");
            }
            fNavButtonView.setAccessible(true);
            Object navButtonView = fNavButtonView.get(toolbar);
            if (!(navButtonView instanceof ImageButton)) {
                throw new RuntimeException("reflect no navButton");
            }
            ImageButton navButton = (ImageButton) navButtonView;
            if (x < navButton.getLeft() || x > navButton.getRight() || y < navButton.getTop() || y > navButton.getBottom()) {
                return false;
            }
            activity.getOnBackPressedDispatcher().onBackPressed();
            return true;
        } catch (Exception e) {
            // 反射失败时按左上角 56dp 区域判断
            double dpiSize = DensityUtil.dip2px(activity, 56.0F);
            if (x >= 0 && x <= dpiSize && y >= 0 && y <= dpiSize) {
                activity.getOnBackPressedDispatcher().onBackPressed();
                return true;
            }
        }
        return false;
    }

    public static void checkChatActivityBackground(final Activity activity) {
        try {
            // Compares the window's current background color with the screen background resource.
            // Only when both are plain colors and they differ, and the switch allows it, is the
            // resource put back and a monitor event sent.
            final Drawable bgDr = activity.getWindow().getDecorView().getBackground();
            final Drawable bgRes = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.bg_windows_screen, activity.getTheme());
            if (bgDr instanceof ColorDrawable && bgRes instanceof ColorDrawable) {
                if (((ColorDrawable) bgDr).getColor() != ((ColorDrawable) bgRes).getColor()) {
                    if (resetChatBgColor()) {
                        activity.getWindow().setBackgroundDrawable(bgRes);
                        ImUtils.monitorUT("CheckChatBackgroundMonitor", new TrackMap());
                    }
                }
            }
        } catch (Throwable e) {
            ImLog.e(TAG, "checkChatActivityBackground error=" + e.getMessage());
        }
    }

    private static Boolean sResetChatBgColor = null;

    private static boolean resetChatBgColor() {
        // Read from remote chat config on first use, with true as the default, and kept for the
        // rest of the process.
        if (sResetChatBgColor == null) {
            //不需要每次都判断灰度，可以懒初始化啦
            sResetChatBgColor = ImBizAbUtils.enableByOrangeChatConfig("resetChatBgColor", true);
        }
        return sResetChatBgColor;
    }

    public static void resumeChatImage(View itemView) {
        // Walks the whole view tree depth-first and resumes every LoadableImageView it finds,
        // including those inside cards.
        if (itemView instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) itemView;
            int childCount = parentView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = parentView.getChildAt(i);
                resumeChatImage(childView);
            }
        } else if (itemView instanceof LoadableImageView) {
            ((LoadableImageView) itemView).resume();
        }
    }

    public static void pauseChatImage(View itemView) {
        // Card views and all their children are skipped, so their images keep loading while the
        // other images in the item are paused.
        if (itemView instanceof FreeBlockCardView) { //卡片不处理
            return;
        }
        if (itemView instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) itemView;
            int childCount = parentView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = parentView.getChildAt(i);
                pauseChatImage(childView);
            }
        } else if (itemView instanceof LoadableImageView) {
            ((LoadableImageView) itemView).pause();
        }
    }

    public static void showRefuseTAConfirmDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AccioConfirmDialog dialog = new AccioConfirmDialog(activity);
        dialog.setPositiveText(activity.getResources().getString(R.string.common_ok));
        // Only the OK button is shown and the dialog cannot be cancelled, so the user must
        // acknowledge it. The tap that opened it is tracked on the "Chat" page.
        dialog.setNegativeText(null).setCancelable(false);
        dialog.setDialogTitle(activity.getResources().getString(R.string.messenger_chatlist_lastassurance));
        dialog.setContent(activity.getString(R.string.chat_guarantee_learnmore_content));
        dialog.show();
        BusinessTrackInterface.getInstance().trackClick(new PageTrackInfo("Chat"), "OfflineOrderLearnClick");
    }

    /**
     * 检查加载消息用的会话 id 是否合法
     *
     * @param cId              需要检测的 cId
     * @param senderAliId      发送者的id
     * @param targetInfoMail   目标者登录Id
     */
    public static boolean checkChatLoadMsgsCIdValid(String cId, String senderAliId, String targetInfoMail) {
        // The id must be longer than or as long as "@"+domain, contain no "%", and end with that
        // suffix.
        String domain = "@" + IMEnvironment.getDomain();
        if (cId == null || cId.length() < domain.length()) {
            return false;
        }
        //如果包含这个，肯定是不规则的会话id
        if (cId.contains("%")) {
            return false;
        }
        if (!cId.endsWith(domain)) {
            return false;
        }

        // The sender id must contain digits only.
        if (!ImUtils.isDigitsOnly(senderAliId)) {
            return false;
        }
        // Only hyphenated ids pass. They must end with "11011" plus the domain, have an all-digit
        // target, and contain both the sender and the target id as substrings. For example
        // "111-222-11011" plus the domain, with sender "111" and target "222", gives true, while
        // an id with no hyphen always gives false.
        if (cId.contains("-")) {
            if (cId.endsWith("11011" + domain) && ImUtils.isDigitsOnly(targetInfoMail)) {
                if (cId.contains(senderAliId) && cId.contains(targetInfoMail)) {//如果不包含，那是异常会话
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Builds a text message aimed only at a conversation id. The LOCAL_SYSTEM_MSG_CONTENT flag and
     * setLocalMsg mark it as a local tip rather than a message to send.
     */
    public static ImMessage createSendTranslateTipsMessage(String conversationId, String msgContent) {
        Map<String, String> extPairs = new HashMap<>();
        extPairs.put("LOCAL_SYSTEM_MSG_CONTENT", "true");

        ImTarget target = ImTarget.create(null, null, conversationId);
        ImMessage message = PaasMessageFactory.createTextMessage(null, target, msgContent, null,
                extPairs);
        message.setLocalMsg(true);
        return message;
    }

    public static void trackFloatCardExposure(FbBizCard bizCard, TrackPageInfo pageInfo) {
        // The card's data must hold "actionEvent" as a JSONObject; if it or its actionParams is
        // missing, nothing is tracked.
        JSONObject actionEvent = (JSONObject) bizCard.data.get("actionEvent");
        if (actionEvent == null) {
            return;
        }
        JSONObject actionParams = actionEvent.getJSONObject("actionParams");
        if (actionParams == null) {
            return;
        }
        String actionName = actionEvent.getString("actionName");
        String bizId = actionParams.getString("bizId");
        String cardType = actionParams.getString("cardType");
        // hasAction is "1" only for a non-empty actionName, and actionType is added only in that
        // case.
        TrackMap trackMap = new TrackMap("bizId", bizId)
                .addMap("cardType", cardType)
                .addMap("spm", "a271p.8146839.chat.stickDealCard")
                .addMap("hasAction", TextUtils.isEmpty(actionName) ? "0" : "1")
                .addMap("actionText", bizCard.data.getString("actionText"))
                .addMap("desc", bizCard.data.getString("desc"));
        if (!TextUtils.isEmpty(actionName)) {
            trackMap.addMap("actionType", actionParams.getString("type"));
        }
        BusinessTrackInterface.getInstance().trackExposure(pageInfo, "2020MC_ChatStickDealCard_Show", "600", trackMap);
    }

    public static void trackFloatCardClick(@Nullable JSONObject actionParams, String actionType, TrackPageInfo pageInfo, @Nullable TrackMap trackMap) {
        TrackMap map;
        // A map passed in is filled in place rather than copied, so the caller's TrackMap gains
        // these keys.
        if (trackMap == null) {
            map = new TrackMap();
        } else {
            map = trackMap;
        }
        map.addMap("actionType", actionType)
                .addMap("spm", "a271p.8146839.chat.stickDealCard");
        // Without action params the click is still reported, under the plain click event, with
        // clickError set to "NoActionParams".
        if (actionParams == null) {
            map.addMap("clickError", "NoActionParams");
            BusinessTrackInterface.getInstance().trackClickWithParams(pageInfo, "2020MC_ChatStickDealCard_Click", map);
            return;
        }
        map.addMap("bizId", actionParams.getString("bizId"))
                .addMap("actionUrl", actionParams.getString("url"));
        String cardType = actionParams.getString("cardType");
        if (!TextUtils.isEmpty(cardType)) {
            map.addMap("cardType", cardType);
        }
        // "self" clicks go to the card click event; every other action type goes to the
        // action-click event.
        if ("self".equals(actionType)) {
            BusinessTrackInterface.getInstance().trackClickWithParams(pageInfo, "2020MC_ChatStickDealCard_Click", map);
        } else {
            BusinessTrackInterface.getInstance().trackClickWithParams(pageInfo, "2020MC_ChatStickDealCard_ActionClick", map);
        }
    }
    @Nullable
    public static String getIdByClickActionParams(JSONObject actionParams) {
        String url = "";
        if (actionParams != null) {
            url = actionParams.getString("url");
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            return uri.getQueryParameter("id");
        } catch (Exception e) {
            ImLog.e(TAG, "getIdByClickActionParams error=" + e.getMessage());
        }
        return null;
    }

    public static boolean isChatEva(String contactIdOrAliId, String targetInfoId) {
        // With a target id present, it must contain the fixed id followed or preceded by a hyphen.
        // Then the contact must be empty or appear inside the target id. Without a target id, the
        // single-argument check decides.
        if (!TextUtils.isEmpty(targetInfoId)) {
            if (targetInfoId.contains("2217942420940-") || targetInfoId.contains("-2217942420940")) {
                return TextUtils.isEmpty(contactIdOrAliId) || targetInfoId.contains(contactIdOrAliId);
            }
            return false;
        }
        return isChatEva(contactIdOrAliId);
    }

    public static void trackChatIntentArgsError(@NonNull Intent intent, String fromPage, String bizType, String error) {
        // Starts from the open-chat trace's error map for the scheme parsing step, so the report
        // is tied to the same trace.
        TrackMap openChatPageMap = ChattingPerformanceTrack.getInstance().getTraceItem("initPreRuntimeEnv")
                .errorTrackMap("parseScheme", -1, "ChatArgsInvalid");
        String argsKey = intent.getDataString();
        if (TextUtils.isEmpty(argsKey)) {
            // 没有 data 时，把 extras 拼成 JSON 风格的字符串上报
            Bundle extras = intent.getExtras();
            // Without URI data, the extras are joined as {"key":"value",...} in keySet order.
            // Nulls become empty strings and nothing is escaped; for a=1 and b=null this gives
            // {"a":"1","b":""}. The last comma is always the one after the final entry, so
            // deleting it closes the object correctly.
            if (extras != null && !extras.isEmpty()) {
                StringBuilder keyBuilder = new StringBuilder("{");
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    keyBuilder.append("\"").append(key).append("\":");
                    keyBuilder.append("\"").append(value == null ? "" : value).append("\",");
                }
                int lastComma = keyBuilder.lastIndexOf(",");
                keyBuilder.deleteCharAt(lastComma);
                keyBuilder.append("}");
                argsKey = keyBuilder.toString();
            }
        }
        // Uses the same fromPage__bizType key as buildOpenChatFromArgs, so error reports can be
        // matched to open events.
        String uniqueFrom = uniqueFrom(fromPage, bizType);
        openChatPageMap.addMap("case", error)
                .addMap("fromPage", fromPage)
                .addMap("schemeUrl", argsKey)
                .addMap("bizType", bizType)
                .addMap("uniqueFrom", uniqueFrom);
        ImUtils.monitorUT("ImArgsMonitor", openChatPageMap);
    }
}
