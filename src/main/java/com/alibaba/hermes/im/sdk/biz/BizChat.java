/*
 * Groups chat-related MTOP requests behind a singleton; each method calls one of two API workers
 * and turns the wrapper into a parsed model, a boolean or an MtopException. It also keeps an
 * in-memory first-page cache of chat history keyed by the concatenated arguments.
 * getChatHistoryTransferReceipt consults that cache before pulling from the network. The map is
 * created on the first write and dropped by clearHistoryFirstPageCache. Failure handling differs
 * per method: some throw on a null or failed response, some return null, and fetchTargetUsersInfo
 * and isTargetIdIfm swallow every exception. getEmailVerifyStatus and catalogProcess run their
 * work through TaskFactory and report to an optional HttpResultListener.
 */
package com.alibaba.hermes.im.sdk.biz;

import android.alibaba.hermesbase.pojo.TmBypass;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.model.LatestChatRelation;
import com.alibaba.hermes.im.presenter.http.BizMtopMsgApi;
import com.alibaba.hermes.im.sdk.api.ImApi;
import com.alibaba.hermes.im.sdk.api.ImApi_ApiWorker;
import com.alibaba.hermes.im.sdk.pojo.AccountInfoByToken;
import com.alibaba.hermes.im.sdk.pojo.ApplyPromotionCoupon;
import com.alibaba.hermes.im.sdk.pojo.BizCardNotificationContent;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryList;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryPeriodList;
import com.alibaba.hermes.im.sdk.pojo.ContactUserDeviceInfo;
import com.alibaba.hermes.im.sdk.pojo.FixInfoResult;
import com.alibaba.hermes.im.sdk.pojo.TargetChatInfos;
import com.alibaba.hermes.im.sdk.pojo.TranslationSupportLanguage;
import com.alibaba.im.common.api.ApiChat;
import com.alibaba.im.common.api.ApiChat_ApiWorker;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.exception.HttpException;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.openim.IMEnvironment;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import unnamed.PreferenceHelper;

public class BizChat {

    /**
     * Holder-based lazy singleton; the two API workers below are created once, together with the
     * instance.
     */
    public static BizChat getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        private static final BizChat INSTANCE = new BizChat();

