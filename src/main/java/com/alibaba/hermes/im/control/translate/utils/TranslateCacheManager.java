package com.alibaba.hermes.im.control.translate.utils;

import androidx.annotation.Nullable;

import com.alibaba.im.common.model.translate.TranslateInfo;
import com.alibaba.openatm.model.ImMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per account, the translation state and text of each message (by message id) while the app runs.
 * States: 0 none, 1 translating, 2 kept as original, 3 and 4 failed, others done.
 */
public class TranslateCacheManager {

    private static final Map<String, TranslateCacheManager> sInstances = new ConcurrentHashMap<>();
    private final Map<String, TranslateInfo> mCache = new ConcurrentHashMap<>();

    public static TranslateCacheManager getInstance(String selfAliId) {
        String key = selfAliId != null ? selfAliId : "";
        TranslateCacheManager manager = sInstances.get(key);
        if (manager == null) {
            manager = new TranslateCacheManager();
            TranslateCacheManager old = sInstances.putIfAbsent(key, manager);
            if (old != null) {
                manager = old;
            }
        }
        return manager;
    }

    @Nullable
    public TranslateInfo getCache(ImMessage message) {
        String key = key(message);
        return key != null ? mCache.get(key) : null;
    }

    /** Sets the state, keeping the text already stored; answers the entry. */
    @Nullable
    public TranslateInfo updateMemCache(ImMessage message, int state) {
        TranslateInfo old = getCache(message);
        return updateMemCache(message, state, old != null ? old.getContent() : null);
    }

    @Nullable
    public TranslateInfo updateMemCache(ImMessage message, int state, @Nullable String content) {
        String key = key(message);
        if (key == null) {
            return null;
        }
        TranslateInfo info = new TranslateInfo(state, content);
        mCache.put(key, info);
        return info;
    }

    /** Forgets the message's translation, so it can be translated again. */
    public void resetState(ImMessage message) {
        String key = key(message);
        if (key != null) {
            mCache.remove(key);
        }
    }

    @Nullable
    private static String key(ImMessage message) {
        return message != null ? message.getId() : null;
    }
}
