/*
 * Keeps one engine per account in a static concurrent map and hands it out through withAliId. Each
 * engine owns a core built when the engine is made, and it builds each of its four services lazily
 * the first time that service is asked for. The login, message and conversation services come from
 * ImEngineStrategy for this engine, wrapped in ImLoginServiceAll, ImMessageServiceAll and
 * ImConversationServiceAll, while the contact service is built directly on the engine. Nothing in
 * this class removes an engine from the map.
 */
package com.alibaba.im.common;

import com.alibaba.im.common.contact.ImContactService;
import com.alibaba.im.common.conversation.ImConversationService;
import com.alibaba.im.common.conversation.ImConversationServiceAll;
import com.alibaba.im.common.login.ImLoginService;
import com.alibaba.im.common.login.ImLoginServiceAll;
import com.alibaba.im.common.message.ImMessageService;
import com.alibaba.im.common.message.ImMessageServiceAll;
import com.alibaba.im.common.utils.ImEngineStrategy;
import com.alibaba.openatm.openim.DTImCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IM engine of one account (its ali id): the engine core and the account's sign-in, message,
 * conversation and contact services, made once per account on first use.
 */
public final class ImEngine {

    private static final Map<String, ImEngine> ENGINES = new ConcurrentHashMap<>();

    private final String mAliId;
    private final DTImCore mDTImCore;
    /**
     * Volatile, so that a service one thread sets under the lock is seen fully built by threads
     * that read it without taking the lock.
     */
    private volatile ImLoginService mLoginService;
    private volatile ImMessageService mMessageService;
    private volatile ImConversationService mConversationService;
    private volatile ImContactService mContactService;

    private ImEngine(String aliId) {
        mAliId = aliId;
        mDTImCore = new DTImCore(aliId);
    }

    /** The engine of that account; a null id is kept as the empty one. */
    public static ImEngine withAliId(String aliId) {
        String key = aliId != null ? aliId : "";
        ImEngine engine = ENGINES.get(key);
        if (engine == null) {
            // Two threads can both reach this point for a new id. putIfAbsent keeps the first
            // engine stored and returns it to the other thread, whose engine and core are dropped,
            // so every caller gets the same instance.
            ImEngine created = new ImEngine(key);
            engine = ENGINES.putIfAbsent(key, created);
            if (engine == null) {
                engine = created;
            }
        }
        return engine;
    }

    public String getAliId() {
        return mAliId;
    }

    public DTImCore getDTImCore() {
        return mDTImCore;
    }

    public ImLoginService getLoginService() {
        if (mLoginService == null) {
            // Double-checked: the second test, made under the lock, stops two threads from each
            // building a service.
            synchronized (this) {
                if (mLoginService == null) {
                    mLoginService = new ImLoginServiceAll(ImEngineStrategy.getInstance().getLoginService(this));
                }
            }
        }
        return mLoginService;
    }

    public ImMessageService getImMessageService() {
        if (mMessageService == null) {
            synchronized (this) {
                if (mMessageService == null) {
                    mMessageService = new ImMessageServiceAll(ImEngineStrategy.getInstance().getMessageService(this));
                }
            }
        }
        return mMessageService;
    }

    public ImConversationService getImConversationService() {
        if (mConversationService == null) {
            synchronized (this) {
                if (mConversationService == null) {
                    mConversationService = new ImConversationServiceAll(ImEngineStrategy.getInstance().getConversationService(this));
                }
            }
        }
        return mConversationService;
    }

    public ImContactService getImContactService() {
        if (mContactService == null) {
            synchronized (this) {
                if (mContactService == null) {
                    mContactService = new ImContactService(this);
                }
            }
        }
        return mContactService;
    }
}
