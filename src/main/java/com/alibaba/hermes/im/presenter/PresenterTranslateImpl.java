/*
 * Translates received chat messages in the background and keeps one presenter per account id in a
 * static map. post passes a message to translateTask. That method returns early for content made
 * only of digits or smileys; otherwise it calls batch or single translation depending on an AB
 * switch, writes the result to the memory cache and then the database, reports timing and
 * failures, and hands a result wrapper to the update listeners. Message ids added through
 * setShowTranslatedMessageWhenFailed mark a manual translation: the message gets an in-progress
 * cache state and an early UI refresh, and the result may trigger a tip suggesting auto
 * translation. Config listeners hear about auto-translation switches from setReceiveAutoEnable and
 * from the receive manager listener registered in the constructor.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.TranslateManagerFactory;
import com.alibaba.hermes.im.control.translate.newtips.TranslateTipsManager;
import com.alibaba.hermes.im.control.translate.newtips.model.CacheResult;
import com.alibaba.hermes.im.control.translate.utils.TranslateCacheManager;
import com.alibaba.hermes.im.control.translate.utils.TranslateUtil;
import com.alibaba.hermes.im.sdk.biz.BizTranslation;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.im.common.model.translate.TranslateInfo;
import com.alibaba.im.common.model.translate.TranslateResultWrapper;
import com.alibaba.im.common.model.translate.TranslateSmileyText;
import com.alibaba.im.common.model.translate.TranslateSource;
import com.alibaba.im.common.model.translate.TranslatedItem;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.PreferenceHelper;
import unnamed.TipShowLimiter;

public class PresenterTranslateImpl extends BaseTranslatePresenter implements PresenterTranslate {
    /**
     * One presenter per self account id, created lazily by getInstance and kept for the life of
     * the process; the initial capacity is 4.
     */
    private static final Map<String, PresenterTranslateImpl> sInstance = new ConcurrentHashMap<>(4);
    /**
     * Ids of messages marked for manual translation; static, so shared by every account's
     * presenter. The synchronized wrapper matters because the background job reads it while
     * callers add and remove ids.
     */
    private static final Set<String> mShouldShowTranslatedMessageWhenFailedItems = Collections.synchronizedSet(new HashSet<>());
    /**
     * Preference key that persists whether the send-side show-source tip has already been given.
     */
    private static final String SHARED_PREF_SEND_TRANSLATE_TIPS = "chat_translate_send_source_tips";
    private final String mSelfAliId;

    /**
     * Null means the preference has not been read yet; after the first read,
     * onSendTranslateMsgShow uses this static copy instead.
     */
    private static Boolean sOnShowSourceMsgAdded = null;
    private final ArrayList<OnTranslateUpdateListener> mTranslateUpdateListeners;
    private final ArrayList<OnTranslateConfigChangeListener> mTranslateConfigChangeListeners;
    /**
     * Source language of the latest successful translation; it keeps the old value when a result
     * fails.
     */
    private String mDetectReceiveSourceLanguage;
    /**
     * Resolved from the first chat passed to getPageInfo and reused for all later tracking.
     */
    private PageTrackInfo mPageInfo;

    /**
     * Scene value for the duration monitor: auto translation of a received message versus a manual
     * single translation.
     */
    private static final String SCENE_AUTO = "autoReceiveTranslation";
    private static final String SCENE_SINGLE = "singleReceiveTranslation";

    /**
     * Runs on the main looper so the background job can refresh listeners with the in-progress
     * state. Only messages whose obj is an ImMessage are handled, and they are notified with a
     * null result; any other message returns false.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.obj instanceof ImMessage) {
            notifyTranslateStateUpdated((ImMessage) msg.obj, null);
            return true;
        }
        return false;
    });

    /**
     * 初始化自动翻译开关的监听器
     */
    private PresenterTranslateImpl(String selfAliId) {
        mSelfAliId = selfAliId;
        mTranslateUpdateListeners = new ArrayList<>();
        mTranslateConfigChangeListeners = new ArrayList<>();

        // Registers a method reference to this instance, so the receive manager keeps the
        // presenter reachable and forwards its enable changes to the config listeners.
        TranslateManagerFactory
                .defaultManager(selfAliId)
                .getReceiveTranslateManager()
                .addReceiveStateChangeListener(this::notifyAutoTranslationStateChanged);
    }

    /**
     * 获取纯数字的消息ID，用于翻译请求；都不满足时返回 "0"
     */
    @VisibleForTesting
    public static String convertToDigitsMessageId(ImMessage message) {
        String id = message.getId();
        if (id != null) {
            // 去掉本地消息ID的 ".PNM" 后缀
            id = id.replace(".PNM", "");
        }
        String digitsMessageId = null;
        // 先判断当前ImMessageID是否满足
        if (!TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)) {
            digitsMessageId = id;
        } else {
            // 尝试取messageClientId 是否满足
            String clientId = message.getClientId();
            if (!TextUtils.isEmpty(clientId) && TextUtils.isDigitsOnly(clientId)) {
                digitsMessageId = clientId;
            }
        }

        // If neither id nor clientId is all digits, for example both contain letters, the request
        // carries "0".
        if (digitsMessageId == null) {
            digitsMessageId = "0";
        }
        return digitsMessageId;
    }

    /**
     * 翻译返回 提醒功能
     */
    private void detectReceiveAutoTranslateShouldTip(TranslatedItem translatedItem, PresenterChat presenterChat) {
        // A tip is considered only when the item counts as an effective single receive translation
        // and auto translation is still off.
        if (TranslateUtil.isEffectiveReceiveSingleTranslate(translatedItem)
                && !isReceiveAutoEnable(presenterChat.getSelfAliId())) {
            // The AB bucket decides the tip form: a local system message inserted in the
            // conversation, or a callback to the update listeners.
            if (ImAbUtils.isTranslateOpenGuideBucket()) {
                CacheResult cacheResult = TranslateTipsManager.getInstance().checkAllowShowInCurrentChat(presenterChat.getTargetAliId(), true, false);
                if (cacheResult != null && cacheResult.isCanShow()) {
                    FragmentActivity context = null;
                    // The context stays null when the chat has no fragment, and it is still passed
                    // to sendLocalSystemMessage.
                    if (presenterChat.getFragment() != null) {
                        context = presenterChat.getFragment().getActivity();
                    }
                    TranslateTipsManager.getInstance().sendLocalSystemMessage(context, presenterChat.getSelfAliId(),  presenterChat.getConversationId(),cacheResult);
                }
            } else if (!TranslateUtil.isReceiveOpenGuideShow(translatedItem.sourceLanguage, translatedItem.targetLanguage)
                    && TipShowLimiter.canShow(SourcingBase.getInstance().getApplicationContext(), 0L)){
                // Reached only when the open guide has not been shown for this language pair and
                // the limiter allows it.
                notifyReceiveAutoTranslateOpenTip(translatedItem.sourceLanguage, translatedItem.targetLanguage);
            }
        }
    }

    @NonNull
    public static PresenterTranslateImpl getInstance(String selfAliId){
        PresenterTranslateImpl instance = sInstance.get(selfAliId);
        if (instance == null){
            instance = new PresenterTranslateImpl(selfAliId);
            sInstance.put(selfAliId, instance);
        }
        return instance;
    }

    /**
     * The first call fixes the result, so later calls ignore their presenterChat. Without a
     * ParentBaseFragment, or when it has no page info, a default "Chat" page is used.
     */
    private PageTrackInfo getPageInfo(PresenterChat presenterChat) {
        if (mPageInfo != null) {
            return mPageInfo;
        }
        Fragment fragment = presenterChat != null ? presenterChat.getFragment() : null;
        PageTrackInfo pageTrackInfo = null;
        if (fragment instanceof ParentBaseFragment) {
            pageTrackInfo = ((ParentBaseFragment)fragment).getPageInfo();
        }
        if (pageTrackInfo == null) {
            pageTrackInfo = new PageTrackInfo("Chat");
        }
        mPageInfo = pageTrackInfo;
        return mPageInfo;
    }

    /**
     * Notifies config listeners in the order they were registered; the size is read once before
     * the loop.
     */
    private void notifyAutoTranslationStateChanged(boolean enable) {
        for (int i = 0, size = mTranslateConfigChangeListeners.size(); i < size; i ++) {
            mTranslateConfigChangeListeners.get(i).onReceiveAutoTranslateStateChanged(enable);
        }
    }

    private void notifyReceiveAutoTranslateOpenTip( String sourceLanguage, String targetLanguage) {
        for (int i = 0, size = mTranslateUpdateListeners.size(); i < size; i ++) {
            mTranslateUpdateListeners.get(i).onOpenReceiveAutoTranslateTip(sourceLanguage, targetLanguage);
        }
    }

    private void notifySendTranslateMsgShow() {
        for (int i = 0, size = mTranslateUpdateListeners.size(); i < size; i ++) {
            mTranslateUpdateListeners.get(i).onSendTranslateMsgShow();
        }
    }

    private void notifyTranslateSourceToggle(boolean show) {
        for (int i = 0, size = mTranslateUpdateListeners.size(); i < size; i ++) {
            mTranslateUpdateListeners.get(i).onTranslateSourceToggle(show);
        }
    }

    /**
     * Used when content needs no translation. It sets the cache to state 2, the same state a
     * successful result maps to, and writes the cached content back to the message.
     */
    private void onCompleteTranslateWithOriginalContent(ImMessage imMessage) {
        TranslateInfo translateInfo = TranslateCacheManager.getInstance(mSelfAliId)
                .updateMemCache(imMessage, 2);

        if (translateInfo != null) {
            TranslateUtil.updateRecTextToMessage(mSelfAliId, imMessage, translateInfo.getState(), translateInfo.getContent(), null);
        }
    }

    private void recordDetectReceiveSourceLanguage(TranslatedItem translatedItem) {
        // Requires resultCode 1 together with non-empty translated text and a non-empty source
        // language; any other result leaves the last detected language unchanged.
        if (translatedItem != null
                && translatedItem.resultCode == 1
                && !TextUtils.isEmpty(translatedItem.translateText)  && !TextUtils.isEmpty(translatedItem.sourceLanguage)) {
            mDetectReceiveSourceLanguage = translatedItem.sourceLanguage;
        }
    }

    private void reportTranslateFailed(TranslatedItem translatedItem, String toLangCode
            , boolean shouldShowTranslatedMessageWhenFailed, PresenterChat presenterChat, String errorMsg) {
        // Reports only when there is no item or its resultCode is not 1. The scene is "Single" for
        // manual translations and "Receive" otherwise, the traceId is "-1" when there is no item,
        // and the same map goes to both page tracking and the monitor.
        if (translatedItem == null || translatedItem.resultCode != 1) {
            TrackMap trackMap = new TrackMap("result", "failed");
            trackMap.addMap("dstLang", toLangCode);
            trackMap.addMap("scene", shouldShowTranslatedMessageWhenFailed ? "Single" : "Receive");
            trackMap.addMap("traceId", translatedItem != null ? translatedItem.traceId : "-1");
            if (errorMsg != null) {
                trackMap.addMap("errorMsg", errorMsg);
            }
            BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(presenterChat), "ATMTranslateFailed", trackMap);
            MonitorTrackInterface.getInstance().sendCustomEvent("ATMTranslateResult", trackMap);
        }
    }

    private void reportTranslateRT(long startTimestamp, String toLangCode
            , boolean shouldShowTranslatedMessageWhenFailed, TranslatedItem translatedItem) {
        long nowTime = SystemClock.elapsedRealtime() - startTimestamp;
        // Only slow requests are reported. For example, a start of 5000 ms and a current time of
        // 6200 ms give 1200 and are tracked, while 900 ms would not be.
        if (nowTime > 1000) {
            TrackMap sceneTrack = new TrackMap("scene", shouldShowTranslatedMessageWhenFailed ? "Single" : "Receive");
            sceneTrack.addMap("dstLang", toLangCode);
            sceneTrack.addMap("time", nowTime);
            sceneTrack.addMap("traceId", translatedItem != null ? translatedItem.traceId : "-1");
            BusinessTrackInterface.getInstance().trackCustomEvent("ATMTranslateRT", sceneTrack);
        }
    }

    /**
     * 在后台翻译收到的消息，并更新缓存、数据库和监听者
     */
    private void translateTask(ImMessage imMessage, PresenterChat presenterChat) {
        // The job's return value goes to onSuccess below. Every early return yields null, so
        // listeners then receive a null result.
        TaskFactory.forJob(() -> {
            String imMessageContent = imMessage.getMessageElement().content();

            // Content such as "123456" is never sent for translation and is completed with its
            // original text.
            if (ImUtils.isDigitsOnly(imMessageContent)) {
                onCompleteTranslateWithOriginalContent(imMessage);
                return null;
            }

            // Smileys are wrapped before the request, and the wrapped text, not the raw content,
            // is what gets translated.
            TranslateSmileyText wrapSmileyText = TranslateUtil.wrapSmileyForTranslate(imMessageContent, 1);
            if (wrapSmileyText.isAllSmiley()) {
                onCompleteTranslateWithOriginalContent(imMessage);
                return null;
            }
            final String content = wrapSmileyText.getContent();
            final String toLangCode = getTargetLangCode();

            // The manual flag is read once here and drives the cache state, the tracking scene,
            // the tip check and the wrapper.
            boolean shouldShowTranslatedMessageWhenFailed = shouldShowTranslatedMessageWhenFailed(imMessage.getId());

            if (shouldShowTranslatedMessageWhenFailed) {
                // State 1 is set and a what=1 handler message is posted before the network call,
                // so the UI can show progress at once.
                TranslateCacheManager.getInstance(mSelfAliId).updateMemCache(imMessage, 1, null);
                mHandler.sendMessage(Message.obtain(mHandler, 1, imMessage));
            } else {
                // 自动翻译才埋点
                BusinessTrackInterface.getInstance().trackExposureEvent(getPageInfo(presenterChat), "AutoTranslateReceiveMessageExposure",
                        "600",
                        new TrackMap("messageId", imMessage.getId()).addMap("dstLang", toLangCode));
            }

            // The time reported by reportTranslateRT; the second timestamp below measures only the
            // API call for the duration monitor.
            final long transFromReqStartTime = SystemClock.elapsedRealtime();
            try {
                final String scene = !shouldShowTranslatedMessageWhenFailed ? SCENE_AUTO : SCENE_SINGLE;
                final TrackMap dataTrack = new TrackMap("messageId", imMessage.getId())
                        .addMap("targetLang", toLangCode)
                        .addMap("scene", scene);

                final long start = SystemClock.elapsedRealtime();
                TranslatedItem translatedItem;
                if (ImBizAbUtils.batchTranslate()) {
                    // The batch request gets the digits-only id, the wrapped text and the original
                    // unwrapped content. With no chat, the target id is an empty string.
                    TranslateSource source = new TranslateSource(convertToDigitsMessageId(imMessage), content, imMessage.getMessageElement().content());
                    source.targetAliId = presenterChat != null ? presenterChat.getTargetAliId() : "";
                    translatedItem = BizTranslation.getInstance().batchTranslate(source, BizTranslation.LANG_CODE_AUTO, toLangCode);
                    dataTrack.addMap("apiName", "chatUseBatchTranslate");
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(content);
                    translatedItem = BizTranslation.getInstance().getTranslateMessageNew(list, BizTranslation.LANG_CODE_AUTO, toLangCode, imMessage.getId());
                    dataTrack.addMap("apiName", "chatUseTranslateImMessage");
                }

                // Duration, trace id and conversation id are added to the same dataTrack that
                // already holds the message id, target language, scene and API name.
                ImUtils.monitorUT("receiveTranslateDuration",
                        dataTrack.addMap("duration",SystemClock.elapsedRealtime()-start)
                        .addMap("traceId", translatedItem.traceId)
                        .addMap("cId", imMessage.getConversationId()));

                // 翻译返回后 更新 内存缓存
                updateMemoryMessageTranslateState(imMessage, translatedItem);

                // 更新数据库中的翻译结果
                updateDatabaseMessageTranslateState(mSelfAliId, imMessage, translatedItem);

                //习惯翻译：翻译返回后更新会话，进行（习惯翻译）信息提醒
                // 翻译内容字数低于5个字的不弹习惯翻译
                if (presenterChat != null && shouldShowTranslatedMessageWhenFailed) {
                    // Only manual translations of at least 5 characters, counted on the wrapped
                    // content, can lead to the auto-translation tip.
                    if (content != null && content.length() >= 5) {
                        detectReceiveAutoTranslateShouldTip(translatedItem, presenterChat);
                    }

                }

                recordDetectReceiveSourceLanguage(translatedItem);

                // 监控翻译速度
                reportTranslateRT(transFromReqStartTime, toLangCode, shouldShowTranslatedMessageWhenFailed, translatedItem);

                reportTranslateFailed(translatedItem, toLangCode, shouldShowTranslatedMessageWhenFailed, presenterChat, null);

                // The wrapper tells listeners which target language was used and whether the
                // translation was manual.
                TranslateResultWrapper wrapper = new TranslateResultWrapper(translatedItem);
                wrapper.setToLangCode(toLangCode);
                wrapper.setManual(shouldShowTranslatedMessageWhenFailed);
                return wrapper;
            } catch (Exception e) {
                final String errorMessage = e.getMessage();
                if (ImLog.debug()) {
                    ImLog.eMsg("PresenterTranslate", "translateTask error=" + errorMessage);
                }
                TranslateCacheManager.getInstance(mSelfAliId).updateMemCache(imMessage, 3);
                updateDatabaseMessageTranslateState(mSelfAliId, imMessage, null);

                // 监控翻译速度
                reportTranslateRT(transFromReqStartTime, toLangCode, shouldShowTranslatedMessageWhenFailed, null);

                reportTranslateFailed(null, toLangCode, shouldShowTranslatedMessageWhenFailed, presenterChat, errorMessage);

                return null;
            }
        }).onSuccess(translateModel ->
                // 内部抛出业务层通知
                notifyTranslateStateUpdated(imMessage, translateModel)
        ).execute();
    }

    /**
     * 更新DB 翻译结果，如果有异常的情况也需要更新
     */
    private void updateDatabaseMessageTranslateState(String aliId, ImMessage message, @Nullable TranslatedItem translatedItem) {
        // A null message is ignored.
        if (message == null) {
            return;
        }

        String translatedText = null;
        int translatedState = 0;
        // State 2 with the translated text is written only for resultCode 1. A null item or any
        // other code writes state 0 with null text.
        if (translatedItem != null && translatedItem.resultCode == 1) {
            translatedState = 2;
            translatedText = translatedItem.translateText;
        }

        TranslateUtil.updateRecTextToMessage(aliId, message, translatedState, translatedText, null);
    }

    /**
     * 更新 翻译IM消息体结果内存缓存
     */
    private void updateMemoryMessageTranslateState(ImMessage message, TranslatedItem translatedItem) {
        // A null item leaves the memory cache untouched. resultCode 0 maps to state 4, 1 to state
        // 2 with the text, and any other code to state 3.
        if (translatedItem != null) {
            int state;
            String translatedText;
            switch (translatedItem.resultCode) {
                case 0:
                    state = 4;
                    translatedText = null;
                    break;
                case 1:
                    state = 2;
                    translatedText = translatedItem.translateText;
                    break;
                default:
                    state = 3;
                    translatedText = null;
                    break;
            }

            // 更新内存数据结构
            TranslateCacheManager.getInstance(mSelfAliId).updateMemCache(message, state, translatedText);
        }
    }

    @Override
    public void addTranslateConfigChangeListener(OnTranslateConfigChangeListener listener) {
        // No duplicate check: a listener added twice is notified twice.
        mTranslateConfigChangeListeners.add(listener);
    }

    @Override
    public void addTranslateUpdateListener(OnTranslateUpdateListener listener) {
        mTranslateUpdateListeners.add(listener);
    }

    @Override
    public String getDetectReceiveSourceLanguage() {
        // Null until some translation has succeeded with a detected source language.
        return mDetectReceiveSourceLanguage;
    }
    /**
     * 获取配置的目标语言
     */
    @Override
    public String getTargetLangCode() {
        // Read from the receive manager on every call, so a changed target language applies to the
        // next translateTask.
        return TranslateManagerFactory.defaultManager(mSelfAliId).getReceiveTranslateManager()
                .getReceiveTranslateTargetLang().getLanguageCode();
    }

    @Override
    public boolean isReceiveAutoEnable(String aliId) {
        return TranslateUtil.isReceiveAutoEnable(mSelfAliId);
    }

    /**
     * Also called by the main-thread handler with a null result to announce the in-progress state.
     */
    public void notifyTranslateStateUpdated(ImMessage imMessage,TranslateResultWrapper result) {
        for (int i = 0, size = mTranslateUpdateListeners.size(); i < size; i ++) {
            mTranslateUpdateListeners.get(i).onTranslateUpdated(imMessage,result);
        }
    }

    @Override
    public void onSendTranslateMsgShow() {
        // Acts only while the show-source option is open. Listeners are notified once; the
        // persisted flag and its static copy suppress later calls.
        if (TranslateUtil.inputTranslateShowSourceOpen()) {

            Application application = SourcingBase.getInstance().getApplicationContext();
            if (sOnShowSourceMsgAdded == null) {
                sOnShowSourceMsgAdded = PreferenceHelper.getBoolean2(application , SHARED_PREF_SEND_TRANSLATE_TIPS, false);
            }

            if (!sOnShowSourceMsgAdded) {
                sOnShowSourceMsgAdded = true;
                PreferenceHelper.putBoolean(application, SHARED_PREF_SEND_TRANSLATE_TIPS, true);

                notifySendTranslateMsgShow();
            }
        }
    }

    @Override
    public void post(ImMessage imMessage, PresenterChat presenterChat) {
        // Passing the chat allows page tracking from its fragment and the auto-translation tip.
        translateTask(imMessage, presenterChat);
    }

    @Override
    public void removeShowTranslatedMessageWhenFailed(String imMessageId) {
        // Null or empty ids are ignored, as in setShowTranslatedMessageWhenFailed.
        if (!TextUtils.isEmpty(imMessageId)) {
            mShouldShowTranslatedMessageWhenFailedItems.remove(imMessageId);
        }
    }

    @Override
    public void removeTranslateConfigChangeListener(OnTranslateConfigChangeListener listener) {
        mTranslateConfigChangeListeners.remove(listener);
    }

    @Override
    public void removeTranslateUpdateListener(OnTranslateUpdateListener listener) {
        mTranslateUpdateListeners.remove(listener);
    }

    @Override
    public void resetTranslate(ImMessage imMessage) {
        // A null message is ignored; otherwise the cache manager resets that message's cached
        // translation state.
        if (imMessage == null) {
            return;
        }
        TranslateCacheManager.getInstance(mSelfAliId).resetState(imMessage);
    }

    @Override
    public void setReceiveAutoEnable(boolean isEnable, String aliId) {
        // Stores the new state through the receive manager and then tells config listeners
        // directly.
        TranslateManagerFactory.defaultManager(mSelfAliId).getReceiveTranslateManager()
                .setReceiveTranslationEnable(isEnable, true);
        notifyAutoTranslationStateChanged(isEnable);
    }

    @Override
    public void setShowTranslatedMessageWhenFailed(String imMessageId) {
        // Must be called before post for the message to be handled as a manual translation.
        if (!TextUtils.isEmpty(imMessageId)) {
            mShouldShowTranslatedMessageWhenFailedItems.add(imMessageId);
        }
    }

    @Override
    public boolean shouldShowTranslatedMessageWhenFailed(String imMessageId) {
        // A null id always gives false.
        return imMessageId != null && mShouldShowTranslatedMessageWhenFailedItems.contains(imMessageId);
    }

    @Override
    public void toggleSource(boolean isOpen) {
        // The stored option is updated before listeners are notified, so they see the new value.
        TranslateUtil.toggleInputTranslateShowSource(isOpen);
        notifyTranslateSourceToggle(isOpen);
    }

    @Override
    public void post(ImMessage imMessage) {
        // Without a chat, page info falls back to the default page, no tip is checked and the
        // batch target id is empty.
        translateTask(imMessage, null);
    }
}
