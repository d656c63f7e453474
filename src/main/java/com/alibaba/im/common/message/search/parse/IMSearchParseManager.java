/*
 * Queues chat messages whose card content must be fetched before it can be searched, stores them
 * in the _search_message_need_parse table, and writes the fetched card fields back into each local
 * message's biz text. saveMessagesToBeParsedToDBAsync filters incoming messages in memory, stores
 * one row per client id with parse count 0, then calls parse, which posts a delayed start onto a
 * dedicated HandlerThread. A single IMSearchParseWorker drains the table through listener
 * callbacks that read rows, raise retry counts, delete rows and update messages. Its complete
 * callback calls quit, which clears isActing and stops the thread so a later parse can start
 * again. One manager exists per ali id, held in a static map.
 */
package com.alibaba.im.common.message.search.parse;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.content.ContentValues;
import android.database.Cursor;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgBizInfo;
import com.alibaba.dingpaas.aim.AIMMsgBizUpdateInfo;
import com.alibaba.dingpaas.aim.AIMMsgContentType;
import com.alibaba.dingpaas.aim.AIMMsgGetLocalMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgService;
import com.alibaba.dingpaas.aim.AIMMsgUpdateMode;
import com.alibaba.dingpaas.aim.AIMSearchRemoteChatContentParams;
import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.cache.DbCacheInterface;
import com.alibaba.im.common.message.search.ImSearchConfigs;
import com.alibaba.im.common.message.search.ImSearchTracks;
import com.alibaba.im.common.message.search.model.ParseModel;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.card.FetchCardParams;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMsgSearchRemoteParams;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IMSearchParseManager {
    /**
     * The column order fixes the cursor indexes read in getMessagesToBeParsedFromDB: 0 client id,
     * 1 message id, 2 conversation id, 3 params JSON, 4 parse count; rows are limited to one ali
     * id.
     */
    public static final String SQL_GET_SEARCH_MESSAGE_NEED_PARSE = "SELECT " +
            "_client_id, _message_id, _conversation_id, _params_str, _parse_count " +
            "FROM _search_message_need_parse" +
            " WHERE _ali_Id=?";
    private static final String DEFAULT_MANAGER_KEY = "";
    /**
     * Joins the extracted card fields into the biz text that is written back to a message.
     */
    private static final String PARSE_INFO_SEPARATOR = "\n\t\n\t";
    /**
     * Managers keyed by ali id, with a null id mapped to the empty key.
     */
    private static final Map<String, IMSearchParseManager> mMap = new ConcurrentHashMap<>();
    /**
     * Static, so it is shared by all managers and computed only once, on the first
     * isNetworkCardBucketOpen call.
     */
    private static Boolean mNetworkCardBucket = null;
    private final String mSelfAliId;
    private final String TAG = "ParseMessageManager";
    /**
     * Client ids already handed to the save path by this manager. They stop repeated saves from
     * queueing the same message twice, and the set is only ever added to.
     */
    private final Set<String> mHasSavedMsgClientIds;
    /**
     * Created lazily and reused across runs; after each quit it gets the new handler through
     * reset.
     */
    private IMSearchParseWorker mParseList;
    private HandlerThread mParseThread;
    private Handler mParseHandler;
    /**
     * True from parse until quit, so a second run cannot start while one is active.
     */
    private boolean isActing;

    private IMSearchParseManager(String selfAliId) {
        mSelfAliId = selfAliId;
        mHasSavedMsgClientIds = new HashSet<>();
    }

    /**
     * Turns a fetched card into searchable text, picking the fields by numeric card type. A
     * missing card or data, a non-numeric type or an unlisted type gives "".
     */
    private String buildCardParsedInfo(FbBizCard card, String cardType) {
        if (card == null || card.data == null || !ImUtils.isDigitsOnly(cardType)) {
            return "";
        }
        int intCardType = Integer.parseInt(cardType);
        JSONObject data = card.data;
        switch (intCardType) {
            case 1:
                // 名片
                return buildFieldsIntoString(data, "name", "companyOnBusinessCard", "emailOnBusinessCard");
            case 6:
                // 询盘
                JSONArray array = data.getJSONArray("attributes");
                List<String> attrValues = new ArrayList<>();
                if (array != null) {
                    for (Object obj : array) {
                        if (obj instanceof JSONObject) {
                            attrValues.add(((JSONObject) obj).getString("attrValue"));
                        }
                    }
                }
                List<String> list = new ArrayList<>();
                list.add(data.getString("inquiryID"));
                list.add(data.getString("productTitle"));
                list.addAll(attrValues);
                list.add(data.getString("inquiryContent"));
                // Removes every null, because buildFieldsIntoString(List) would otherwise fail on
                // a null first entry in the StringBuilder constructor or append later ones as
                // "null".
                list.removeAll(Collections.singleton(null));
                return buildFieldsIntoString(list);
            case 9:
                // 订单详情
                return buildFieldsIntoString(data, "order_id", "productTitle", "productPrice", "shippingMethod", "initialRate");
            case 3:
                // 商品
                return buildFieldsIntoString(data, "title", "price", "moq");
            case 8:
                // 报价
                return buildFieldsIntoString(data, "productTitle", "quantity", "unitPrice");
            case 12:
                // 文件
                return buildFieldsIntoString(data, "fileName");
            case 2017:
                // 运费报价
                return buildFieldsIntoString(data, "fromCountryCode", "toCountryCode", "serverContent", "feeContent", "orderIdContent");
            case 2013:
                // 工厂通名片
                return buildFieldsIntoString(data, "contactName", "companyTel", "companyAddress");
        }
        return "";
    }

    /**
     * Maps the app's search params to the AIM remote search request and fills defaults: page size
     * 20 when not positive, a fixed start time when not positive, and no upper bound on end time.
     * Text messages are always searchable; custom messages are added only while the network-card
     * bucket is open.
     */
    @NonNull
    public static AIMSearchRemoteChatContentParams buildRemoteSearchParams(@NonNull ImMsgSearchRemoteParams params) {
        AIMSearchRemoteChatContentParams contentParams = new AIMSearchRemoteChatContentParams();

        contentParams.keyword = params.searchKey;
        contentParams.offset = params.offset;
        if (params.pageSize > 0) {
            contentParams.maxNum = params.pageSize;
        } else {
            contentParams.maxNum = 20;
        }
        if (params.startTime > 0) {
            contentParams.startTime = params.startTime;
        } else {
            // 2022-01-01 00:00 (UTC+8)
            contentParams.startTime = 1640966400000L;
        }
        if (params.endTime > 0) {
            contentParams.endTime = params.endTime;
        } else {
            contentParams.endTime = Long.MAX_VALUE;
        }
        contentParams.uuid = params.uuid;
        // 目前需要解析的消息是文本和网络名片
        contentParams.supportMsgTypes = new ArrayList<>();
        contentParams.supportMsgTypes.add(AIMMsgContentType.CONTENT_TYPE_TEXT);
        if (isNetworkCardBucketOpen()) {
            contentParams.supportMsgTypes.add(AIMMsgContentType.CONTENT_TYPE_CUSTOM);
        }
        return contentParams;
    }

    /**
     * 从DB删除待解析的消息
     */
    private void deleteMessagesToBeParsedFromDB(@NonNull List<String> needDeleteClientIds) {
        for (String clientId : needDeleteClientIds) {
            if (!TextUtils.isEmpty(clientId)) {
                try {
                    DbCacheInterface.getInstance().delete("_search_message_need_parse",
                            "_client_id=?", new String[]{clientId});
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Runs the deletion on a background job; a null or empty list does nothing.
     */
    private void deleteMessagesToBeParsedFromDBAsync(List<String> needDeleteClientIds) {
        if (needDeleteClientIds == null || needDeleteClientIds.isEmpty()) {
            return;
        }
        TaskFactory.forJob(() -> {
            deleteMessagesToBeParsedFromDB(needDeleteClientIds);
            return null;
        }).execute();
    }

    /**
     * 内存层面排除消息
     */
    @NonNull
    private List<AIMMessage> filterNeedParseMessage(@Nullable List<AIMMessage> messages) {
        List<AIMMessage> needParse = new ArrayList<>();
        if (messages == null || messages.size() < 1) {
            return needParse;
        }
        for (AIMMessage msg : messages) {
            if (isNeedParseMsg(msg) && isUnParsedMsg(msg) && !mHasSavedMsgClientIds.contains(msg.getLocalid())) {
                mHasSavedMsgClientIds.add(msg.getLocalid());
                needParse.add(msg);
            }
        }
        return needParse;
    }

    /**
     * Returns the cached manager for the id, or builds and stores a new one. A cached manager
     * whose id is empty is not reused, so a null or empty id gives a fresh instance on every call.
     */
    public static IMSearchParseManager getInstance(String aliId) {
        String key = aliId == null ? DEFAULT_MANAGER_KEY : aliId;
        IMSearchParseManager instance = mMap.get(key);
        if (instance != null && !TextUtils.isEmpty(instance.mSelfAliId)) {
            return instance;
        }

        instance = new IMSearchParseManager(key);
        mMap.put(key, instance);
        return instance;
    }

    /**
     * 从DB获取要解析的消息
     */
    @NonNull
    private List<ParseModel> getMessagesToBeParsedFromDB() {
        List<ParseModel> models = new ArrayList<>();
        try (Cursor cursor = DbCacheInterface.getInstance().query(SQL_GET_SEARCH_MESSAGE_NEED_PARSE, new String[]{mSelfAliId})) {
            while (cursor.moveToNext()) {
                String countStr = cursor.getString(4);

                if (!ImUtils.isDigitsOnly(countStr)) {
                    continue;
                }
                int count = Integer.parseInt(countStr);

                String clientId = cursor.getString(0);
                String msgId = cursor.getString(1);
                String cId = cursor.getString(2);
                String paramsStr = cursor.getString(3);
                ParseModel model = new ParseModel(clientId, msgId, cId, paramsStr, count);
                models.add(model);
            }
        } catch (Exception e) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "getMessagesToBeParsedFromDB error=" + e.getMessage());
            }
        }

        return models;
    }

    /**
     * Starts the HandlerThread on first use and again after each quitHandler, which nulls both
     * fields. It is synchronized so concurrent callers share one thread.
     */
    private synchronized Handler getParseHandler() {
        if (mParseHandler == null) {
            mParseThread = new HandlerThread("parseMessageThread");
            mParseThread.start();
            mParseHandler = new Handler(mParseThread.getLooper());
        }
        return mParseHandler;
    }

    /**
     * The listener routes worker events back to this manager. Because complete tears down the
     * thread, a reused worker must be given the new handler through reset.
     */
    private IMSearchParseWorker getParseList() {
        if (mParseList == null) {
            mParseList = new IMSearchParseWorker(mSelfAliId, getParseHandler(), new IMSearchParseWorker.IMParseWorkerListener() {
                @Override
                public void complete() {
                    quit();
                    ImSearchTracks.trackParseMessageFinish(mSelfAliId);
                }

                @Override
                public void deleteMessagesFromDB(List<String> needDeleteClientIds) {
                    deleteMessagesToBeParsedFromDBAsync(needDeleteClientIds);
                }

                @Override
                public List<ParseModel> getMessagesFromDB() {
                    return getMessagesToBeParsedFromDB();
                }

                @Override
                public void updateLocalMessageBizInfo(@NonNull String cId, @NonNull String clientId, String cardType, @NonNull FbBizCard card) {
                    IMSearchParseManager.this.updateLocalMessageParsedBizInfo(cId, clientId, cardType, card);
                }

                @Override
                public void updateMessagesCountToDB(List<ParseModel> models) {
                    updateMessageToBeParsedCountToDBAsync(models);
                }
            });
        } else {
            mParseList.reset(getParseHandler());
        }
        return mParseList;
    }

    /**
     * The card type must appear in the configured list of types to parse; an error while reading
     * the config counts as unsupported.
     */
    private static boolean isCardTypeSupportSearch(String cardType) {
        if (TextUtils.isEmpty(cardType)) {
            return false;
        }
        try {
            return ImSearchConfigs.getNeedParseMsgType().contains(cardType);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Overload for AIM messages; a null message is never parsed.
     */
    public static boolean isNeedParseMsg(AIMMessage msg) {
        return msg != null && isNeedParseMsg(PresenterBusinessCard.getCardType(msg), msg.createdAt);
    }

    /**
     * Picks the seller or buyer bucket by app type. The bucket counts as open only when its value
     * equals "open", and debug builds always treat it as open.
     */
    private static boolean isNetworkCardBucketOpen() {
        if (mNetworkCardBucket != null) {
            return mNetworkCardBucket;
        }

        String bucketName = SourcingBase.getInstance().getRuntimeContext().isSellerApp() ? "im_search_network_card_app_seller" :
                "im_search_network_card_app";

        mNetworkCardBucket = "open".equals(ABTestInterface.getInstance().getBucket(bucketName));

        if (!mNetworkCardBucket && ImLog.debug()) {
            mNetworkCardBucket = Boolean.TRUE;
        }

        return mNetworkCardBucket;
    }

    /**
     * A message counts as unparsed when it has no biz info or its biz text is empty, which is the
     * field updateLocalMessageParsedBizInfo fills.
     */
    private static boolean isUnParsedMsg(@NonNull AIMMessage msg) {
        return msg.getBizInfo() == null || TextUtils.isEmpty(msg.getBizInfo().getBizText());
    }

    /**
     * quitSafely lets tasks that are already due finish and discards delayed ones. Removing
     * callbacks also clears anything still queued on the handler, such as a pending next-message
     * or network retry.
     */
    private void quitHandler() {
        if (mParseThread != null) {
            mParseThread.quitSafely();
            mParseThread = null;
        }
        if (mParseHandler != null) {
            mParseHandler.removeCallbacksAndMessages(null);
            mParseHandler = null;
        }
    }

    /**
     * Drains the list from the front and checks each message again after converting it to an
     * ImMessage; messages without a client or conversation id are skipped. Each row is saved with
     * parse count 0, keyed by client id, and one parse run is requested at the end.
     */
    private void saveMessagesToBeParsedToDB(@NonNull List<AIMMessage> needParse) {
        while (needParse.size() > 0) {
            AIMMessage msg = needParse.remove(0);
            ImMessage imMsg = PaasMessageUtils.convertMessageByAIM(mSelfAliId, msg);

            if (!isNeedParseMsg(imMsg) || TextUtils.isEmpty(imMsg.getClientId()) || TextUtils.isEmpty(imMsg.getConversationId())) {
                continue;
            }
            ContentValues values = new ContentValues();
            try {
                values.put("_ali_Id", mSelfAliId);

                values.put("_client_id", imMsg.getClientId());
                values.put("_message_id", imMsg.getId());
                values.put("_conversation_id", imMsg.getConversationId());

                // The serialized FetchCardParams is what the worker later deserializes to fetch
                // the card.
                String fetchCardParamsStr = buildParamsStr(imMsg);
                values.put("_params_str", fetchCardParamsStr);

                values.put("_parse_count", "0");

                DbCacheInterface.getInstance().save("_search_message_need_parse", values,
                        "_client_id=?", new String[]{imMsg.getClientId()}, true);
            } catch (Exception ignore) {
            }
        }
        parse();
    }

    /**
     * Builds the searchable text and replaces the local message's biz info with the card type and
     * that text, using the message service for this ali id.
     */
    private void updateLocalMessageParsedBizInfo(String cId, String clientId, String cardType, @NonNull FbBizCard card) {
        String cardInfo = buildCardParsedInfo(card, cardType);
        ImEngine.withAliId(mSelfAliId).getImMessageService()
                .updateLocalMessagesBizInfo(new AIMMsgBizUpdateInfo(cId, clientId, AIMMsgUpdateMode.UPDATE_ALL,
                        new AIMMsgBizInfo(cardType, cardInfo)));
    }

    /**
     * Writes each row back with its count raised by one. The increment also changes the in-memory
     * model, and a save failure is swallowed for that row only.
     */
    private void updateMessageToBeParsedCountToDB(@NonNull List<ParseModel> models) {
        for (ParseModel model : models) {

            ContentValues values = new ContentValues();
            try {
                values.put("_ali_Id", mSelfAliId);

                values.put("_client_id", model.clientId);
                values.put("_message_id", model.messageId);
                values.put("_conversation_id", model.conversationId);

                values.put("_params_str", model.paramStr);
                ++model.count;
                values.put("_parse_count", String.valueOf(model.count));

                DbCacheInterface.getInstance().save("_search_message_need_parse", values,
                        "_client_id=?", new String[]{model.clientId}, true);
            } catch (Exception ignore) {
            }
        }
    }

    private void updateMessageToBeParsedCountToDBAsync(List<ParseModel> models) {
        if (models == null || models.isEmpty()) {
            return;
        }
        TaskFactory.forJob(() -> {
            updateMessageToBeParsedCountToDB(models);
            return null;
        }).execute();
    }

    /**
     * Starts a run unless the id is empty or a run is already active. The worker reads the table
     * only after the configured delay.
     */
    public synchronized void parse() {
        if (TextUtils.isEmpty(mSelfAliId)) {
            ImSearchTracks.trackParseMessageNotStart(mSelfAliId, "EmptyAliId");
            return;
        }
        if (isActing) {
            ImSearchTracks.trackParseMessageNotStart(mSelfAliId, "isActing");
            return;
        }
        isActing = true;
        getParseHandler().postDelayed(() -> getParseList().startNewList(), ImSearchConfigs.getParseDelayAfterSave());
    }

    /**
     * Called from the worker's complete callback; after it returns, parse can start a new run.
     */
    public synchronized void quit() {
        isActing = false;
        quitHandler();
    }

    /**
     * Filtering, saving and the parse request all happen on a background job, not on the caller's
     * thread.
     */
    public void saveMessagesToBeParsedToDBAsync(List<AIMMessage> messages) {
        TaskFactory.forJob(() -> {
            List<AIMMessage> needParse = filterNeedParseMessage(messages);
            if (needParse.size() > 0) {
                saveMessagesToBeParsedToDB(needParse);
            }
            return null;
        }).execute();
    }

    /**
     * Writes a card that was fetched elsewhere straight into its message. The call is ignored for
     * unsupported card types, empty ids or a null card.
     */
    public void update(final String cId, final String clientId, final String cardType, final FbBizCard bizCard) {
        if (!isCardTypeSupportSearch(cardType) || TextUtils.isEmpty(cId) || TextUtils.isEmpty(clientId) || bizCard == null) {
            return;
        }
        final AIMMsgService messageService = ImEngine.withAliId(mSelfAliId).getDTImCore().getMsgService();
        if (messageService != null) {
            messageService.getLocalMessage(cId, clientId, new AIMMsgGetLocalMsgListener() {
                @Override
                public void onFailure(DPSError dpsError) {
                    // nothing to do, just print in log
                    ImLog.eMsg(TAG, "update onFailure. error: " + dpsError);
                }

                @Override
                public void onSuccess(AIMMessage aimMessage) {
                    // 数据库里没有数据，不更新以免发生异常
                    if (aimMessage != null && isUnParsedMsg(aimMessage)) {
                        updateLocalMessageParsedBizInfo(cId, clientId, cardType, bizCard);
                        // Drops the pending row so the worker does not fetch this card again.
                        deleteMessagesToBeParsedFromDBAsync(Collections.singletonList(clientId));
                    }
                }
            });
        }
    }

    /**
     * Serializes the FetchCardParams the worker needs to fetch the card: message, self and target
     * ids, card type and card params string. A missing message element or a JSON failure gives "".
     */
    private String buildParamsStr(ImMessage imMsg) {
        if (imMsg == null || imMsg.getMessageElement() == null) {
            return "";
        }
        String cardType = PresenterBusinessCard.getCardType(imMsg);
        String targetAliId = PaasMessageUtils.getTargetAliId(mSelfAliId, imMsg);
        if (!imMsg.isLocalMsg() || !String.valueOf(2023).equals(cardType)) {
            ImUtils.messageSentByMySelf(imMsg, mSelfAliId);
        }
        String paramsStr = PaasMessageUtils.getCardParams(imMsg);
        FetchCardParams params = FetchCardParams.builder()
                .message(imMsg)
                .selfAliId(mSelfAliId)
                .targetAliId(targetAliId)
                .cardType(cardType)
                .paramsStr(paramsStr)
                .build(null);
        try {
            return JsonMapper.getJsonString(params);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only a PaasImMessage wraps an AIM message, so any other ImMessage is never parsed.
     */
    public static boolean isNeedParseMsg(ImMessage imMsg) {
        if (!(imMsg instanceof PaasImMessage)) {
            return false;
        }
        return isNeedParseMsg(((PaasImMessage) imMsg).getMessage());
    }

    /**
     * For example, a message created 800 days ago is past the 730-day limit and returns false even
     * for a supported card type.
     */
    private static boolean isNeedParseMsg(String cardType, long createdAt) {
        // 只支持730天内的消息
        return isCardTypeSupportSearch(cardType) &&
                System.currentTimeMillis() - createdAt < 63072000000L;
    }

    /**
     * Joins the entries with the separator. It removes the first entry from the caller's list, so
     * the list is changed; for example ["A","B"] gives "A", the separator, then "B".
     */
    private static String buildFieldsIntoString(List<String> fields) {
        if (fields == null || fields.size() < 1) {
            return "";
        }
        StringBuilder str = new StringBuilder(fields.remove(0));
        if (fields.size() > 0) {
            for (String field : fields) {
                str.append(PARSE_INFO_SEPARATOR).append(field);
            }
        }
        return String.valueOf(str);
    }

    /**
     * Appends each non-empty value followed by the separator, then cuts at the last separator. For
     * example, keys with values "X" and "" give "X"; when no value is non-empty the result is "".
     */
    private static String buildFieldsIntoString(JSONObject obj, String... content) {
        if (obj == null || content.length < 1) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (String key : content) {
            String value = obj.getString(key);
            if (!TextUtils.isEmpty(value)) {
                str.append(value).append(PARSE_INFO_SEPARATOR);
            }
        }
        int lastIndex = str.lastIndexOf(PARSE_INFO_SEPARATOR);
        if (lastIndex <= 0) {
            return "";
        } else {
            return str.substring(0, lastIndex);
        }
    }
}
