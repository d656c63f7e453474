/*
 * Fetches rich chat cards for IM messages, keeps them in memory and local database caches, and
 * turns them into FreeBlock views, all through one process-wide instance. A typical load starts in
 * asyncLoadCardFromDBOrServer, which reads the database in the background and, when the stored
 * card is missing or stale, calls requestCardWrapper; that dispatches by API type to the
 * dynamic-parse, old, system or URL routes, and while ImAbUtils.cardRefactorEnable() is on most
 * routes hand the work to CardParseManager instead. The fetch routes share mBizCardRequestQueue to
 * skip duplicate in-flight requests per cacheId and mFbBizCardErrors to record failed cacheIds.
 * Each finished fetch goes through notifyFbBizCardUpdated, which dequeues the id, notifies
 * registered BusinessCardViewer objects and updates the search index. getFreeBlockEngine and
 * loadCard then render cached cards per Context.
 */
package com.alibaba.im.common.presenter;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.collection.LruCache;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.api.BizBusinessCard;
import com.alibaba.im.common.card.CardParseManager;
import com.alibaba.im.common.card.DynamicCardHelper;
import com.alibaba.im.common.message.search.parse.IMSearchParseManager;
import com.alibaba.im.common.message.search.parse.ParseCardForSearchCallback;
import com.alibaba.im.common.model.card.CardScene;
import com.alibaba.im.common.model.card.DynamicBizCard;
import com.alibaba.im.common.model.card.DynamicBizCardSize;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.card.FbCardTemplate;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.im.common.model.card.FetchCardParams;
import com.alibaba.im.common.model.card.SceneCardExtParam;
import com.alibaba.im.common.model.card.SceneCardParam;
import com.alibaba.im.common.model.card.SceneCardUserParam;
import com.alibaba.im.common.model.card.UrlCardResult;
import com.alibaba.im.common.model.card.UrlCardResults;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.pojo.ImTrackInfo;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.UrlCardUtil;
import com.alibaba.intl.android.freeblock.FreeBlock;
import com.alibaba.intl.android.freeblock.FreeBlockCallback;
import com.alibaba.intl.android.freeblock.engine.FreeBlockEngine;
import com.alibaba.intl.android.freeblock.exception.FreeBlockException;
import com.alibaba.intl.android.freeblock.model.FreeBlockTemplate;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.PreferenceHelper;

public class PresenterBusinessCard {

    private static final String TAG = "PresenterBusinessCard";
    /**
     * 新版dinamicBizCard升级版本
     */
    public static final int DINAMIC_SDK_VERSION = 101;
    /**
     * 卡片请求的接口类型: 默认
     */
    public static final int REQUEST_API_TYPE_DEF = 0;
    /**
     * 旧接口
     */
    public static final int REQUEST_API_TYPE_OLD = 1;
    /**
     * URL卡片接口
     */
    public static final int REQUEST_API_TYPE_URL = 2;
    /**
     * 系统卡片接口
     */
    public static final int REQUEST_API_TYPE_SYS = 3;

