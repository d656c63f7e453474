/*
 * Wraps a remote translation API as one shared instance. The translate methods normalise language
 * codes, call the API, and either return the parsed model or throw, so callers never receive null
 * from them. The settings methods return only whether the API call succeeded.
 * asyncFetchConfigAndSave fetches the per-business translation config at most once a day. It runs
 * on a background job and pushes the result into the input and receive translate managers. The
 * deprecated methods read and write per-message translation rows in a local SQLite table.
 */
package com.alibaba.hermes.im.sdk.biz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.TranslateManager;
import com.alibaba.hermes.im.control.translate.TranslateManagerFactory;
import com.alibaba.hermes.im.control.translate.model.LanguageModelHelper;
import com.alibaba.hermes.im.control.translate.utils.TranslateUtil;
import com.alibaba.hermes.im.sdk.api.TranslationApi;
import com.alibaba.hermes.im.sdk.api.TranslationApi_ApiWorker;
import com.alibaba.hermes.im.sdk.pojo.translate.LanguageTranslateConfig;
import com.alibaba.hermes.im.sdk.pojo.translate.TranslateData;
import com.alibaba.hermes.im.sdk.pojo.translate.TranslateSrcContent;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.im.common.model.translate.TranslateDetectData;
import com.alibaba.im.common.model.translate.TranslateInfo;
import com.alibaba.im.common.model.translate.TranslateResult;
import com.alibaba.im.common.model.translate.BatchTranslateResult;
import com.alibaba.im.common.model.translate.BatchTranslateResultItem;
import com.alibaba.im.common.model.translate.TranslateSource;
import com.alibaba.im.common.model.translate.TranslatedItem;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.util.ImLog;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.PreferenceHelper;

public class BizTranslation {

    /**
     * Single API worker behind every remote call made by this class, shared by all public methods.
     */
    private final TranslationApi mTranslationApi = new TranslationApi_ApiWorker();

    public static final String LANG_CODE_AUTO = "auto";//语种识别

    public static final String TRANS_ENGINE_MENGHE = "ICBU_MENGHE";

    public static final String BIZ = "sc";//模块
    public static final String FORMAT_CHAT = "chat"; //模式类型
    public static final String FIELD_TYPE_MESSAGE = "message"; //message类型
    public static final String FORMAT_TEXT = "text";//text类型
    public static final String APP_NAME_BUYER = "mobilebuyer"; //客户端来源：买家

    /**
     * Prefix for the preference key; bizType is appended so each business type keeps its own last
     * successful sync time.
     */
    private static final String SP_KEY_CONFIG_LAST_SYNC = "_translate_config_last_sync_";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before being widened to long.
     */
    private static final long CONFIG_SYNC_INTERVAL = 24 * 3600 * 1000; //一天拉取一次

    /**
     * Holder idiom: the JVM initialises INSTANCE the first time getInstance touches this class, so
     * it is created once without explicit locking.
     */
    public static class SingletonHolder {
        private static final BizTranslation INSTANCE = new BizTranslation();

        private SingletonHolder() {
        }
    }

    public static BizTranslation getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so the holder's instance stays the only one.
     */
    private BizTranslation() {
    }

    /**
     * Sends the content with the BIZ module. A null response, a failed call or an unparsable body
     * all end in MtopException, so a returned value is never null.
     */
    public TranslateDetectData translateDetect(String content) throws MtopException {
        MtopResponseWrapper result = mTranslationApi.translateDetect(content, BIZ);
        if (result != null && result.isApiSuccess()) {
            TranslateDetectData res = result.parseResponseDataAsObject(TranslateDetectData.class);
            if (res == null) {
                throw new MtopException("result is null");
            }
            return res;
        } else {
            throw new MtopException("result is error");
        }
    }

    /**
     * 单条翻译接口
     */
    @NonNull
    public TranslateData translate(String srcLang, String tgtLang, String content, String scene) throws Exception {
        // A null or empty source language becomes "auto", asking the server to detect it.
        final String lang = TextUtils.isEmpty(srcLang) ? "auto" : srcLang;
        // The A/B switch can force "auto" even for an explicit code. For example, srcLang "EN" is
        // sent as "en" when the switch is off and as "auto" when it is on.
        final String oriLanguageCode = ImBizAbUtils.sendTranslateSrcLangCodeUseAuto(lang)
                ? "auto"
                : lang;
        // Codes are lowercased with Locale.US so device-locale casing rules cannot change them.
        // tgtLang is lowercased unconditionally, so it must be non-null.
        MtopResponseWrapper result = mTranslationApi.getTranslate(
                oriLanguageCode.toLowerCase(Locale.US),
                tgtLang.toLowerCase(Locale.US),
                content,
                FORMAT_TEXT,
                scene,
                BIZ,
                getBucketId());
        if (result != null && result.isApiSuccess()) {
            TranslateData res = result.parseResponseDataAsObject(TranslateData.class);
            if (res == null) {
                throw new MtopException("result is null");
            }
            return res;
        } else {
            if (result != null) {
                // Carries the return code both as the error code and inside the message, as
                // "code;message".
                throw new MtopException(result.getRetCode(), result.getRetCode() + ";" + result.getRetMsg());
            } else {
                throw new MtopException("response is failed");
            }
        }
    }

