/*
 * Classifies IM messages and URLs as business cards, turns a card's numeric type into bracketed
 * preview text for the chat list, and caches card JSON in the local table _tb_business_card, keyed
 * by message id. A card's type comes from the message element's own card type when that is
 * positive, and otherwise from the "type" query parameter of the content URL; unreadable input
 * falls back to 0. saveBizCardDB and asyncSaveCardDataDB write JSON into the table, and
 * getContentFromBizCardDB and getBizCardFromDB read it back, deleting a row whose JSON cannot be
 * parsed. isDynamicAvailable decides whether a cached card may still be shown, and
 * convertFbCardWrapper splits it into a FreeBlockTemplate plus data JSON for rendering. Reads and
 * the one-argument delete run on the caller's thread; the other writes and the callback delete are
 * handed to TaskFactory jobs.
 */
package com.alibaba.im.common.utils;

import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.model.TrackMap;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.cache.DbCacheInterface;
import com.alibaba.im.common.model.card.CardParam;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.card.FbCardTemplate;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.intl.android.freeblock.model.FreeBlockTemplate;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ExecutorRegistry;

public class BusinessCardUtil {
    private static final String TAG = "BusinessCardUtil";

    /**
     * Returns only the stored JSON column of at most one row; the message id is bound as a
     * parameter, so callers pass it unescaped.
     */
    private static final String SQL_QUERY_BIZ_CARD = "SELECT _business_card_info FROM _tb_business_card where _message_id=? LIMIT 0,1";
    /**
     * Wraps preview text in square brackets, e.g. "Product" becomes "[Product]".
     */
    private static final String CARD_TEXT_TEMPLATE = "[%s]";

    /**
     * Used with matches(), so the whole string must fit; because '.' does not cross line breaks by
     * default, callers strip or cut text before matching.
     */
    public static final Pattern CARD_URL_PATTERN = Pattern.compile("https?://workspace\\..*\\.com/card.*type=.*");

    public static String getBusinessCardDisplayContent(String type) {
        int cardType = getBusinessCardType(type);
        Resources res = SourcingBase.getInstance().getApplicationContext().getResources();
        String text;
        switch (cardType) {
            case 1:
                text = res.getString(R.string.messenger_chatlist_lastbusiness);
                return getBusinessCardTemplate(text);
            case 2:
                text = res.getString(R.string.messenger_chatlist_lastcomany);
                return getBusinessCardTemplate(text);
            case 3:
                text = res.getString(R.string.messenger_chatlist_lastwordproduct);
                return getBusinessCardTemplate(text);
            case 4:
                text = res.getString(R.string.messenger_chatlist_manageorder);
                return getBusinessCardTemplate(text);
            case 5:
                text = res.getString(R.string.str_trade_record);
                return getBusinessCardTemplate(text);
            case 6:
                text = res.getString(R.string.messenger_chatlist_lastwordinquiry);
                return getBusinessCardTemplate(text);
            case 7:
            case 8:
                text = res.getString(R.string.messenger_chatlist_lastwordrfq);
                return getBusinessCardTemplate(text);
            case 9:
                text = res.getString(R.string.messenger_chatlist_lastwordorder);
                return getBusinessCardTemplate(text);
            case 10:
                text = res.getString(R.string.crm_chat_effectcard);
                return getBusinessCardTemplate(text);
            case 11:
                text = res.getString(R.string.str_alert_order_wholesale);
                return getBusinessCardTemplate(text);
            case 12:
                text = res.getString(R.string.messenger_chatlist_file_share);
                return getBusinessCardTemplate(text);
            case 13:
                text = res.getString(R.string.messenger_chatlist_lastwordpic);
                return getBusinessCardTemplate(text);
            case 14:
                text = res.getString(R.string.messenger_chatlist_lastwordvideo);
                return getBusinessCardTemplate(text);
            default:
                text = res.getString(R.string.messenger_chatlist_lastdefault);
                return getBusinessCardTemplate(text);
        }
    }

    public static String getBusinessCardTemplate(String businessCardText) {
        return String.format(CARD_TEXT_TEMPLATE, businessCardText);
    }