    /**
     * Source retention means nothing checks the value at runtime; requestCardWrapper throws for an
     * unknown value only in debug builds and otherwise does nothing.
     */
    @IntDef({REQUEST_API_TYPE_DEF, REQUEST_API_TYPE_OLD, REQUEST_API_TYPE_URL, REQUEST_API_TYPE_SYS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface REQUEST_API_TYPE {

    }

    /**
     * Written into every tracking map and sent to parseDynamicCardMessages; it stays null until
     * setScene is called, and because the class is a singleton the last value set applies to all
     * callers.
     */
    private String mScene;

    public void setScene(String scene) {
        mScene = scene;
    }

    /**
     * Parked callbacks keyed by cacheId (the helper parameters call it scene); fetchCard parks a
     * callback here when the same chat card is already in flight, and notifyCacheRequestCallbacks
     * delivers the result once and drops the set.
     */
    private final ConcurrentHashMap<String, Set<ImCallback<FbBizCard>>> mBizCardRequestCallbacks = new ConcurrentHashMap<>();
    /**
     * One FreeBlock engine per Context; it is only read and written inside the two synchronized
     * engine methods, and each entry holds its Context until removeFreeBlockEngine is called.
     */
    private final Map<Context, FreeBlockEngine> mEngineMap = new HashMap<>();

    /**
     * Legacy in-memory card cache, used when the refactor flag is off; LruCache counts entries, so
     * it holds at most 128 cards and evicts the least recently used.
     */
    private final LruCache<String, FbBizCard> mFbBizCardCache = new LruCache<>(128);
    /**
     * Rendered views by cacheId, also capped at 128 entries; it is filled and read only through
     * the public view-cache methods here.
     */
    private final LruCache<String, FreeBlockView> mFbBizCardViewCache = new LruCache<>(128);
    /**
     * CacheIds whose last fetch produced no usable card; each fetch removes its id before starting
     * and notifyFbBizCardUpdated appends it when card, data or template is null, so
     * hasErrorBizCardCache reports false while a retry runs.
     */
    private final List<String> mFbBizCardErrors = new ArrayList<>();
    /**
     * CacheIds with a fetch in progress; fetch routes add the id before starting their job and
     * notifyFbBizCardUpdated removes it, which is what the duplicate checks rely on.
     */
    private final List<String> mBizCardRequestQueue = new ArrayList<>();
    /**
     * Only one cacheId can be marked for refresh at a time; a new mark replaces the old one.
     */
    private String mMarkRefreshCardCacheId;
    /**
     * Listeners told to redraw after any cache change; the list is copied before each notification
     * loop so a viewer can add or remove itself during the callback.
     */
    private final ArrayList<BusinessCardViewer> mBusinessCardViewers = new ArrayList<>();

    /**
     * 卡片接口请求相关逻辑
     * 拉取卡片数据S
     */
    /**
     * 请求卡片
     * @param target  会话基本信息
     * @param message 消息体
     * @param cacheId 卡片基本信息缓存信息id
     * @param apiType 卡片接口类型
     * @param cardUrl 系统Url请求通道，api走这个通道，需要传入url
     * @param callback apiType目前: 1请求dinamicBizCard, 3请求systemCard
     */
    public void asyncLoadCardFromDBOrServer(ImTarget target, ImMessage message, String cacheId, int apiType,
        @Nullable String cardUrl, @Nullable String toLanguageCode, @Nullable TrackFrom trackFrom,
        @Nullable ImCallback<FbBizCard> callback) {
        // A second request for the same cacheId does not wait: the callback receives success with
        // null at once, so callers must treat null as "not available yet".
        if (mBizCardRequestQueue.contains(cacheId)) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        // Clearing the error mark here makes hasErrorBizCardCache return false while the load is
        // running.
        mBizCardRequestQueue.add(cacheId);
        mFbBizCardErrors.remove(cacheId);
        // The database read runs as a background job via executeNetwork; the success and error
        // handlers below decide whether a server request follows.
        TaskFactory.forJob(() -> BusinessCardUtil.getBizCardFromDB(cacheId)).onSuccess(new Success<FbBizCard>() {
            @Override
            public void result(FbBizCard fbBizCard) {
                // The id must leave the queue before requestCardWrapper runs, otherwise the
                // duplicate check in the chat request paths would see it and answer null instead
                // of fetching.
                mBizCardRequestQueue.remove(cacheId);
                String cardType = getCardType(message);
                // 根据配置时间戳判断是否需要重新请求
                boolean needRequestData = fbBizCard == null
                    || !BusinessCardUtil.isDynamicAvailable(DynamicCardHelper.getConfigTime(), cardType,
                        DynamicCardHelper.getCardTypeAndValidTimestamp(), fbBizCard);
                if (needRequestData) {
                    requestCardWrapper(
                        target, message, cacheId, apiType, cardUrl, toLanguageCode, trackFrom, callback);
                    return;
                }
                // The fresh database card goes into whichever memory cache the refactor flag
                // selects, so later getFromMemoryCache calls find it without another database
                // read.
                if (ImAbUtils.cardRefactorEnable()) {
                    CardParseManager.getInstance().saveToMemoryCache(cacheId, fbBizCard);
                } else {
                    mFbBizCardCache.put(cacheId, fbBizCard);
                }
                // Copy taken so a viewer that unregisters inside updateBusinessCard does not
                // disturb the loop.
                ArrayList<BusinessCardViewer> arrayList = new ArrayList<>(mBusinessCardViewers);
                for (BusinessCardViewer businessCardViewer : arrayList) {
                    businessCardViewer.updateBusinessCard();
                }
                if (callback != null) {
                    callback.onSuccess(fbBizCard);
                }
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                // A failed database read is treated like a cache miss and falls through to the
                // server request with the same arguments.
                mBizCardRequestQueue.remove(cacheId);
                requestCardWrapper(target, message, cacheId, apiType, cardUrl, toLanguageCode, trackFrom, callback);
            }
        }).executeNetwork();
    }


    @VisibleForTesting
    public void requestCardWrapper(ImTarget target, ImMessage message, String cacheId, @REQUEST_API_TYPE int apiType,
        @Nullable String cardUrl, @Nullable String toLangCode, @Nullable TrackFrom trackFrom,
        @Nullable ImCallback<FbBizCard> callback) {
        // DEF, OLD and SYS all go through requestParseCardWrapper, which picks the concrete route
        // again from apiType.
        if (apiType == REQUEST_API_TYPE_DEF || apiType == REQUEST_API_TYPE_OLD || apiType == REQUEST_API_TYPE_SYS) {
            requestParseCardWrapper(target, message, apiType, cardUrl, toLangCode, trackFrom, callback);

        } else if (apiType == REQUEST_API_TYPE_URL) {
            requestUrlCardWrapper(target, message, cacheId, trackFrom, callback);

        } else {
            // In release builds an unknown apiType returns here without calling the callback.
            if (ImLog.debug()) {
                throw new IllegalArgumentException("requestCardWrapper error! apiType=" + apiType);
            }
        }
    }

    private void requestUrlCardWrapper( ImTarget target, ImMessage message, String cacheId, @Nullable TrackFrom trackFrom,
        @Nullable ImCallback<FbBizCard> callback) {
        // For URL cards the message text itself is the URL to resolve.
        String cardUrl = message.getMessageElement().content();

        // With the refactor flag on, CardParseManager fetches, caches and reports the card; this
        // class only builds the FetchCardParams.
        if (ImAbUtils.cardRefactorEnable()){
            CardParseManager.getInstance().parseCard(
                FetchCardParams.builder().message(message)
                    .loginIdPair(target.getSelfLoginId(), target.getTargetLoginId())
                    .selfAliId(target.getSelfAliId())
                    .targetAliId(target.getTargetAliId())
                    .cardUrl(cardUrl).build(trackFrom),
                callback);
        } else {
            // Legacy route: the track info carries the message id so requestUrlCard can log it as
            // messageId.
            ImTrackInfo info = new ImTrackInfo(trackFrom);
            info.msgId = message.getId();
            requestUrlCard(target.getSelfAliId(), target.getTargetAliId(),
                cardUrl, cacheId, info, callback);
        }
    }

    private void requestSystemCardWrapper(ImTarget target, ImMessage message, String cardUrl,
        @Nullable TrackFrom trackFrom, @Nullable ImCallback<FbBizCard> callback) {
        // Same split as the URL route: CardParseManager when the flag is on, otherwise the
        // content-based dynamic parse with the card URL as content.
        if (ImAbUtils.cardRefactorEnable()) {
            CardParseManager.getInstance().parseCard(
                FetchCardParams.builder().message(message)
                    .loginIdPair(target.getSelfLoginId(), target.getTargetLoginId())
                    .selfAliId(target.getSelfAliId())
                    .targetAliId(target.getTargetAliId())
                    .cardUrl(cardUrl)
                    .build(trackFrom),
                callback
            );
        } else {
            // Legacy system cards are sent as chat requests (isChat true) with no language code,
            // conversation id or card type, so the search index update receives nulls for those.
            requestDynamicBizCard(target.getSelfAliId(), cardUrl,
                message.getCacheId(), callback, new ImTrackInfo(trackFrom),
                null, true, null, null);
        }
    }

    private void requestParseCardWrapper(ImTarget target, ImMessage message, @REQUEST_API_TYPE int apiType,
        @Nullable String cardUrl, @Nullable String toLangCode,  @Nullable TrackFrom trackFrom,
        @Nullable ImCallback<FbBizCard> callback) {
        // On the refactor branch apiType, cardUrl and toLangCode are not passed on;
        // CardParseManager works from the message and the two id pairs.
        if (ImAbUtils.cardRefactorEnable()) {
            CardParseManager.getInstance().parseCard(
                FetchCardParams.builder()
                    .message(message)
                    .loginIdPair(target.getSelfLoginId(), target.getTargetLoginId())
                    .selfAliId(target.getSelfAliId())
                    .targetAliId(target.getTargetAliId())
                    .build(trackFrom),
                callback
            );

            return;
        }
        // OLD requests use requestBusinessCard, which also emits the ImParseOldCardV817 monitor
        // event.
        if (apiType == REQUEST_API_TYPE_OLD) {
            requestBusinessCard(
                target,
                message,
                trackFrom,
                callback
            );
            return;
        }

        // SYS requests go to requestSystemCardWrapper with the caller's cardUrl.
        if (apiType == REQUEST_API_TYPE_SYS) {
            requestSystemCardWrapper(target, message, cardUrl, trackFrom, callback);

            return;
        } else {
            // DEF requests pass the chat token and target ids so PaaS business-card messages can
            // be fetched through fetchCard.
            requestDynamicBizCard(
                target.getSelfAliId(),
                target.getTargetLoginId(),
                target.getTargetAliId(),
                message,
                trackFrom,
                callback,
                toLangCode, true,
                target.chatToken
            );
        }

    }

    /**
     * PaaS business-card messages are fetched by card params through fetchCard with the
     * conversation id as cId; any other message is parsed from its text content through the
     * content-based overload.
     */
    public void requestDynamicBizCard( String selfAliId, String loginId,
        String targetAliId,
        ImMessage message, TrackFrom from,
        @Nullable ImCallback<FbBizCard> callback, @Nullable String toLanguageCode,
        boolean isChat, @Nullable String chatToken) {
        if (BusinessCardUtil.isPaasBusinessCardMessage(message)) {
            fetchCard(selfAliId, loginId, targetAliId, message, from, callback, toLanguageCode, isChat, message.getConversationId(), chatToken);
        } else {
            // Without a message element there is no content to send, so the method returns without
            // calling the callback.
            if(message == null || message.getMessageElement() == null) {
                return;
            }
            ImTrackInfo info = new ImTrackInfo(from);
            requestDynamicBizCard(selfAliId, message.getMessageElement().content(), message.getCacheId(), callback, info,
                toLanguageCode, isChat, message.getConversationId(), getCardType(message));
        }
    }

    /**
     * Used when the caller already holds FetchCardParams; the raw ImCallback is passed through to
     * the typed routes unchanged.
     */
    public void fetchBizCard(String selfAliId, String targetAliId, FetchCardParams params,
        ImCallback callback) {
        if (params == null || params.getCard() == null) {
            return;
        }

        // The card type must be a numeric string; a null or non-numeric value makes parseInt throw
        // on the caller's thread before any request starts.
        final int cardType = Integer.parseInt(params.getCard().getCardType());
        ImTrackInfo info = new ImTrackInfo(params.getTrackFrom());
        info.cardType = cardType;
        info.msgId = params.getMessageId();

        // Three routes: a URL that UrlCardUtil.matchUrl accepts goes to requestUrlCard, any other
        // non-empty card URL is parsed as dynamic-card content, and an empty URL falls back to
        // fetchCard by card params.
        if (!TextUtils.isEmpty(params.getCard().getCardUrl())) {
            String url = params.getCard().getCardUrl();
            if (UrlCardUtil.matchUrl(url)) {
                requestUrlCard(selfAliId, targetAliId, params.getCard().getCardUrl(), params.getCacheId(), info, callback);
            } else {
                // Sent as a chat request (isChat true) with no language, conversation id or card
                // type.
                requestDynamicBizCard(selfAliId, params.getCard().getCardUrl(), params.getCacheId(), callback, info, null, true, null, null);
            }
        } else {
            // cId is null here, so the search index update after this fetch gets no conversation
            // id.
            fetchCard(selfAliId, params, callback, true, null);
        }
    }

    /**
     * Old-interface request: PaaS business cards still use fetchCard; other messages are parsed
     * from their content.
     */
    public void requestBusinessCard(ImTarget target, ImMessage message, @Nullable TrackFrom from, @Nullable ImCallback<FbBizCard> callback) {
        String selfAliId = target.getSelfAliId();
        String cId = target.getCId();
        if (BusinessCardUtil.isPaasBusinessCardMessage(message)) {
            fetchCard(selfAliId, target.getTargetLoginId(), target.getTargetAliId(), message, from, callback, null, true, null, target.chatToken);
            return;
        }

        // Returns without invoking the callback when there is no message element.
        if (message == null || message.getMessageElement() == null) {
            return;
        }

        ImTrackInfo trackInfo = new ImTrackInfo(from);
        trackInfo.msgId = message.getId();
        // The monitor event below is emitted right after the request is started, not when its
        // result arrives.
        requestDynamicBizCard(selfAliId, message.getMessageElement().content(), message.getCacheId(), callback, trackInfo,
            null, true, message.getConversationId(), getCardType(message));
        ImUtils.monitorUT("ImParseOldCardV817", new TrackMap("msgId", message.getId()).addMap(
            "cId", cId).addMap(from));
    }

    /**
     * Parses one message text on the server into a dynamic card; only chat requests (isChat true)
     * are deduplicated, persisted and passed to the search index.
     */
    public void requestDynamicBizCard(String selfAliId, String content, String cacheId, ImCallback<FbBizCard> callback, ImTrackInfo info, @Nullable String toLanguageCode,
                                      boolean isChat, String cId, String cardType) {
        // Non-chat callers skip this check and may run duplicate requests for one cacheId, though
        // they still add the id to the queue until notifyFbBizCardUpdated removes it.
        if (isChat && mBizCardRequestQueue.contains(cacheId)) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        mBizCardRequestQueue.add(cacheId);
        mFbBizCardErrors.remove(cacheId);
        // elapsedRealtime is monotonic, so the measured duration is not affected by wall-clock
        // changes.
        long begin = SystemClock.elapsedRealtime();
        // The map is started on the caller's thread and completed with timing and errors in the
        // result handlers.
        final TrackMap trackMap = new TrackMap("message", content);
        trackMap.put("scene", mScene);
        if (info != null){
            trackMap.addMap(info.trackFrom);
        }
        trackMap.put("userId", selfAliId);

        TaskFactory.forJob(() -> {
            // getFbBizCardCache may read the database on the legacy path, which is why it runs
            // inside the background job; its md5 is sent with the request, or an empty string when
            // nothing is cached.
            FbBizCard fbBizCard = getFbBizCardCache(cacheId);
            Map<String, String> map = new HashMap<>();
            map.put("message", content);
            map.put("md5", fbBizCard == null ? "" : fbBizCard.md5);
            List<Map<String, String>> mapList = new ArrayList<>(1);
            mapList.add(map);
            // The request parameter is a JSON array holding a single object with message and md5
            // keys.
            String param = JsonMapper.getJsonString(mapList);
            DynamicBizCard dynamicBizCard = BizBusinessCard.getInstance().parseDynamicCardMessages(selfAliId, param, mScene, toLanguageCode);

            // Only the first card of the response is used; an empty or missing list yields a null
            // result.
            if (dynamicBizCard != null && dynamicBizCard.fbCardList != null && dynamicBizCard.fbCardList.size() > 0) {
                FbBizCard card = dynamicBizCard.fbCardList.get(0);
                // A default layout is filled in so later rendering code finds a non-null size
                // object.
                if (card.layout == null) {
                    card.layout = new DynamicBizCardSize();
                }
                // Converts _dx_ templates before saving so the cached copy already has its binary
                // moved into templateUrl.
                modifyDxCardTemplate(card);
                // saveFbBizCard stores the card only when isChat is true and both data and
                // template are present.
                saveFbBizCard(card, cacheId, isChat);
                return card;
            }
            return null;
        }).onSuccess(new Success<FbBizCard>() {
            @Override
            public void result(FbBizCard card) {
                final long time = SystemClock.elapsedRealtime() - begin;
                // Notifying first means the queue and error list already reflect this result when
                // the callback runs.
                notifyFbBizCardUpdated(card, cacheId, isChat, selfAliId, cId, cardType);
                if (callback != null) {
                    callback.onSuccess(card);
                }

                trackMap.addMap("time", time);
                trackMap.addMap("userId", selfAliId);
                // A null card or one without data is reported as a failure of type
                // parseDynamicCardNoData even though the request itself succeeded.
                if (card != null && card.data != null) {
                    ImUtils.monitorUT("mtop_parseDynamicCardMessages_Success", trackMap);
                } else {
                    trackMap.addMap("errorType", "parseDynamicCardNoData");
                    ImUtils.monitorUT("mtop_parseDynamicCardMessages_Fail", trackMap);
                    ImLog.tlogMsg(TAG, "requestDynamicBizCard error trackMap=" + trackMap);
                }
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                final long time = SystemClock.elapsedRealtime() - begin;
                // The two-argument overload treats this as a chat update with null ids for the
                // search index; a Throwable from that update is swallowed inside
                // notifyFbBizCardUpdated.
                notifyFbBizCardUpdated(null, cacheId);
                if (callback != null) {
                    // Server errors reach the callback as success with null, the same shape as a
                    // duplicate or empty result.
                    callback.onSuccess(null);
                }

                trackMap.addMap("time", time);
                trackMap.addMap("userId", selfAliId);
                if (e != null) {
                    // MtopException carries a server error code and message; other exceptions
                    // contribute only their message.
                    if (e instanceof MtopException) {
                        trackMap.addMap("errorCode", ((MtopException) e).getErrorCode());
                        trackMap.addMap("errorMsg", ((MtopException) e).getErrorMsg());
                    } else {
                        trackMap.addMap("errorMsg", e.getMessage());
                    }
                }
                trackMap.addMap("errorType", "parseDynamicCardMtopError");
                ImUtils.monitorUT("mtop_parseDynamicCardMessages_Fail", trackMap);
                ImLog.tlogMsg(TAG, "requestDynamicBizCard error trackMap=" + trackMap);
            }
        }).executeNetwork();
    }

    /**
     * 卡片接口请求相关逻辑
     * 拉取卡片数据E
     */

    /**
     * 拉取商品S
     */
    public void requestProduct(String selfAliId, @Nullable ImCallback<Object> callback) {

    }

    /**
     * 拉取商品E
     */

    /**
     * 个人参数场景信息卡片S
     */
    public void fetchSceneCard(String selfAliId, int sceneCardType, ImMessage message, String cId, @Nullable TrackFrom from, @Nullable ImCallback<FbBizCard> callback) {
        // The message author's ali id becomes fromUid and selfAliId becomes toUid in the
        // scene-card request.
        final String selfMemberAliId = message.getAuthor() != null ? message.getAuthor().getAliId() : null;
        // When ImUtils.isAliIdError rejects the author id, the request is not made and the
        // callback gets onError with authorAliId_empty.
        if (ImUtils.isAliIdError(selfMemberAliId, from)) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("authorAliId_empty"), "authorAliId_empty");
            }
            return;
        }