    @NonNull
    public TranslateData translateForMessageSend(String srcLang, String tgtLang, String content, @Nullable String scene) throws Exception {
        // Unlike translate, no A/B override applies here; only an empty code is replaced with
        // "auto".
        final String lang = TextUtils.isEmpty(srcLang) ? "auto" : srcLang;
        // Besides the texts and codes, this sends the current time in milliseconds as a string,
        // the optional scene and a fixed long value.
        MtopResponseWrapper result = mTranslationApi.translateForMessageSend(
                lang.toLowerCase(Locale.US),
                tgtLang.toLowerCase(Locale.US),
                content,
                FORMAT_TEXT,
                null,
                BIZ,
                String.valueOf(System.currentTimeMillis()),
                scene,
                123456L);
        if (result != null && result.isApiSuccess()) {
            TranslateData res = result.parseResponseDataAsObject(TranslateData.class);
            if (res == null) {
                throw new MtopException("translateForMessageSend result is null");
            }
            return res;
        } else {
            if (result != null) {
                // Passes code and message separately, where translate joins them into one message
                // string.
                throw new MtopException(result.getRetCode(), result.getRetMsg(), null);
            } else {
                throw new MtopException("translateForMessageSend response is failed");
            }
        }
    }

    @NonNull
    public TranslatedItem getTranslateMessageNew(List<String> sources, String originLanguage, String targetLanguage, String bizTag) throws Exception {
        // Rejects a null or empty list before any network call.
        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("sources null");
        }
        // The whole list is sent as one JSON array string.
        String srcData = JsonMapper.getJsonString(sources);
        MtopResponseWrapper result = mTranslationApi.getTranslateMessageNew(srcData, originLanguage, targetLanguage, bizTag, getBucketId());
        if (result != null && result.isApiSuccess()) {
            TranslateResult res = result.parseResponseDataAsObject(TranslateResult.class);
            // Only the first translated item is returned. A missing body or list surfaces as
            // NullPointerException, not MtopException.
            if (res != null && res.translatedItems != null) {
                TranslatedItem item = res.translatedItems.get(0);
                if (item == null) {
                    throw new NullPointerException("response result item null");
                }
                return item;
            } else {
                throw new NullPointerException("response result null");
            }
        } else {
            throw new MtopException("response error");
        }
    }

    @NonNull
    public TranslatedItem batchTranslate(TranslateSource source, String originLanguage, String targetLanguage) throws Exception {
        // Needs a source with non-empty srcContent; oriContent is read later for same-language
        // results.
        if (source == null || TextUtils.isEmpty(source.srcContent)) {
            throw new IllegalArgumentException("srcContent null");
        }
        // Wraps the single message in a one-element array so the batch endpoint can serve it,
        // keyed by messageId.
        TranslateSrcContent[] sourceArray = new TranslateSrcContent[1];
        sourceArray[0] = new TranslateSrcContent(source.messageId, source.srcContent);
        String srcData = JsonMapper.getJsonString(sourceArray);
        MtopResponseWrapper result = mTranslationApi.batchTranslate(srcData, originLanguage, targetLanguage, source.targetAliId, getBucketId());
        if (result != null && result.isApiSuccess()) {
            BatchTranslateResult res = result.parseResponseDataAsObject(BatchTranslateResult.class);
            // An empty result list is treated the same as a missing body.
            if (res != null && res.result != null && res.result.size() != 0) {
                BatchTranslateResultItem itemRror = res.result.get(0);
                if (itemRror == null) {
                    throw new NullPointerException("response result item null");
                }
                // Copies the batch item into the TranslatedItem shape shared with
                // getTranslateMessageNew, mapping translateSuccess to resultCode 1 or -1.
                TranslatedItem item = new TranslatedItem();
                item.translateText = itemRror.targetContent;
                item.sourceLanguage = itemRror.srcLang;
                item.targetLanguage = itemRror.targetLang;
                item.resultCode = itemRror.translateSuccess ? 1 : -1;
                item.traceId = itemRror.traceId;
                // When the source and target languages are equal and TranslateUtil reports the
                // returned text as wrapped, the caller gets source.oriContent instead. For
                // example, "en" to "en" with wrapped target content yields the original text.
                if (TextUtils.equals(item.sourceLanguage, item.targetLanguage) && TranslateUtil.isContentWrapped(itemRror.targetContent)) {
                    item.translateText = source.oriContent;
                }
                return item;
            } else {
                throw new NullPointerException("response result null");
            }
        } else {
            throw new MtopException("response error");
        }
    }

    @Deprecated
    public long getBucketId() {
        // Always 0; this is the bucket id sent by translate, getTranslateMessageNew and
        // batchTranslate.
        return 0L;
    }

    /**
     * setSendMsgLanguageTranslateTarget:设置发送消息自动翻译目标语种以及触发自动翻译的语种
     * @param bizType       业务类型
     * @param triggerLanguage   触发自动翻译的语种
     * @param langType  触发自动翻译的语种
     * @param targetLanguage    目标翻译语种
     */
    public boolean setSendMsgLanguageTranslateTarget(String bizType, String triggerLanguage, String langType, String targetLanguage) throws Exception {
        // An empty trigger or target language returns false without a network call; bizType and
        // langType are not checked.
        if (TextUtils.isEmpty(triggerLanguage) || TextUtils.isEmpty(targetLanguage)){
            return false;
        }
        MtopResponseWrapper result = mTranslationApi.setSendMsgLanguageTranslateTarget(bizType,triggerLanguage,langType,targetLanguage);
        // Returns only the API success flag; exceptions from the call propagate to the caller.
        return result.isApiSuccess();
    }

    /**
     * setReceiveMsgLanguageTranslateTarget:消息接收自动翻译触发以及目标语种
     * @param bizType       业务类型
     * @param targetLanguage    目标语种
     */
    public boolean setReceiveMsgLanguageTranslateTarget(String bizType, String targetLanguage) throws Exception {
        if (TextUtils.isEmpty(targetLanguage)){
            return false;
        }
        MtopResponseWrapper result = mTranslationApi.setReceiveMsgLanguageTranslateTarget(bizType,targetLanguage);
        return result.isApiSuccess();
    }

    /**
     * setSendMsgTranslateSwitchConfig:消息发送自动翻译触发以及目标语种设置开关接口
     * @param bizType       业务类型
     * @param isOpen    开关类型(0：关  1：开)
     */
    public boolean setSendMsgTranslateSwitchConfig(String bizType, boolean isOpen) throws Exception {
        // The boolean is sent as 1 for on and 0 for off.
        MtopResponseWrapper result = mTranslationApi.setSendMsgTranslateSwitchConfig(bizType,isOpen?1:0);
        return result.isApiSuccess();
    }

    /**
     * setReceiveMsgTranslateSwitchConfig:消息接收自动翻译触发以及目标语种设置开关接口
     * @param bizType       业务类型
     * @param isOpen    开关类型(0：关  1：开)
     */
    public boolean setReceiveMsgTranslateSwitchConfig(String bizType, boolean isOpen) throws Exception {
        MtopResponseWrapper result = mTranslationApi.setReceiveMsgTranslateSwitchConfig(bizType,isOpen?1:0);
        return result.isApiSuccess();
    }

    /**
     * Sends the receive manager's stored timestamp so the server can compare against it. Empty or
     * non-digit text becomes -1; for example, "12345" is sent as 12345 and "12a" as -1. Returns
     * null after a failed response or an MtopException, so callers must handle null.
     */
    public LanguageTranslateConfig fetchLanguageTranslateConfigList(String bizType) {
        try {
            TranslateManager.ReceiveTranslateManager mReceiveTranslateManager = TranslateManagerFactory.defaultManager(bizType).getReceiveTranslateManager();
            String timesTamp = mReceiveTranslateManager.getTimeStamp();
            long timeStampValue = -1;
            if (!TextUtils.isEmpty(timesTamp) && TextUtils.isDigitsOnly(timesTamp)){
                timeStampValue = Long.parseLong(timesTamp);
            }
            MtopResponseWrapper result = mTranslationApi.fetchLanguageTranslateConfigList(bizType,timeStampValue);
            if (result != null && result.isApiSuccess()){
                return result.parseResponseDataAsObject(LanguageTranslateConfig.class);
            }
        }catch (MtopException e){
            if(ImLog.debug()) {
                ImLog.eMsg("BizTranslation", "fetchLanguageTranslateConfigList error=" + e.getMessage());
            }
        }
        return null;
    }

    public void asyncFetchConfigAndSave(String bizType){
        if (TextUtils.isEmpty(bizType)) {
            return;
        }
        Context appContext = SourcingBase.getInstance().getApplicationContext();
        // Per-business key under the "_translate_config" preference group.
        final String timeLastSuccessConfigSync = SP_KEY_CONFIG_LAST_SYNC + bizType;
        long lastSync = PreferenceHelper.getLong(appContext, "_translate_config", timeLastSuccessConfigSync);
        // Skips the fetch when the last success was under a day ago. For example, 10 hours is
        // 36,000,000 ms, which is below 86,400,000, so it returns. A stored value of 0 or less
        // always fetches.
        if (lastSync > 0 && (System.currentTimeMillis() - lastSync < CONFIG_SYNC_INTERVAL)) {
            return;
        }
        // Work runs on a TaskFactory job, so this method returns before the fetch finishes.
        TaskFactory.forJob(() -> {
            LanguageTranslateConfig bizConfig = fetchLanguageTranslateConfigList(bizType);
            TranslateManager.InputTranslateManager mInputTranslateManager = TranslateManagerFactory.defaultManager(bizType).getInputTranslateManager();
            TranslateManager.ReceiveTranslateManager mReceiveTranslateManager = TranslateManagerFactory.defaultManager(bizType).getReceiveTranslateManager();
            // A null config leaves the managers and the last-sync time unchanged, so the next call
            // retries.
            if (bizConfig != null && bizConfig.model != null){
                // Only "1" turns sending translation on; any other non-empty value turns it off,
                // and an empty value leaves the setting alone.
                if (!TextUtils.isEmpty(bizConfig.model.sendMsgTranslateSwitch)){
                    TranslateUtil.setInputTranslateOpen(bizType, TextUtils.equals(bizConfig.model.sendMsgTranslateSwitch, "1"));
                }
                if(bizConfig.model.sendMsgLanguageTranslatePair != null) {
                    // Stores one origin/target language pair per key, skipping entries with a null
                    // key or value.
                    for (Map.Entry<String, LanguageTranslateConfig.LangConfigPair> langConfig : bizConfig.model.sendMsgLanguageTranslatePair.entrySet()) {
                        if (langConfig != null && langConfig.getKey() != null && langConfig.getValue() != null){
                            mInputTranslateManager.setInputTranslationConfig(langConfig.getKey(),null,langConfig.getValue().originLang,langConfig.getValue().targetLang,false);
                        }
                    }
                }
                if(!TextUtils.isEmpty(bizConfig.model.receiveMsgTranslateSwitch)) {
                    mReceiveTranslateManager.setReceiveTranslationEnable(TextUtils.equals(bizConfig.model.receiveMsgTranslateSwitch, "1"), false);
                }
                if(!TextUtils.isEmpty(bizConfig.model.receiveMsgLanguageTranslateTarget)){
                    mReceiveTranslateManager.setReceiveTranslateConfig(
                            LanguageModelHelper.newLanguageModel(
                                    SourcingBase.getInstance().getApplicationContext(),
                                    bizConfig.model.receiveMsgLanguageTranslateTarget),
                            false);
                }
                // Saves the server's new timestamp so the next fetch sends it.
                if(!TextUtils.isEmpty(bizConfig.model.newTimeStamp)){
                    mReceiveTranslateManager.setTimeStamp(bizConfig.model.newTimeStamp);
                }
                // Recorded whenever the config parsed with a model, even if every field in it was
                // empty.
                PreferenceHelper.putLong(appContext, "_translate_config", timeLastSuccessConfigSync, System.currentTimeMillis());
            }
            return null;
        }).execute();
    }

    /**
     * Builds the query once and caches it in mTranslateInfoSQL. It selects the state and content
     * columns for one message id, at most one row.
     */
    private String getTranslateInfoSQL() {
        if (mTranslateInfoSQL == null) {
            mTranslateInfoSQL = "SELECT " +
                    "_translated_state" + ", " +
                    "_translated_content" +
                    " FROM " + "_tb_im_translation" +
                    " WHERE " + "_message_id" + " = ?" +
                    " LIMIT 0, 1";
        }
        return mTranslateInfoSQL;
    }

    private String mTranslateInfoSQL;

    @Deprecated
    public TranslateInfo getMessageTranslateInfo(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return null;
        }

        Cursor cursor = null;
        final String sql = getTranslateInfoSQL();
        //noinspection TryFinallyCanBeTryWithResources
        try {
            cursor = SQLiteOpenManager.getInstance().rawQuery(
                    sql,
                    new String[]{messageId});
            // Reads only the first row; indexes 0 and 1 follow the SELECT column order, state then
            // content.
            if (cursor.moveToNext()) {
                return new TranslateInfo(
                        cursor.getInt(0),
                        cursor.getString(1));
            }
        } catch (Throwable e) {
            // ignore error
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Deprecated
    public static void updateMessageTranslateInfo(String messageId, int translateState, String translatedContent) {
        final ContentValues cv = new ContentValues();
        cv.put("_translated_state", translateState);
        cv.put("_translated_content", translatedContent);
        cv.put("_message_id", messageId);
        try {
            SQLiteOpenManager.getInstance()
                    .update("_tb_im_translation", cv, "_message_id=?", new String[]{messageId});
        } catch (Exception e) {
            // ignore
        }
    }

}
