package com.alibaba.im.common.card;

import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.alibaba.im.common.api.BizBusinessCard;
import com.alibaba.im.common.model.card.DynamicBizCard;
import com.alibaba.im.common.model.card.DynamicBizCardSize;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.card.FetchCardParams;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.openatm.callback.ImCallback;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cards of card messages (the newer loading path): a memory cache over the card table, the
 * cache ids whose last fetch failed, and fetching from the card service. A cached card is used while
 * it is still valid; a fetched one is cached and stored.
 */
public class CardParseManager {

    private static final CardParseManager INSTANCE = new CardParseManager();

    private final LruCache<String, FbBizCard> mMemoryCache = new LruCache<>(128);
    private final Set<String> mErrors = ConcurrentHashMap.newKeySet();
    private final Set<com.alibaba.im.common.presenter.PresenterBusinessCard.BusinessCardViewer> mListeners =
            ConcurrentHashMap.newKeySet();
    private volatile String mScene;

    public static CardParseManager getInstance() {
        return INSTANCE;
    }

    /** Answers the card of the params' message: from the caches when valid, else from the card service (null when it fails). */
    public void parseCard(FetchCardParams params, @Nullable ImCallback<FbBizCard> callback) {
        final String cacheId = params != null ? params.getCacheId() : null;
        if (params == null || params.getCard() == null || TextUtils.isEmpty(cacheId)) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        TaskFactory.forJob(() -> {
            FbBizCard card = readFromCache(cacheId);
            if (card != null) {
                return card;
            }
            DynamicBizCard dynamicBizCard = BizBusinessCard.getInstance().fetchCard(params.getCard().getFromAliId(), params);
            if (dynamicBizCard == null || dynamicBizCard.fbCardList == null || dynamicBizCard.fbCardList.isEmpty()) {
                return null;
            }
            card = dynamicBizCard.fbCardList.get(0);
            if (card.layout == null) {
                card.layout = new DynamicBizCardSize();
            }
            PresenterBusinessCard.modifyDxCardTemplate(card);
            save(cacheId, card);
            return card;
        }).onSuccess(card -> {
            if (card == null || card.data == null || card.template == null) {
                mErrors.add(cacheId);
            } else {
                mErrors.remove(cacheId);
                for (com.alibaba.im.common.presenter.PresenterBusinessCard.BusinessCardViewer listener : mListeners) {
                    listener.updateBusinessCard();
                }
            }
            if (callback != null) {
                callback.onSuccess(card);
            }
        }).onError(e -> {
            mErrors.add(cacheId);
            if (callback != null) {
                callback.onSuccess(null);
            }
        }).executeNetwork();
    }

    /** The page the cards are parsed for (tracking); answers this manager for chaining. */
    public CardParseManager setScene(String scene) {
        mScene = scene;
        return this;
    }

    /** A page told each time a card was parsed, so it can draw it. */
    public void addCardParseListener(com.alibaba.im.common.presenter.PresenterBusinessCard.BusinessCardViewer listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeCardParseListener(com.alibaba.im.common.presenter.PresenterBusinessCard.BusinessCardViewer listener) {
        mListeners.remove(listener);
    }

    /** Keeps a fetched card in memory and in the card table. */
    public void save(String cacheId, FbBizCard card) {
        if (TextUtils.isEmpty(cacheId) || card == null) {
            return;
        }
        card.mRequestTime = System.currentTimeMillis();
        mMemoryCache.put(cacheId, card);
        BusinessCardUtil.asyncSaveCardDataDB(cacheId, card);
    }

    public void saveToMemoryCache(String cacheId, FbBizCard card) {
        if (!TextUtils.isEmpty(cacheId) && card != null) {
            mMemoryCache.put(cacheId, card);
        }
    }

    /** The valid card in memory; a stale one is dropped. */
    @Nullable
    public FbBizCard readFromMemoryCache(String cacheId) {
        if (TextUtils.isEmpty(cacheId)) {
            return null;
        }
        FbBizCard card = mMemoryCache.get(cacheId);
        if (card != null && !BusinessCardUtil.isDynamicAvailable(DynamicCardHelper.getConfigTime(), card)) {
            mMemoryCache.remove(cacheId);
            return null;
        }
        return card;
    }

    /** The valid card in memory or else in the card table (blocking I/O). */
    @Nullable
    public FbBizCard readFromCache(String cacheId) {
        FbBizCard card = readFromMemoryCache(cacheId);
        if (card != null || TextUtils.isEmpty(cacheId)) {
            return card;
        }
        card = BusinessCardUtil.getBizCardFromDB(cacheId);
        if (card != null && BusinessCardUtil.isDynamicAvailable(DynamicCardHelper.getConfigTime(), card)) {
            mMemoryCache.put(cacheId, card);
            return card;
        }
        return null;
    }

    public boolean isCardCacheError(String cacheId) {
        return cacheId != null && mErrors.contains(cacheId);
    }

    public void removeCache(String cacheId) {
        removeCache(cacheId, null);
    }

    /** Drops the card from memory and the card table; the callback hears whether the row was deleted. */
    public void removeCache(String cacheId, @Nullable ImCallback<Boolean> callback) {
        if (TextUtils.isEmpty(cacheId)) {
            if (callback != null) {
                callback.onSuccess(false);
            }
            return;
        }
        mMemoryCache.remove(cacheId);
        mErrors.remove(cacheId);
        BusinessCardUtil.deleteBizCardDB(cacheId, deleted -> {
            if (callback != null) {
                callback.onSuccess(deleted);
            }
        });
    }

    public void clearAllCache() {
        mMemoryCache.evictAll();
        mErrors.clear();
        BusinessCardUtil.deleteAllBizCardDB();
    }
}