        // Without a cacheId the result could not be cached or deduplicated, so the request is
        // refused with cacheId_empty.
        final String cacheId = message.getCacheId();
        if (TextUtils.isEmpty(cacheId)) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("cacheId_empty"), "cacheId_empty");
            }
            return;
        }

        // A duplicate request receives success with null immediately, like the other routes.
        if (mBizCardRequestQueue.contains(cacheId)) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        mBizCardRequestQueue.add(cacheId);
        mFbBizCardErrors.remove(cacheId);
        final long begin = SystemClock.elapsedRealtime();
        TaskFactory.forJob(() -> {
            SceneCardParam sceneCardParam = new SceneCardParam();
            sceneCardParam.cardType = sceneCardType;
            // The card parameters come from the message's PaaS payload, with the card type
            // supplied by the caller.
            sceneCardParam.paramsMap = PaasMessageUtils.getCardParamsMap(message);
            SceneCardUserParam userParam = new SceneCardUserParam();
            userParam.fromUid = selfMemberAliId;
            userParam.toUid = selfAliId;
            SceneCardExtParam buildParams = new SceneCardExtParam();
            // The running app's version code is sent with the request.
            buildParams.versionCode = SourcingBase.getInstance().getRuntimeContext().getVersionCode();
            DynamicBizCard dynamicBizCard = BizBusinessCard.getInstance().fetchSceneCard(selfAliId,
                    CardScene.P2P, sceneCardParam, userParam, buildParams, from);

            if (dynamicBizCard != null && dynamicBizCard.fbCardList != null && dynamicBizCard.fbCardList.size() > 0) {
                FbBizCard card = dynamicBizCard.fbCardList.get(0);
                modifyDxCardTemplate(card);
                // The two-argument saveFbBizCard stores as a chat card, so a complete result goes
                // to memory and the database.
                saveFbBizCard(card, cacheId);
                return card;
            }
            return null;
        }).onSuccess(new Success<FbBizCard>() {
            @Override
            public void result(FbBizCard card) {
                final long time = SystemClock.elapsedRealtime() - begin;
                // The numeric scene card type is passed as the card type string for the search
                // index.
                notifyFbBizCardUpdated(card, cacheId, true, selfAliId, cId, String.valueOf(sceneCardType));
                if (callback != null) {
                    callback.onSuccess(card);
                }
                trackFetchCardResult(
                    selfAliId,
                    cId,
                    convertParamsForTrack(message, selfAliId, from),
                    time,
                    card,
                    null
                );
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                final long time = SystemClock.elapsedRealtime() - begin;
                notifyFbBizCardUpdated(null, cacheId);
                if (callback != null) {
                    // Unlike the other routes, a failure here reaches the callback through
                    // onError, wrapped in an ImException carrying the original message.
                    callback.onError(new ImException(e.getMessage()), e.getMessage());
                }
                trackFetchCardResult(
                    selfAliId,
                    cId,
                    convertParamsForTrack(message, selfAliId, from),
                    time,
                    null,
                    e
                );
            }
        }).executeNetwork();
    }

    /**
     * 个人参数场景信息卡片E
     */

    /**
     * 群文件卡片S
     */
    public void fetchGroupFile(String selfAliId, ImMessage message, String cId, @Nullable TrackFrom from) {
        // This route has no callback; the card reaches the UI only through the caches and the
        // BusinessCardViewer notifications.
        final String cacheId = message.getCacheId();
        // Empty ids and requests already in flight are dropped silently.
        if (TextUtils.isEmpty(cacheId) || mBizCardRequestQueue.contains(cacheId)) {
            return;
        }
        mBizCardRequestQueue.add(cacheId);
        mFbBizCardErrors.remove(cacheId);
        // The file id and parent id are read from the message payload on the caller's thread and
        // captured by the job.
        final Map<String, String> originData = PaasMessageUtils.getCardParamsMap(message);
        final long begin = SystemClock.elapsedRealtime();

        TaskFactory.forJob(() -> {
            FileNode groupFile = new FileNode();
            groupFile.setId((String) originData.get("id"));
            groupFile.setParentId((String) originData.get("parentId"));
            CloudFileDetail file = BizBusinessCard.getInstance().fetchGroupFile(selfAliId, groupFile, cId, from);

            // The card is assembled locally from the file detail; its template is an empty
            // FbCardTemplate, which is non-null, so saveFbBizCard accepts and stores it.
            if (file != null && file.fileInfo != null) {
                FbBizCard card = new FbBizCard();
                card.data = new JSONObject();
                card.data.put("fileName", file.fileInfo.nodeName);
                card.data.put("bigImageUrl", file.fileInfo.thumbnailUrl);
                // nodeSize is read through a cast to CloudFile, so fileInfo is expected to be that
                // subtype.
                card.data.put("fileSize", ((CloudFile) file.fileInfo).nodeSize);
                card.data.put("fileType", file.fileInfo.materialType);
                card.data.put("id", file.fileInfo.id);
                card.data.put("parentId", file.fileInfo.parentId);
                card.template = new FbCardTemplate();
                card.layout = new DynamicBizCardSize();
                // The card is stamped with the current wall-clock time when it is built.
                card.timestamp = System.currentTimeMillis();
                saveFbBizCard(card, cacheId);
                return card;
            }
            return null;
        }).onSuccess(new Success<FbBizCard>() {
            @Override
            public void result(FbBizCard card) {
                // The two-argument notify marks a null result as an error and updates the search
                // index with null ids.
                notifyFbBizCardUpdated(card, cacheId);
                trackFetchCardResult(
                    selfAliId,
                    cId,
                    convertParamsForTrack(message, selfAliId, from),
                    SystemClock.elapsedRealtime() - begin,
                    card,
                    null
                );
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                notifyFbBizCardUpdated(null, cacheId);
                trackFetchCardResult(
                    selfAliId,
                    cId,
                    convertParamsForTrack(message, selfAliId, from),
                    SystemClock.elapsedRealtime() - begin,
                    null,
                    e
                );
            }
        }).executeNetwork();
    }
    /**
     * 群文件卡片E
     */

    /**
     * FreeBlock卡片数据管理S
     */
    public void addBusinessCardViewer(BusinessCardViewer businessCardViewer) {
        // ArrayList allows the same viewer to be added twice; removeBusinessCardViewer removes one
        // occurrence per call.
        mBusinessCardViewers.add(businessCardViewer);
    }

    public void removeBusinessCardViewer(BusinessCardViewer businessCardViewer) {
        mBusinessCardViewers.remove(businessCardViewer);
    }

    public FreeBlockView getFbBizCardViewCache(String cacheId) {
        return mFbBizCardViewCache.get(cacheId);
    }

    /**
     * Views are cached by the same cacheId as their card data, so the clear methods below drop
     * both together.
     */
    public void addFbBizCardViewCache(String cacheId, FreeBlockView freeBlockView) {
        mFbBizCardViewCache.put(cacheId, freeBlockView);
    }

    public void removeFbBizCardViewCache(String cacheId) {
        mFbBizCardViewCache.remove(cacheId);
    }

    public void clearFbBizCardViewCache() {
        mFbBizCardViewCache.evictAll();
    }

    /**
     * The refactor branch leaves the legacy memory cache and error list untouched; the legacy
     * branch deletes the database row and then clears every memory store for the id and redraws
     * viewers.
     */
    public void clearFbBizCardCache(String cacheId) {
        if (ImAbUtils.cardRefactorEnable()) {
            mFbBizCardViewCache.remove(cacheId);
            CardParseManager.getInstance().removeCache(cacheId);
        } else {
            BusinessCardUtil.deleteBizCardDB(cacheId);
            removeMemCachesAndUpdate(cacheId);
        }
    }

    /**
     * On the legacy branch memory caches are cleared only when the database delete reports true;
     * the callback receives the raw Boolean, which may be null.
     */
    public void clearFbBizCardCache(String cacheId, @Nullable ImCallback<Boolean> callback) {
        if (ImAbUtils.cardRefactorEnable()) {
            mFbBizCardViewCache.remove(cacheId);
            CardParseManager.getInstance().removeCache(cacheId, callback);
        } else {
            // The callback runs when BusinessCardUtil reports the deletion result, so memory
            // clearing happens after the database work.
            BusinessCardUtil.deleteBizCardDB(cacheId, new AFunc1<Boolean>() {
                @Override
                public void call(Boolean o) {
                    if (o != null && o) {
                        removeMemCachesAndUpdate(cacheId);
                    }
                    if (callback != null) {
                        callback.onSuccess(o);
                    }
                }
            });
        }
    }

    /**
     * Drops the view, the card and the error mark for one id, then asks every viewer to redraw so
     * the card is fetched again.
     */
    private void removeMemCachesAndUpdate(String cacheId) {
        mFbBizCardViewCache.remove(cacheId);
        mFbBizCardCache.remove(cacheId);
        mFbBizCardErrors.remove(cacheId);
        for (BusinessCardViewer businessCardViewer : new ArrayList<>(mBusinessCardViewers)) {
            businessCardViewer.updateBusinessCard();
        }
    }

    /**
     * The view cache is emptied in both modes, but only the legacy branch clears errors and the
     * database and notifies viewers.
     */
    public void clearAllFbBizCardCache() {
        mFbBizCardViewCache.evictAll();

        if (ImAbUtils.cardRefactorEnable()) {
            CardParseManager.getInstance().clearAllCache();
        } else {
            mFbBizCardCache.evictAll();
            mFbBizCardErrors.clear();
            BusinessCardUtil.deleteAllBizCardDB();
            for (BusinessCardViewer businessCardViewer : new ArrayList<>(mBusinessCardViewers)) {
                businessCardViewer.updateBusinessCard();
            }
        }
    }

    /**
     * Legacy lookup checks memory first, then the database, validating each hit with
     * isDynamicAvailable; a stale memory entry is evicted and a valid database hit is put back
     * into memory. The database read blocks, so callers here invoke it from background jobs.
     */
    @Deprecated
    @Nullable
    public FbBizCard getFbBizCardCache(String cacheId) {
        if (ImAbUtils.cardRefactorEnable()) {
            return CardParseManager.getInstance().readFromCache(cacheId);
        }
        // Empty ids and the id "0" are treated as having no cached card.
        if (TextUtils.isEmpty(cacheId) || "0".equals(cacheId)) {
            return null;
        }
        FbBizCard fbBizCard = mFbBizCardCache.get(cacheId);
        if (fbBizCard != null) {
            if (BusinessCardUtil.isDynamicAvailable(DynamicCardHelper.getConfigTime(), fbBizCard)) {
                return fbBizCard;
            } else {
                mFbBizCardCache.remove(cacheId);
            }
        }
        fbBizCard = BusinessCardUtil.getBizCardFromDB(cacheId);
        if (fbBizCard != null && BusinessCardUtil.isDynamicAvailable(DynamicCardHelper.getConfigTime(), fbBizCard)) {
            mFbBizCardCache.put(cacheId, fbBizCard);
            return fbBizCard;
        }
        return null;
    }

    /**
     * Memory-only lookup with the same validity check as getFbBizCardCache, so it never blocks on
     * the database.
     */
    @Nullable
    public FbBizCard getFromMemoryCache(String cacheId) {
        if (ImAbUtils.cardRefactorEnable()) {
            return CardParseManager.getInstance().readFromMemoryCache(cacheId);
        } else {
            if (TextUtils.isEmpty(cacheId) || "0".equals(cacheId)) {
                return null;
            }
            FbBizCard fbBizCard = mFbBizCardCache.get(cacheId);
            if (fbBizCard != null) {
                if (BusinessCardUtil.isDynamicAvailable(DynamicCardHelper.getConfigTime(), fbBizCard)) {
                    return fbBizCard;
                } else {
                    mFbBizCardCache.remove(cacheId);
                }
            }
            return null;
        }
    }

    public void saveFbBizCard(FbBizCard fbBizCard, String cacheId) {
        saveFbBizCard(fbBizCard, cacheId, true);
    }

    /**
     * Only chat cards with both data and template are kept; the card gets its request time before
     * it enters the legacy memory cache and the asynchronous database save, whichever mode the
     * refactor flag is in.
     */
    public void saveFbBizCard(FbBizCard fbBizCard, String cacheId, boolean isChat) {
        if (isChat && fbBizCard != null && fbBizCard.data != null && fbBizCard.template != null) {
            fbBizCard.mRequestTime = System.currentTimeMillis();
            mFbBizCardCache.put(cacheId, fbBizCard);
            BusinessCardUtil.asyncSaveCardDataDB(cacheId, fbBizCard);
        }
    }
    /**
     * TextUtils.equals treats two nulls as equal, so a null cacheId matches while nothing is
     * marked.
     */
    public boolean needRefresh(String cacheId) {
        return TextUtils.equals(cacheId, mMarkRefreshCardCacheId);
    }

    public void markCurrentRefreshDynamicBizCard(String cacheId) {
        mMarkRefreshCardCacheId = cacheId;
    }

    @Nullable
    public String getCurrentRefreshDynamicBizCardMessageId() {
        return mMarkRefreshCardCacheId;
    }

    /**
     * Reads the error state from the store that matches the refactor flag.
     */
    public boolean hasErrorBizCardCache(String cacheId) {
        if (ImAbUtils.cardRefactorEnable()) {
            return CardParseManager.getInstance().isCardCacheError(cacheId);
        } else {
            return mFbBizCardErrors.contains(cacheId);
        }
    }

    /**
     * FreeBlock卡片数据管理E
     */

    /**
     * URL解析S
     */
    public void requestUrlCard(String selfAliId, String targetAliId, String url, String cacheId, ImTrackInfo info, ImCallback<FbBizCard> callback) {
        // A duplicate URL request returns without invoking the callback at all, unlike the other
        // routes.
        if (mBizCardRequestQueue.contains(cacheId)) {
            return;
        }
        mBizCardRequestQueue.add(cacheId);
        mFbBizCardErrors.remove(cacheId);

        TrackMap trackMap = new TrackMap("message", url);
        trackMap.addMap("scene", mScene);
        if (info != null) {
            trackMap.addMap("messageId", info.msgId);
            trackMap.addMap(info.trackFrom);
        }
        final long begin = SystemClock.elapsedRealtime();
        TaskFactory.forJob(() -> {
            // Only the first result is used, and only when it has success set and a non-null
            // chatCardInfoDTO.
            final UrlCardResults urlCardResults = BizBusinessCard.getInstance().parseUrlCardMessage(selfAliId, url, targetAliId);
            if (urlCardResults.result != null && urlCardResults.result.size() > 0) {
                UrlCardResult urlCardResult = urlCardResults.result.get(0);
                if (urlCardResult != null && urlCardResult.chatCardInfoDTO != null && urlCardResult.success) {
                    modifyDxCardTemplate(urlCardResult.chatCardInfoDTO);
                    // Saved as a chat card, so a complete result is written to memory and the
                    // database.
                    saveFbBizCard(urlCardResult.chatCardInfoDTO, cacheId);
                    return urlCardResult.chatCardInfoDTO;
                }
            }
            return null;
        }).onSuccess(new Success<FbBizCard>() {
            @Override
            public void result(@Nullable FbBizCard card) {
                final long time = SystemClock.elapsedRealtime() - begin;
                notifyFbBizCardUpdated(card, cacheId);
                if (callback != null) {
                    callback.onSuccess(card);
                }

                trackMap.addMap("time", time);
                trackMap.addMap("contactAliId", targetAliId);
                trackMap.addMap("userId", selfAliId);
                if (card != null && card.data != null) {
                    // When the card data has an order_id, it is logged under the cardID key.
                    String orderId = card.data.getString("order_id");
                    if (orderId != null) {
                        trackMap.addMap("cardID",orderId);
                    }
                    ImUtils.monitorUT("mtop_parseURLMessages_Success", trackMap);
                } else {
                    trackMap.addMap("errorType", "parseURLMessagesNoData");
                    ImUtils.monitorUT("mtop_parseURLMessages_Fail", trackMap);
                    ImLog.tlogMsg(TAG, "requestUrlCard noData trackMap=" + trackMap);
                }
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                final long time = SystemClock.elapsedRealtime() - begin;
                notifyFbBizCardUpdated(null, cacheId);
                if (callback != null) {
                    // Errors are delivered as success with null, matching requestDynamicBizCard.
                    callback.onSuccess(null);
                }
                trackMap.addMap("time", time);
                trackMap.addMap("userId", selfAliId);
                if (e != null) {
                    if (e instanceof MtopException) {
                        trackMap.addMap("errorCode", ((MtopException) e).getErrorCode());
                        trackMap.addMap("errorMsg", ((MtopException) e).getErrorMsg());
                    } else {
                        trackMap.addMap("errorMsg", e.getMessage());
                    }
                }
                trackMap.addMap("errorType", "parseURLMessagesMtopError");
                ImUtils.monitorUT("mtop_parseURLMessages_Fail", trackMap);
                ImLog.tlogMsg(TAG, "requestUrlCard error trackMap=" + trackMap);
            }
        }).executeNetwork();
    }

    /**
     * URL解析E
     */

    /**
     * 解析卡片用于消息搜索
     */
    public void parseCardForSearch(String selfAliId, FetchCardParams params,
        @NonNull ParseCardForSearchCallback callback) {
        // Search parsing bypasses the request queue, caches, viewers and search-index update; the
        // result goes only to the callback.
        TaskFactory.forJob(new Job<MtopResponseWrapper>() {
            @Override
            public MtopResponseWrapper doJob() throws Exception {
                // params.getCard() is used without a null check, so callers must supply a card.
                String paramsStr = params.getCard().getParamsStr();
                return BizBusinessCard.getInstance().parseCardForSearch(selfAliId, params.getCard().getCardType(),
                    params.getCard().getFromAliId(), params.getCard().getToAliId(), paramsStr,
                    params.getToLanguageCode(), null);
            }
        }).onSuccess(new Success<MtopResponseWrapper>() {
            @Override
            public void result(MtopResponseWrapper responseWrapper) {
                // A null response returns without calling the callback.
                if (responseWrapper == null) {
                    return;
                }
                // A successful API call whose response holds no card invokes no callback; a parse
                // failure gives success with null, an API failure gives onError with the return
                // code and message, and a job error gives success with null.
                if (responseWrapper.isApiSuccess()) {
                    try {
                        DynamicBizCard dynamicBizCard = responseWrapper.parseResponseDataAsObject(DynamicBizCard.class);
                        if (dynamicBizCard != null && dynamicBizCard.fbCardList != null && dynamicBizCard.fbCardList.size() > 0) {
                            callback.onSuccess(dynamicBizCard.fbCardList.get(0));
                        }
                    } catch (MtopException e) {
                        callback.onSuccess(null);
                    }
                } else {
                    callback.onError(responseWrapper.getRetCode(), responseWrapper.getRetMsg());
                }
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                callback.onSuccess(null);
            }
        }).executeNetwork();
    }



    /**
     * FreeBlock引擎管理S
     */
    public synchronized FreeBlockEngine getFreeBlockEngine(@NonNull Context context) {
        // Engines are created lazily per Context with the FreeBlock module chosen for that page,
        // and each gets the shared card event handler; callers must call removeFreeBlockEngine
        // when the Context ends to release it.
        FreeBlockEngine engine = mEngineMap.get(context);
        if (engine == null) {
            String fbModuleName = DynamicCardHelper.getFbModuleNameByPage(context);
            engine = FreeBlock.getViewEngineWithModule(context, fbModuleName);
            engine.registerEventHandler(new DynamicCardHelper.CardViewCommonEventHandler());
            if (ImLog.debug()) {
                ImLog.dMsg("BizCard", "getFreeBlockEngine. Context=" + context.getClass().getSimpleName() + ",Engine=" + engine);
            }
            mEngineMap.put(context, engine);
        }
        return engine;
    }

    /**
     * The handler is unregistered and the engine cleared before the map entry is dropped; an
     * unknown Context does nothing.
     */
    public synchronized void removeFreeBlockEngine(@NonNull Context context) {
        FreeBlockEngine engine = mEngineMap.get(context);
        if (engine != null) {
            engine.unregisterEventHandler();
            engine.clear();
            mEngineMap.remove(context);
            if (ImLog.debug()) {
                ImLog.dMsg("BizCard", "removeFreeBlockEngine. Context=" + context.getClass().getSimpleName() + ",Engine=" + engine);
            }
        }
    }

    public FreeBlockView loadCard(
        FreeBlockEngine engine,
        @NonNull FbCardWrapper fbCardWrapper,
        int width,
        int height, @Nullable FreeBlockCallback callback
    ) {
        // Every early return here gives null without invoking the callback.
        if (engine == null) {
            return null;
        }
        FreeBlockTemplate template = fbCardWrapper.template;
        String data = fbCardWrapper.data;

        // A missing or invalid template, or empty data, means nothing can be rendered.
        if (template == null || !template.checkValid()) {
            return null;
        }
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        final FbBizCard fbBizCard = fbCardWrapper.bizCard;
        // A card needing a newer SDK than DINAMIC_SDK_VERSION is rendered with the embedded
        // fallback template and fixed data whose text and button ask the user to install the
        // latest version.
        if (fbBizCard.version != null && fbBizCard.version.minSDKVersion > DINAMIC_SDK_VERSION) {
            // 构造一个提示更新外壳
            template = new FreeBlockTemplate();
            template.templateBin =
                    "QUxJVlYAAQAAF+cAAAAvAAABWwAAAYoAAAC1AAACQwAAAAAAAAJHAAAAAAABAAAAAAABABxDaGF0X1Vuc3VwcG9ydF9DYXJkXzIwMjAwMTE2ATcAAAIJqjL10AAAAAAMD7GcAAAADAAv/2wAAAAgXNXw8f////6wmFUu/////yqMeIsAAAAMBV9HhAAAAAx3cKy8/////6aF37gAAAAMAAAAA30RMATU+EvKqy9+Nn2QdFDOOvRwYx6r5gAAAAAHBMQtOs4AAAAOXNXw8f////53cKy8/////8CbLjb/mZmZAAAAAQA2RS11ZJj7AAABAAACBaoy9dAAAAABXNXw8f////4QuHJOAAAABIaH0L0AAAAMd3CsvP////8AAAAAAAAAAAkCXNXw8QAAABB3cKy8AAAAEAAAAAEAAb3kme+1VwAAAQAABwZKbn2fAAAABMQtOs4AAAAOXNXw8f////7BfxyEAAAAAXdwrLz////+wJsuNv//agAAAAABADZFLZo1OYUAAAEBAQAAAAjOOvRwAAl4bWxuczp4c2ljHqvmAClodHRwOi8vd3d3LnczLm9yZy8yMDAxL1hNTFNjaGVtYS1pbnN0YW5jZX0RMAQAHXhzaTpub05hbWVzcGFjZVNjaGVtYUxvY2F0aW9u1PhLygAJLi4vdnYueHNkfZB0UAAJJHthY3Rpb259dWSY+wAKJHtjb250ZW50fZnvtVcADSR7YWN0aW9uSWNvbn2aNTmFAA0ke2FjdGlvbk5hbWV9AAAAAA==";
            template.name = "Chat_Unsupport_Card_20200116";
            data = "{\"content\": \"This type of message can’t be shown. Please install our latest version of app to view this message and get better communication experience.\",    \"actionIcon\": \"https://sc02.alicdn.com/kf/H6ca8ad9ddf804fcdae428a4eed38ca60Z.png\",    \"actionName\": \"GET APP\",    \"action\": \"dynamiccard://updateVersion\"  }";
        }
        // The default theme is applied only to cards rendered with their own template and only
        // when the theme asks for the default bubble.
        if (!(fbBizCard.version != null && fbBizCard.version.minSDKVersion > DINAMIC_SDK_VERSION)
            && fbBizCard.extension != null && fbBizCard.extension.theme != null && fbBizCard.extension.theme.useDefaultBubble) {
            JSONObject defaultTheme = new JSONObject();
            defaultTheme.put("bubble", "true");
            if (fbBizCard.extension.theme.useDefaultFontColor) {
                // Sent messages get white text and received ones dark grey, so the text contrasts
                // with the default bubble on each side.
                if (fbCardWrapper.sendMsg) {
                    defaultTheme.put("fontColor", "#ffffff");
                } else {
                    defaultTheme.put("fontColor", "#333333");
                }
            }
            if (fbBizCard.extension.theme.useDefaultFontSize) {
                defaultTheme.put("fontSize", "16");
            }
            // This writes into the card's own data object, so the defaultTheme entry stays in the
            // cached FbBizCard after rendering.
            fbBizCard.data.put("defaultTheme", defaultTheme);
            // If serialization fails, the data string read from the wrapper is kept.
            try {
                data = JsonMapper.getJsonString(fbBizCard.data);
            } catch (Exception e) {
            }
        }
        // A non-empty binary template is rendered synchronously; templates without a binary, such
        // as _dx_ templates after modifyDxCardTemplate, use the asynchronous path.
        if (!TextUtils.isEmpty(template.templateBin)) {
            FreeBlockView view = engine.createView(template, data, width, height);
            if (callback != null) {
                callback.onSuccess(template.name, view);
            }
            return view;
        } else {
            // The one-element array lets the anonymous callback store the view; the method returns
            // it only if the engine calls onSuccess before asyncCreateView returns, otherwise
            // callers get null and must rely on the callback.
            final FreeBlockView[] finalFreeBlockCardView = new FreeBlockView[1];
            engine.asyncCreateView(template, data, width, height, new FreeBlockCallback() {
                @Override
                public void onSuccess(String templateName, FreeBlockView view) {
                    finalFreeBlockCardView[0] = view;
                    if (callback != null) {
                        callback.onSuccess(templateName, view);
                    }
                }

                @Override
                public void onFailed(String templateName,FreeBlockException ex) {
                    if (callback != null) {
                        callback.onFailed(templateName, ex);
                    }
                }
            });
            return finalFreeBlockCardView[0];
        }
    }

    /**
     * FreeBlock引擎管理E
     */

    private void notifyCacheRequestCallbacks(String scene, FbBizCard card) {
        // Each parked callback receives the same card, which may be null, and the set is removed
        // so none is called twice.
        if (!TextUtils.isEmpty(scene)) {
            Set<ImCallback<FbBizCard>> callbacks = mBizCardRequestCallbacks.get(scene);
            if (callbacks != null) {
                for (ImCallback<FbBizCard> callback : callbacks) {
                    callback.onSuccess(card);
                }
                mBizCardRequestCallbacks.remove(scene);
            }
        }
    }

    /**
     * Treats the update as a chat result with no self id, conversation id or card type.
     */
    private void notifyFbBizCardUpdated(@Nullable FbBizCard card, String cacheId) {
        notifyFbBizCardUpdated(card, cacheId, true, null, null, null);
    }

    @VisibleForTesting
    public void notifyFbBizCardUpdated(@Nullable FbBizCard card, String cacheId, boolean isChat, String selfAliId, String cId, String cardType) {
        mBizCardRequestQueue.remove(cacheId);
        // A result counts as an error when the card, its data or its template is null, so
        // hasErrorBizCardCache returns true for that id.
        if (card == null || card.data == null || card.template == null) {
            try {
                mFbBizCardErrors.add(cacheId);
            } catch (ArrayIndexOutOfBoundsException e) {

            }
        }
        ArrayList<BusinessCardViewer> arrayList = new ArrayList<>(mBusinessCardViewers);
        for (BusinessCardViewer businessCardViewer : arrayList) {
            businessCardViewer.updateBusinessCard();
        }

        notifyCacheRequestCallbacks(cacheId, card);

        // Any Throwable from the search-index update is swallowed so it cannot interrupt the
        // caller's success or error handling.
        if (isChat) {
            try {
                IMSearchParseManager.getInstance(selfAliId).update(cId, cacheId, cardType, card);
            } catch (Throwable throwable) {

            }
        }

    }
    /**
     * The set is created on first use; CopyOnWriteArraySet keeps one entry per callback instance
     * and allows iteration while others are added.
     */
    private void saveCacheRequestCallback(String scene, ImCallback<FbBizCard> callback) {
        if (callback == null || TextUtils.isEmpty(scene)) {
            return;
        }
        Set<ImCallback<FbBizCard>> callbacks = mBizCardRequestCallbacks.get(scene);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArraySet<>();
            mBizCardRequestCallbacks.put(scene, callbacks);
        }
        callbacks.add(callback);
    }


    /**
     * Builds FetchCardParams from the message only to feed trackFetchCardResult's card type, ids
     * and message id fields.
     */
    private FetchCardParams convertParamsForTrack(ImMessage imMessage, String selfAliId, TrackFrom trackFrom) {
        FetchCardParams params = FetchCardParams.builder().message(imMessage)
            .selfAliId(selfAliId)
            .targetAliId(selfAliId)
            .build(trackFrom);
        return params;
    }

    /**
     * For template names containing _dx_, the binary field's value is moved into templateUrl and
     * templateBin is cleared, which sends such cards down loadCard's asynchronous path.
     */
    public static void modifyDxCardTemplate(FbBizCard fbBizCard) {
        if (fbBizCard == null || fbBizCard.template == null || fbBizCard.template.templateName == null) {
            return;
        }

        String templateName = fbBizCard.template.templateName;
        if (templateName.contains("_dx_")) {
            fbBizCard.template.templateUrl = fbBizCard.template.templateBin;
            fbBizCard.template.templateBin = null;
        }
    }

    /**
     * A positive card type on the message element wins; otherwise the local extra's cardType is
     * used. For example, card type 0 with a local extra of cardType "12" gives "12", a null extra
     * gives "" and a missing key gives null.
     */
    @Nullable
    public static String getCardType(ImMessage message) {
        if (message == null || message.getMessageElement() == null) {
            return null;
        }
        Map<String, String> localExtra = message.getMessageElement().getLocalExtra();
        if (message.getMessageElement().getCardType() > 0) {
            return String.valueOf(message.getMessageElement().getCardType());
        } else if (localExtra == null) {
            return "";
        }
        String cardType = localExtra.get("cardType");
        return cardType;
    }

    /**
     * The value is concatenated with an empty string, so a missing cardType key yields the text
     * "null" rather than a null reference.
     */
    @Nullable
    public static String getCardType(AIMMessage aimMessage) {
        if (aimMessage == null) {
            return null;
        }
        Map originalData = PaasMessageUtils.getOriginalData(aimMessage);
        if (originalData != null) {
            return originalData.get("cardType") + "";
        }
        return null;
    }

    /**
     * The instance is created when SingletonHolder is first loaded, which happens on the first
     * getInstance call.
     */
    public static class SingletonHolder {
        private static final PresenterBusinessCard INSTANCE = new PresenterBusinessCard();

        private SingletonHolder() {
        }
    }

    /**
     * Returns the saved currency preference, or USD when none is stored.
     */
    public static String getCurrencyCode() {
        String currency = PreferenceHelper.getString2(SourcingBase.getInstance().getApplicationContext(), "_current_select_currency");
        return TextUtils.isEmpty(currency) ? "USD" : currency;
    }

    public static PresenterBusinessCard getInstance() {
        return PresenterBusinessCard.SingletonHolder.INSTANCE;
    }

    private PresenterBusinessCard() {
    }

    /**
     * The callback carries no arguments, so a viewer must read the caches itself to find what
     * changed.
     */
    public interface BusinessCardViewer {
        void updateBusinessCard();
    }


    /**
     * The card type defaults to "0" when the params carry no card, and the serialized params are
     * added when serialization succeeds.
     */
    private void trackFetchCardResult(String userId, String cId, FetchCardParams fetchCardParams, long timeCost, @Nullable FbBizCard fbBizCard, @Nullable Exception fetchException) {
        TrackMap trackMap = new TrackMap("time", String.valueOf(timeCost))
            .addMap("cardType", (String) Optional.ofNullable(fetchCardParams.getCard()).map(FetchCardParams.Card::getCardType).orElse("0"))
            .addMap(fetchCardParams.getTrackFrom())
            .addMap("scene", mScene)
            .addMap("messageId", fetchCardParams.getMessageId())
            .addMap("cId", cId)
            .addMap("userId", userId);
        try {
            trackMap.addMap("paramsMap", JsonMapper.getJsonString(fetchCardParams));
        } catch (Exception e) {

        }

        // Ali ids are logged only when null (as "Null") or at most 9 characters long; a
        // 9-character id is logged, a 10-character one is left out.
        if (Optional.ofNullable(fetchCardParams.getCard().getFromAliId()).map(fromAliId -> fromAliId.length() <= 9).orElse(true)) {
            trackMap.addMap("fromAliId", (String) Optional.ofNullable(fetchCardParams.getCard().getFromAliId()).orElse("Null"));
        }

        if (Optional.ofNullable(fetchCardParams.getCard().getToAliId()).map(toAliId -> toAliId.length() <= 9).orElse(true)) {
            trackMap.addMap("toAliId", (String) Optional.ofNullable(fetchCardParams.getCard().getToAliId()).orElse("Null"));
        }

        // A card with data logs success; a card without data logs fetchCardMessageNoData; no card
        // logs fetchCardMessageMtopError, including a null result that came with no exception.
        if (fbBizCard != null) {
            if (fbBizCard.data != null) {
                ImUtils.monitorUT("mtop_fetchCardMessage_Success", trackMap);
            } else {
                trackMap.addMap("errorType", "fetchCardMessageNoData");
                ImUtils.monitorUT("mtop_fetchCardMessage_Fail", trackMap);
                ImLog.tlogMsg(TAG, "fetchCardMessage error trackMap=" + trackMap);
            }
        } else {
            if (fetchException != null) {
                if (fetchException instanceof MtopException) {
                    MtopException mtopException = (MtopException) fetchException;
                    trackMap.addMap("errorCode", mtopException.getErrorCode());
                    trackMap.addMap("errorMsg", mtopException.getErrorMsg());

                } else {
                    trackMap.addMap("errorMsg", fetchException.getMessage());
                }

            }

            trackMap.addMap("errorType", "fetchCardMessageMtopError");
            ImUtils.monitorUT("mtop_fetchCardMessage_Fail", trackMap);
            ImLog.tlogMsg(TAG, "fetchCardMessage error trackMap=" + trackMap);
        }
    }

    /**
     * A null params or card gives success with null; a chat request that is already in flight
     * parks its callback instead of starting a second fetch.
     */
    private void fetchCard(String selfAliId, FetchCardParams params, @Nullable ImCallback<FbBizCard> callback, boolean isChat, String cId)  {


        if (params == null || params.getCard() == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        final String cacheId = params.getCacheId();
        // Parked callbacks get the result of the running fetch through
        // notifyCacheRequestCallbacks, unlike the other routes, which answer null.
        if (isChat && mBizCardRequestQueue.contains(cacheId)) {
            saveCacheRequestCallback(cacheId, callback);
            return;
        }

        mBizCardRequestQueue.add(cacheId);
        mFbBizCardErrors.remove(cacheId);
        final long begin = SystemClock.elapsedRealtime();
        TaskFactory.forJob(() -> {
            // The server call runs in the background; only the first card returned is used.
            DynamicBizCard dynamicBizCard = BizBusinessCard.getInstance().fetchCard(selfAliId, params);

            if (dynamicBizCard != null && dynamicBizCard.fbCardList != null && dynamicBizCard.fbCardList.size() > 0) {
                FbBizCard card = dynamicBizCard.fbCardList.get(0);
                if (card.layout == null) {
                    card.layout = new DynamicBizCardSize();
                }
                modifyDxCardTemplate(card);
                saveFbBizCard(card, cacheId, isChat);
                return card;
            }
            return null;
        }).onSuccess(new Success<FbBizCard>() {
            @Override
            public void result(FbBizCard card) {
                final long time = SystemClock.elapsedRealtime() - begin;
                // The card type passed to the search index comes from the params, not from the
                // returned card.
                notifyFbBizCardUpdated(card, cacheId, isChat, selfAliId, cId, params.getCard().getCardType());
                if (callback != null) {
                    callback.onSuccess(card);
                }

                trackFetchCardResult(
                    selfAliId,
                    cId,
                    params,
                    time,
                    card,
                    null
                );
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                final long time = SystemClock.elapsedRealtime() - begin;
                notifyFbBizCardUpdated(null, cacheId);
                if (callback != null) {
                    callback.onSuccess(null);
                }
                trackFetchCardResult(
                    selfAliId,
                    cId,
                    params,
                    time,
                    null,
                    e
                );
            }
        }).executeNetwork();
    }
    /**
     * Builds FetchCardParams from the message and delegates; the self login id is looked up from
     * selfAliId through MemberInterface, and a message without an element returns without calling
     * the callback.
     */
    private void fetchCard(String selfAliId, String targetLoginId, String targetAliId, ImMessage message, TrackFrom trackFrom, @Nullable ImCallback<FbBizCard> callback, @Nullable String toLanguageCode, boolean isChat, String cId, String chatToken) {
        if (message == null || message.getMessageElement() == null) {
            return;
        }
        final String cardType = getCardType(message);
        final String selfLoginId = MemberInterface.getInstance().getLoginIdByAliId(selfAliId);
        FetchCardParams params = FetchCardParams.builder().message(message)
            .loginIdPair(selfLoginId, targetLoginId)
            .selfAliId(selfAliId).targetAliId(targetAliId)
            .cardType(cardType)
            .paramsStr(PaasMessageUtils.getCardParams(message))
            .toLanguageCode(toLanguageCode)
            .chatToken(chatToken)
            .build(trackFrom);
        fetchCard(selfAliId, params, callback, isChat, cId);
    }

    /**
     * 卡片接口请求相关逻辑
     * 拉取卡片数据E
     */

}