        private SingletonHolder() {
        }
    }
    private final ApiChat mApiChat = new ApiChat_ApiWorker();
    private final ImApi mImApi = new ImApi_ApiWorker();


    /**
     * Null until the first setChatHistoryFirstPageCache call, and set back to null by
     * clearHistoryFirstPageCache. It is a plain HashMap with no locking in this class.
     */
    private Map<String, ChatHistoryList> mChatHistoryFirstPageCache = null;
    public static final String SCENE_PRE_LOAD = "preLoadConversationRelation";

    private BizChat() {

    }

    @Nullable
    public ChatHistoryList getChatHistoryFirstPageCache(String selfAliId, String targetAliId, String sessionType, String date, int anchor) {
        // Only anchor 0, the first page, is served from the cache. The key is the plain
        // concatenation of the arguments with the anchor appended, e.g. "1", "2", "s", "d" and 0
        // give "12sd0". An empty or missing map returns null without building a key.
        if (anchor == 0 && mChatHistoryFirstPageCache != null && !mChatHistoryFirstPageCache.isEmpty()) {
            final String key = selfAliId + targetAliId + sessionType + date + anchor;
            return mChatHistoryFirstPageCache.get(key);
        }
        return null;
    }

    public void setChatHistoryFirstPageCache(String selfAliId, String targetAliId, String sessionType, String date, ChatHistoryList chatHistoryList) {
        // A null page is ignored, so it never replaces or removes an existing entry.
        if (chatHistoryList == null) return;
        if (mChatHistoryFirstPageCache == null) {
            mChatHistoryFirstPageCache = new HashMap<>();
        }
        // The literal 0 is appended so the key matches the one the getter builds for anchor 0;
        // pages at other anchors are never stored.
        final String key = selfAliId + targetAliId + sessionType + date + 0;
        mChatHistoryFirstPageCache.put(key, chatHistoryList);
    }

    public void clearHistoryFirstPageCache() {
        if (mChatHistoryFirstPageCache != null) {
            // Clearing and then nulling the map means the getter returns null until the next set
            // call allocates a fresh map.
            mChatHistoryFirstPageCache.clear();
            mChatHistoryFirstPageCache = null;
        }
    }

    /**
     * 获取用户设备信息
     */
    public ContactUserDeviceInfo getContactUserDeviceInfo(String aliId) throws Exception {
        MtopResponseWrapper response = mApiChat.getContactUserDeviceInfo(aliId);
        // A null wrapper returns null instead of throwing; only a non-null failed response raises
        // an exception.
        if (response != null) {
            if (response.isApiSuccess()) {
                ContactUserDeviceInfo result = response.parseResponseDataAsObject(ContactUserDeviceInfo.class);
                return result;
            } else {
                String retCode = response.getRetCode();
                String retMsg = response.getRetMsg();
                // A null retCode becomes empty, so the message becomes ":" followed by retMsg. The
                // exception code is the HTTP response code, not retCode.
                if (retCode == null) retCode = "";
                retMsg = retCode + ":" + retMsg;
                throw new MtopException(response.getResponseCode(), retMsg);
            }
        }
        return null;
    }

    /**
     * 获取翻译支持语言列表
     */
    public TranslationSupportLanguage.TranslationSupportLanguageModel getLanguageTranslateSupport() throws Exception {
        MtopResponseWrapper wrapper = mApiChat.getLanguageTranslateSupport();
        if (wrapper != null && wrapper.isApiSuccess()) {
            // Returns the nested model of the parsed TranslationSupportLanguage. A null or failed
            // wrapper gives null rather than an exception.
            return wrapper.parseResponseDataAsObject(TranslationSupportLanguage.class).model;
        }
        return null;
    }

    /**
     * 获取 targetAliIds 对应的聊天用户信息
     */
    public TargetChatInfos fetchTargetUsersInfo(String[] targetIds) throws MtopException {
        TargetChatInfos object = null;
        try {
            if (targetIds != null && targetIds.length > 0) {
                // All ids go in one request as a JSON array string, e.g. {"1", "2"} is sent as
                // ["1","2"].
                String response = JsonMapper.getJsonString(targetIds);
                MtopResponseWrapper mtopResponseWrapper = mApiChat.getChatuserInfo(response);
                if (mtopResponseWrapper != null && mtopResponseWrapper.isApiSuccess()) {
                    object = mtopResponseWrapper.parseResponseDataAsObject(TargetChatInfos.class);
                }
            }
        } catch (Exception ignore) {
        }
        return object;
    }

    /**
     * 目标用户是否为 ifm 用户
     */
    public boolean isTargetIdIfm(String targetAliId) throws MtopException {
        if (TextUtils.isEmpty(targetAliId)) {
            return false;
        }
        try {
            // Uses the same user-info endpoint as fetchTargetUsersInfo with a one-element array,
            // then reads ifm from the first returned entry only.
            MtopResponseWrapper mtopResponseWrapper = mApiChat.getChatuserInfo(JsonMapper.getJsonString(new String[]{targetAliId}));
            if (mtopResponseWrapper != null && mtopResponseWrapper.isApiSuccess()) {
                TargetChatInfos targetChatInfos = mtopResponseWrapper.parseResponseDataAsObject(TargetChatInfos.class);
                if (targetChatInfos != null) {
                    List<TargetChatInfos.ChatInfo> chatInfos = targetChatInfos.object;
                    if (chatInfos != null && !chatInfos.isEmpty()) {
                        return targetChatInfos.object.get(0).ifm;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * 根据 token 获取用户账户信息
     */
    public AccountInfoByToken getAccountInfoByToken(String token, String aliId) throws MtopException {
        MtopResponseWrapper response = mImApi.getAccountInfoByToken(token, aliId);
        if (response == null) {
            throw new MtopException("response_is_null");
        }
        if (!response.isApiSuccess()) {
            // Here the exception code is retCode itself and the message is retMsg alone, unlike
            // getContactUserDeviceInfo, which uses the HTTP code and "retCode:retMsg".
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        AccountInfoByToken result = response.parseResponseDataAsObject(AccountInfoByToken.class);
        return result;
    }


    /**
     * 获取历史消息列表
     *
     * @param chatPeriodId 时间段
     * @param inquiryId    询盘
     * @param assignId     分配
     * @param pageSize     每页条数
     * @param pageIndex    页码，0 为第一页
     */
    public ChatHistoryList getChatHistoryList(String chatPeriodId, String inquiryId, String assignId, int pageSize, int pageIndex) throws Exception {
        return parseHistory(mApiChat.getChatHistoryList(chatPeriodId, inquiryId, assignId, pageSize, pageIndex), ChatHistoryList.class);
    }

    /**
     * A null response throws "response_is_null"; a failed one throws with retCode and retMsg. The
     * answer is read from the response data, whose "object" holds the page.
     */
    private static <T> T parseHistory(MtopResponseWrapper response, Class<T> type) throws MtopException {
        if (response == null) {
            throw new MtopException("response_is_null");
        }
        if (!response.isApiSuccess()) {
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        // Generic over the target class, so the list, period-list and pull calls share one
        // check-and-parse path.
        return response.parseResponseDataAsObject(type);
    }


    /**
     * 回执流转处理
     *
     * @param selfAliId  当前用户
     * @param sellerId   卖家
     * @param fromId     买家
     * @param timePeriod 时间戳
     * @param pageSize   每页条数
     * @param anchor     为 0 时读取首页缓存
     */
    public ChatHistoryList getChatHistoryTransferReceipt(String selfAliId, String sellerId, String fromId, String timePeriod, int pageSize, int anchor) throws Exception {
        // sellerId and fromId fill the target and session-type slots of the cache key. A page is
        // found only if it was stored with the same four values in the same order and anchor 0;
        // any non-zero anchor skips the cache.
        ChatHistoryList cacheData = getChatHistoryFirstPageCache(selfAliId, sellerId, fromId, timePeriod, anchor);
        if (cacheData != null) {
            // A cache hit is recorded as a monitoring event that carries the four key values
            // before the page is returned.
            ImUtils.monitorUT("GetChatHistoryTransferReceiptByCache", new TrackMap("selfAliId", selfAliId).addMap("sellerAliId", sellerId).addMap("buyerAliId", fromId).addMap("timeStamp", timePeriod));
            return cacheData;
        }
        final MemberInterface accountManager = MemberInterface.getInstance();
        // Without a cached page a logged-in account pulls the messages before timePeriod; one that
        // is not logged in throws.
        if (accountManager.isAccountLogin(selfAliId)) {
            // Pulls with a null anchor, so the list starts at timePeriod. The fetched page is not
            // written back to the first-page cache.
            return getChatHistoryPull(sellerId, fromId, timePeriod, null, pageSize);
        }
        throw new MtopException("AccountNotLogin. selfAliId=" + selfAliId);
    }

    /**
     * 日期历史消息
     */
    public ChatHistoryPeriodList getChatHistoryPeriodList(String inquiryId, String assignId) throws Exception {
        return parseHistory(mApiChat.getChatHistoryPeriodList(inquiryId, assignId), ChatHistoryPeriodList.class);
    }

    /**
     * 下拉更多历史消息
     *
     * @param anchor 已展示的最早消息时间，为空时从 timePeriod 起
     */
    public ChatHistoryList getChatHistoryPull(String sellerId, String fromId, String timePeriod, String anchor, int pageSize) throws Exception {
        return parseHistory(mApiChat.getChatHistoryPull(sellerId, fromId, timePeriod, anchor, pageSize), ChatHistoryList.class);
    }


    /**
     * 业务卡片msg
     */
    public BizCardNotificationContent getBusinessCardMessage(String selfAliId, String targetAliId) throws Exception {
        MtopResponseWrapper mtopResponseWrapper = mImApi.getBusinessCardMessage(selfAliId, targetAliId);
        if (mtopResponseWrapper == null) {
            throw new MtopException("response_is_null");
        } else if (!mtopResponseWrapper.isApiSuccess()) {
            // The exception code is the HTTP response code and the message is "retCode:retMsg".
            throw new MtopException(mtopResponseWrapper.getResponseCode(), mtopResponseWrapper.getRetCode() + ":" + mtopResponseWrapper.getRetMsg());
        } else {
            return mtopResponseWrapper.parseResponseDataAsObject(BizCardNotificationContent.class);
        }
    }

    /**
     * 是否请求询盘
     */
    public boolean requestBusinessCard(String selfAliId, String targetAliId) throws MtopException {
        final MemberInterface accountManager = MemberInterface.getInstance();
        String aliid = accountManager.getCurrentAccountAliId();
        if (TextUtils.isEmpty(aliid)) {
            return false;
        }
        return false;
    }

    /**
     * 发送业务卡片msg
     */
    public boolean sendBusinessCardNew(String targetAliId, boolean isSendProduct, boolean orderCard, boolean sendBuyerProduct) throws MtopException {
        return sendBusinessCardNew(targetAliId, isSendProduct, orderCard, sendBuyerProduct, "");
    }

    /**
     * 发送业务卡片msg
     */
    public boolean sendBusinessCardNew(String targetAliId, boolean isSendProduct, boolean orderCard, boolean sendBuyerProduct, String data) throws MtopException {
        return false;
    }

    /**
     * 发送业务卡片msg
     */
    public boolean sendBusinessCardNew(String selfAliId, String targetAliId, boolean isNeedBuyerCard, boolean isNeedSupplierCard, boolean isNeedOrderCard, String data) throws MtopException {
        return false;
    }

    /**
     * Expo用户信息
     */
    public boolean getExpoUserInfo() {
        return false;
    }

    /**
     * 发送服务端模板消息
     */
    public boolean sendServerTemplateMessage(String selfAliId, String targetAliId, String productId, int templateId, Long startTime, Map<String, String> args, String endTime, String description) throws Exception {
        if (TextUtils.isEmpty(selfAliId) && TextUtils.isEmpty(targetAliId) && TextUtils.isEmpty(productId)) {
            return false;
        }
        String desc = productId;
        if (!TextUtils.isEmpty(desc)) {
            desc = desc.replace("@" + IMEnvironment.getDomain(), "");
        }
        String template = "";
        if (args != null) {
            template = JsonMapper.getJsonString(args);
        }
        return false;
    }

    /**
     * 发送评价供应商卡片消息
     */
    public boolean newSendRateSupplierCardMessage(String selfAliId, String targetAliId, int scene, String newProductId, String productId, int roleType, Long timeStamp, String times) throws MtopException {
        if (!TextUtils.isEmpty(selfAliId) && !TextUtils.isEmpty(productId)) {
            final MemberInterface accountManager = MemberInterface.getInstance();
            String aliid = accountManager.getCurrentAccountAliId();
            if (aliid == null) {
                return false;
            }
            String cleanAliId = productId.replace("@" + IMEnvironment.getDomain(), "");
        }
        return false;
    }

    public boolean queryRateSupplierHasHistory(String targetAliId) throws MtopException {

        final MemberInterface accountManager = MemberInterface.getInstance();
        String aliid = accountManager.getCurrentAccountAliId();
        if (TextUtils.isEmpty(aliid)) {
            return false;
        }

        return false;
    }

    public boolean setNewRateSupplierCardFatigue(String targetAliId, String scene, int times) throws MtopException {
        if (!ImUtils.isDigitsOnly(targetAliId) || TextUtils.isEmpty(scene)) {
            return false;
        }
        final MemberInterface accountManager = MemberInterface.getInstance();
        String aliid = accountManager.getCurrentAccountAliId();
        if (TextUtils.isEmpty(aliid)) {
            return false;
        }
        return false;
    }

    /**
     * 获取评价供应商卡片的疲劳度状态
     */
    public boolean getNewRateSupplierCardFatigue(String targetAliId, String scene) throws Exception {
        // targetAliId must contain only digits and scene must be non-empty; otherwise a plain
        // Exception is thrown before the login check.
        if (!ImUtils.isDigitsOnly(targetAliId) || TextUtils.isEmpty(scene)) {
            throw new Exception("recAliId or scene error");
        }
        final MemberInterface accountManager = MemberInterface.getInstance();
        String aliid = accountManager.getCurrentAccountAliId();
        if (aliid == null) {
            throw new Exception("Account not login");
        }
        throw new MtopException("response error");
    }

    public void getEmailVerifyStatus(final Activity activity, final String aliId, final BizMtopMsgApi.HttpResultListener<Boolean> listener) {
        // The job is tied to the activity and reads a per-account flag stored under aliId +
        // "_email_verified", e.g. "123_email_verified".
        TaskFactory.forActivityJob(activity, () -> {
            String key = aliId + "_email_verified";
            boolean verified = PreferenceHelper.getBoolean2(activity, key, false);
            // An unset or false flag is reported through the error path rather than as
            // success(false), so the listener's success method only ever receives true.
            if (!verified) {
                throw new HttpException("UNKNOWN_ERROR");
            }
            return Boolean.TRUE;
        }).onSuccess(isVerify -> {
            // The listener is optional; with null, both outcomes are dropped.
            if (listener != null) {
                listener.success(isVerify);
            }
        }).onError(throwable -> {
            if (listener != null) {
                // The code is always "UNKNOWN_ERROR", and the throwable's toString carries the
                // detail.
                listener.error("UNKNOWN_ERROR", throwable.toString());
            }
        }).execute();
    }

    public TmBypass tmBypass(int bizCode, String targetId, String extra, String furtherExtra) throws MtopException {
        // Only the "object" key of the response data is parsed into TmBypass.
        MtopResponseWrapper result = mApiChat.tmBypass(bizCode, targetId, extra, furtherExtra);
        if (result == null) {
            // A null wrapper gives code -1 with a fixed message.
            throw new MtopException(-1, "tmBypass_MtopResponseNull");
        } else if (!result.isApiSuccess()) {
            // On failure, retCode becomes the exception code and the message joins the HTTP
            // response code and retMsg with ";". This is the reverse of getBusinessCardMessage.
            String retMsg = result.getResponseCode() + ";" + result.getRetMsg();
            throw new MtopException(result.getRetCode(), retMsg);
        } else {
            return result.parseResponseFromDataKeyAsObject("object", TmBypass.class);
        }
    }

    public TmBypass tmBypassAfterInquiry(String sellerId, String credentialType, String credentialNumber) throws MtopException {
        throw new MtopException(-1, "findInquiryAssignTarget_MtopResponseNull");
    }

    public Boolean conversationFix(String sellerId, String fromId) throws Exception {
        return null;
    }

    public FixInfoResult fixInfoQuery(String sellerId, String fromId) throws Exception {
        return null;
    }

    public ApplyPromotionCoupon applyPromotionCoupon(String sellerAliId) throws Exception {
        return null;
    }

    public JSONObject getLiveRoomStatus(String liveRoomId) {
        return null;
    }

    /**
     * 获取影响会话列表展示关系绑定数据
     */
    public LatestChatRelation getLatestChatRelationEvent(String aliId) throws MtopException {
        return null;
    }

    public void requestSmartQuestions(String param, String aliId) {
        final com.alibaba.fastjson.JSONObject requestObj = new com.alibaba.fastjson.JSONObject();
        try {
            requestObj.put("uuid", aliId);
        } catch (Exception ignore) {

        }
    }

    public void catalogProcess(String targetId, String fromId, long direction, BizMtopMsgApi.HttpResultListener<Boolean> listener) {
        TaskFactory.forJob(() -> {
            throw new HttpException("UNKNOWN_ERROR");
        }).onSuccess(throwable -> {
            if (listener != null) {
                listener.success(Boolean.TRUE);
            }
        }).onError(throwable -> {
            if (listener != null) {
                listener.error("UNKNOWN_ERROR", throwable.toString());
            }
        }).execute();
    }
}