    /**
     * Returns the raw "type" query value, which is null when the parameter is absent. A null URL
     * or a non-hierarchical URI makes Uri throw, and this method then returns "0".
     */
    public static String getBizCardType(String urlStr) {
        try {
            Uri uri = Uri.parse(urlStr);
            return uri.getQueryParameter("type");
        } catch (Exception e) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "getBizCardType error=" + e.getMessage() + ",content=" + urlStr);
            }
        }

        return "0";
    }

    /**
     * A missing parameter (null) or a non-numeric value makes parseInt throw, so the result is 0
     * for any URL without a usable integer type.
     */
    public static int getBusinessCardType(String urlStr) {
        try {
            return Integer.parseInt(getBizCardType(urlStr));
        } catch (Exception e) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "getBusinessCardType error=" + e.getMessage() + ",content=" + urlStr);
            }
        }
        return 0;
    }

    /**
     * Gives the numeric type as a string, so a message with no recognizable type yields "0" rather
     * than null.
     */
    public static String getBizCardType(ImMessage message) {
        return String.valueOf(getBusinessCardType(message));
    }

    /**
     * A positive type set on the element wins; only when it is 0 or negative is the element's text
     * content parsed as a card URL.
     */
    public static int getBusinessCardType(ImMessage message) {
        if (message == null) {
            return 0;
        }
        ImMessageElement element = message.getMessageElement();
        int type = element.getCardType();
        if (type > 0) {
            return type;
        }
        return getBusinessCardType(element.content());
    }

    /**
     * A PaaS custom-content card counts first; otherwise only text elements are checked, with line
     * breaks removed so a URL wrapped across lines still matches the whole-string pattern. In
     * debug builds a non-null message of another class throws from isPaasBusinessCardMessage
     * before the text check runs.
     */
    public static boolean isBusinessCard(ImMessage message) {
        if (message == null) {
            return false;
        }
        final boolean isPaasCard = isPaasBusinessCardMessage(message);
        if (isPaasCard) {
            return true;
        }

        final ImMessageElement imMessageElement = message.getMessageElement();
        if (imMessageElement != null && imMessageElement.getType() == ImMessageElement.MessageType._TYPE_TEXT) {
            String content = imMessageElement.content();
            if (!TextUtils.isEmpty(content)) {
                content = content.replace("\n", "").replace("\r", "");
            }
            if (!TextUtils.isEmpty(content)) {
                final Matcher matcher = CARD_URL_PATTERN.matcher(content);
                if (matcher.matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isBusinessCardUrl(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return false;
        }
        final Matcher matcher = CARD_URL_PATTERN.matcher(urlStr);
        if (matcher.matches()) {
            return true;
        } else {
            if (urlStr.contains("\"")) {
                int pos = urlStr.indexOf("\"");
                if (pos > 0) {
                    return CARD_URL_PATTERN.matcher(urlStr.substring(0, pos)).matches();
                }
            }
        }
        return false;
    }

    /**
     * True for any non-empty string containing "_dx_" anywhere, with no check that it is a card
     * URL.
     */
    public static boolean isDxCard(String urlStr) {
        return !TextUtils.isEmpty(urlStr) && urlStr.contains("_dx_");
    }

    /**
     * Walks the nested message, content and custom content, stopping at the first null, and
     * accepts only custom type 10010. A null message returns false in every build.
     */
    public static boolean isPaasBusinessCardMessage(ImMessage message) {
        if (message instanceof PaasImMessage) {
            PaasImMessage paasImMessage = (PaasImMessage) message;
            return paasImMessage.getMessage() != null
                    && paasImMessage.getMessage().getContent() != null
                    && paasImMessage.getMessage().getContent().getCustomContent() != null
                    && paasImMessage.getMessage().getContent().getCustomContent().getType() == 10010;
        } else if (message != null && ImLog.debug()) {
            throw new IllegalArgumentException("Not PaasImMessage");
        }
        return false;
    }

    /**
     * Returns the first column of the first matching row, or null when the id is empty, equals
     * "0", has no row, or the query throws; try-with-resources closes the cursor on every path.
     */
    @Nullable
    public static String getContentFromBizCardDB(String cacheId) {
        String content = null;
        if (TextUtils.isEmpty(cacheId) || "0".equals(cacheId)) {
            return content;
        }
        try (Cursor cursor = DbCacheInterface.getInstance().query(SQL_QUERY_BIZ_CARD, new String[]{cacheId})) {
            if (cursor.moveToNext()) {
                content = cursor.getString(0);
            }
        } catch (Exception e) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "getContentFromBizCardDB error=" + e.getMessage() + ",cacheId=" + cacheId);
            }
        }

        return content;
    }

    /**
     * Does nothing when either argument is empty, so an empty serialization never overwrites a
     * stored card. The save call is keyed by "_message_id=?" on the same id, and any exception is
     * only logged in debug builds.
     */
    @WorkerThread
    public static void saveBizCardDB(final String cacheId, String content) {

        if (!TextUtils.isEmpty(cacheId) && !TextUtils.isEmpty(content)) {
            ContentValues cv = new ContentValues();
            try {
                cv.put("_message_id", cacheId);
                cv.put("_business_card_info", content);
                DbCacheInterface.getInstance().save("_tb_business_card", cv, "_message_id=?"
                        , new String[]{cacheId});
            } catch (Exception e) {
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "saveBizCardDB error=" + e.getMessage() + ",info=" + content);
                }
            }
        }
    }

    /**
     * Clears every cached card at once, synchronously on the calling thread.
     */
    public static void deleteAllBizCardDB() {
        DbCacheInterface.getInstance().execSQL("DELETE FROM _tb_business_card");
    }

    /**
     * Synchronous delete of the row for one message id; an empty id is ignored.
     */
    public static void deleteBizCardDB(final String cacheId) {
        if (TextUtils.isEmpty(cacheId)) {
            return;
        }
        DbCacheInterface.getInstance().delete("_tb_business_card", "_message_id=?", new String[]{cacheId});
    }

    /**
     * Runs the delete as a TaskFactory job. The callback, if given, receives TRUE on success; on
     * error it receives FALSE, and the cache id and error message are reported to monitoring even
     * when there is no callback.
     */
    public static void deleteBizCardDB(final String cacheId, @Nullable final AFunc1<Boolean> callback) {
        TaskFactory.forJob(() -> {
            deleteBizCardDB(cacheId);
            return Boolean.TRUE;
        }).onSuccess(res -> {
            if (callback != null) {
                callback.call(Boolean.TRUE);
            }
        }).onError(err -> {
            if (callback != null) {
                callback.call(Boolean.FALSE);
            }

            ImUtils.monitorUT("AsyncDeleteBizCardDBErrorMonitor", new TrackMap("cacheId", cacheId).addMap("error", err.getMessage()));
        }).fire();
    }

    /**
     * Returns null when nothing is stored or the JSON does not parse. A parse failure deletes the
     * row synchronously, so the next read does not hit the same bad data again.
     */
    @Nullable
    public static FbBizCard getBizCardFromDB(String cacheId) {
        final String content = getContentFromBizCardDB(cacheId);
        if (!TextUtils.isEmpty(content)) {
            try {
                final FbBizCard bizCard = JsonMapper.json2pojo(content, FbBizCard.class);
                return bizCard;
            } catch (Exception e) {
                deleteBizCardDB(cacheId);
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "getBizCardFromDB error=" + e.getMessage() + ",content=" + content);
                }
            }
        }
        return null;
    }

    /**
     * Whether a card requested at requestTime is still within its expiry period.
     * A non-positive period never expires.
     *
     * @param createTimeInMinutes expiry period in minutes
     * @param requestTime         time the card was requested, in milliseconds
     */
    public static boolean checkExpiryTime(int createTimeInMinutes, long requestTime) {
        if (createTimeInMinutes <= 0) {
            return true;
        }
        // Example: for a 30-minute period the card is valid while now < requestTime + 1,800,000
        // ms.
        return System.currentTimeMillis() < (requestTime + createTimeInMinutes * 60 * 1000L);
    }

    /**
     * Passes an empty cache id, so the per-message timestamp check in the full overload is
     * skipped.
     */
    public static boolean isDynamicAvailable(long timestamp, FbBizCard fbBizCard) {
        return isDynamicAvailable(timestamp, "", null, fbBizCard);
    }

    /**
     * Checks run in order and the first failure returns false: the card is older than
     * minTimestamp; template, data or layout is missing; or cardMap holds a newer timestamp for
     * this cache id. For example, a stored timestamp of 150 with a map value of "200" is rejected.
     * A non-numeric map value throws NumberFormatException out of this method.
     */
    public static boolean isDynamicAvailable(long minTimestamp, String cacheId, Map<String, String> cardMap, FbBizCard dbBizCard) {
        if (dbBizCard.timestamp < minTimestamp) {
            return false;
        }
        if (dbBizCard.template == null || dbBizCard.data == null || dbBizCard.layout == null) {
            return false;
        }
        if (!TextUtils.isEmpty(cacheId) && cardMap != null && !cardMap.isEmpty()) {
            String string = cardMap.get(cacheId);
            long cardTimestamp = TextUtils.isEmpty(string) ? 0 : Long.parseLong(string);
            if (cardTimestamp > 0 && dbBizCard.timestamp < cardTimestamp) {
                return false;
            }
        }
        // Periods of 1 to 9 minutes are only reported to monitoring; they do not reject the card,
        // and the expiry check below still decides.
        if (dbBizCard.expiryPeriodInMinutes > 0 && dbBizCard.expiryPeriodInMinutes < 10) {
            ImUtils.monitorUT("ImCardExpiryTimeTooShortMonitor", new TrackMap("cardTemplateName", dbBizCard.template.templateName)
                    .addMap("cardExpiryTime", dbBizCard.expiryPeriodInMinutes)
                    .addMap("cardRequestTime", dbBizCard.mRequestTime));
        }
        return checkExpiryTime(dbBizCard.expiryPeriodInMinutes, dbBizCard.mRequestTime);
    }

    /**
     * Only evaluates the card parameters; no content is built or delivered to the callbacks.
     */
    public static void fetchSendContentByCard(String cacheId, CardParam cardParam, String senderId, String receiverId, @NonNull final AFunc1<String> getSendContentPromise, @NonNull final AFunc1<Exception> exceptionTask) {
        new StringBuilder().append("from=").append(senderId);
        new StringBuilder().append("to=").append(receiverId);
        if (cardParam.mType == 9 && !TextUtils.isEmpty(cardParam.mOrderEncryId)) {
            "null".equalsIgnoreCase(cardParam.mOrderEncryId);
        }
        if (cardParam.mType == 11 && !TextUtils.isEmpty(cardParam.mOrderEncryId)) {
            "null".equalsIgnoreCase(cardParam.mOrderEncryId);
        }
        if (cardParam.mType == 12) {
            cardParam.getFileName();
        }
        int type = cardParam.mType;
        if (type == 13 || type == 14) {
            cardParam.getFileName();
            if (cardParam.getWidth() > 0 && cardParam.getHeight() > 0) {
                cardParam.getWidth();
                cardParam.getHeight();
            }
        }
        TextUtils.isEmpty(cardParam.mKnockMsgId);
        TextUtils.isEmpty(LanguageInterface.getInstance()
                .getSelectedCountryCode(SourcingBase.getInstance().getApplicationContext()));
    }

    /**
     * An A/B switch picks the source: actionList[0].actionParams.cardType, or data.pctype. A
     * missing card, data, array entry or key makes the chain throw, and the result is then null.
     */
    @Nullable
    public static String getUrlCardType(FbCardWrapper fbCardWrapper) {
        try {
            FbBizCard fbBizCard = fbCardWrapper.getBizCard();
            JSONObject dataJson = fbBizCard.data;
            if (ImAbUtils.getUrlCardTypeOpt()) {
                return dataJson.getJSONArray("actionList").getJSONObject(0).getJSONObject("actionParams").getString("cardType");
            }
            return dataJson.getString("pctype");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies name, version, binary and URL from the card template into a new FreeBlockTemplate and
     * serializes data to JSON. The result is null if the card, template or data is null, or if
     * serialization throws or yields an empty string. Unlike isDynamicAvailable, layout is not
     * required here.
     */
    public static FbCardWrapper convertFbCardWrapper(FbBizCard fbBizCard) {
        if (fbBizCard != null) {
            FbCardTemplate fbCardTemplate = fbBizCard.template;
            if (fbCardTemplate != null && fbBizCard.data != null) {
                FreeBlockTemplate template = new FreeBlockTemplate();
                template.name = fbCardTemplate.templateName;
                template.version = fbCardTemplate.templateVersion;
                template.templateBin = fbCardTemplate.templateBin;
                template.templateUrl = fbCardTemplate.templateUrl;
                String jsonStr = null;
                try {
                    jsonStr = JsonMapper.getJsonString(fbBizCard.data);
                } catch (Exception ignored) {}

                if (TextUtils.isEmpty(jsonStr)) {
                    return null;
                }
                return new FbCardWrapper(template, jsonStr, fbBizCard);
            }
        }
        return null;
    }

    /**
     * Serializes the whole card, not only its data, and queues the save on the database executor.
     * No result is reported; errors in serialization or in saving are swallowed.
     */
    public static void asyncSaveCardDataDB(String cacheId, final FbBizCard cache) {
        if (cache == null || TextUtils.isEmpty(cacheId)) {
            return;
        }
        TaskFactory.forJob(new Job<Object>() {
            @Override
            public Object doJob() {
                try {
                    saveBizCardDB(cacheId, JsonMapper.getJsonString(cache));
                } catch (Exception ignored) {}
                return null;
            }
        }).fireOn(ExecutorRegistry.getDatabaseQueue());
    }
}
