/*
 * Keeps one contact manager per account id, each owning a database manager that holds the
 * in-memory contact map and its listeners. getInstance maps a blank id to the current account, or
 * to the empty string, creates and caches the manager under double-checked locking, then calls
 * init. init registers a conversation listener once, which requests fresh profiles for the peers
 * of newly added conversations. Callers read contacts from the database manager after load has
 * queried its tables. They request or sync profiles through a new ProfileRequester per call, and
 * sync stamps the time that syncWithFatigue checks.
 */
package com.alibaba.newcontact;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.model.TrackFrom;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.contact.model.ContactRequestId;
import com.alibaba.im.common.conversation.ConversationUpdateEvent;
import com.alibaba.newcontact.async.ProfileRequester;
import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.newcontact.db.manager.NewContactDatabaseManager;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.util.ImLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 联系人管理入口类
 */
public class NewContactManager {
    /**
     * 缓存联系人manager
     */
    private static final Map<String, NewContactManager> sMap = new ConcurrentHashMap<>();

    /**
     * Built in the constructor with the same id; every contact read below goes through its contact
     * map.
     */
    private final NewContactDatabaseManager dbManager;
    final String selfAliId;
    /**
     * Read and set only inside the synchronized init, so the conversation listener is registered
     * once per manager even if several threads reach init.
     */
    private boolean hasInit = false;

    /**
     * Milliseconds from SystemClock.elapsedRealtime at the start of the last sync; 0 means no sync
     * has run yet.
     */
    private long lastSyncTime = 0L;

    public interface ContactsUpdateListener {
        void onContactsUpdated(Map<String, NContact> contacts);

        /**
         * 好友状态更新
         */
        default void onFriendsStateChange(Map<String, NContact> friends) {
        }

        default void onBlackStateChange(Map<String, NContact> blacks) {
        }
    }

    /**
     * With a null id and current account "a1" the key becomes "a1"; with no account either, every
     * call shares the manager stored under "".
     */
    public static NewContactManager getInstance(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            aliId = MemberInterface.getInstance().getCurrentAccountAliId();
        }
        if (TextUtils.isEmpty(aliId)) {
            aliId = "";
        }

        // Fast path without the lock; the second lookup inside the lock stops two threads that
        // both missed from creating two managers.
        NewContactManager manager = sMap.get(aliId);
        if (manager == null) {
            synchronized (NewContactManager.class) {
                manager = sMap.get(aliId);
                if (manager == null) {
                    manager = new NewContactManager(aliId);
                    sMap.put(aliId, manager);
                }
            }
            // Runs outside the class lock and only when the first lookup missed; the hasInit check
            // makes a repeated call a no-op.
            manager.init();
        }

        return manager;
    }

    @NonNull
    public static Map<String, NewContactManager> getInstanceCacheMap() {
        // Returns the cache map itself, not a copy, so changes made by a caller affect
        // getInstance.
        return sMap;
    }

    private NewContactManager(String aliId) {
        selfAliId = aliId;

        dbManager = new NewContactDatabaseManager(selfAliId);
    }

    /**
     * 初始化Manager
     */
    private synchronized void init() {
        if (hasInit) {
            return;
        }
        hasInit = true;

        // 动态监听会话列表更新，拉取新增会话联系人的信息
        ImEngine.withAliId(selfAliId).getImConversationService().addConversationListener(new ImCallback<List<ConversationUpdateEvent>>() {
            @Override
            public void onSuccess(@Nullable List<ConversationUpdateEvent> conversationUpdateEvents) {
                // A null batch requests nothing.
                if (conversationUpdateEvents != null) {
                    List<ContactRequestId> needAddCvAliIds = getSyncAliIdsWhenConversationAdd(conversationUpdateEvents);
                    if (ImLog.debug()) {
                        ImLog.dUser("NewContactManager", "init onConversationUpdate aliIds=" + needAddCvAliIds.size());
                    }
                    // Skips the network request when the batch held no added conversations.
                    if (!needAddCvAliIds.isEmpty()) {
                        new ProfileRequester(selfAliId).sync(needAddCvAliIds, null, null, new TrackFrom("ConversionUpdateAddEvent"));
                    }
                }
            }

            @Override
            public void onError(final Throwable error, String message) {
            }
        });
    }

    /**
     * 延迟执行联系人拉去任务
     *
     * @param needSync needSync
     */
    private void syncAllLaterByManually(boolean needSync) {
        if (!needSync) {
            // 暂不执行
            return;
        }
        // Waits 2000 ms on the main looper, then hands sync to a TaskFactory job so the request is
        // started off the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            TaskFactory.forJob(() -> {
                sync();
                return null;
            }).execute();
        }, 2000);
    }

    /**
     * 添加联系人变化监听器
     *
     * @param listener listener
     */
    @Deprecated
    public void addContactsUpdateListener(final ContactsUpdateListener listener) {
        dbManager.addContactUpdateListener(listener);
    }

    @Nullable
    public NContact getContact(String aliId) {
        // Null or empty ids return null without reading the map.
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }

        Map<String, NContact> contactMap = dbManager.getContactMap();
        return contactMap.get(aliId);
    }

    public List<NContact> getContactList() {
        // Copies the values so the caller's list does not follow later changes to the map.
        return new ArrayList<>(dbManager.getContactMap().values());
    }

    public NewContactDatabaseManager getDatabaseManager() {
        return dbManager;
    }

    /**
     * 取新增会话的对方用户，用于拉取最新的用户信息
     */
    @VisibleForTesting
    @NonNull
    public List<ContactRequestId> getSyncAliIdsWhenConversationAdd(@NonNull List<ConversationUpdateEvent> updateEvents) {
        List<ContactRequestId> needAddCvAliIds = new ArrayList<>();
        for (ConversationUpdateEvent event : updateEvents) {
            ImConversation conversation = event.conversation;
            if (conversation == null) {
                continue;
            }
            // Example: three events where only one is type 1 with user "b" and token "t" produce a
            // single ContactRequestId("b", "t").
            if (event.type == 1) {
                // 当前只保留会话添加事件
                ImUser imUser = conversation.getUser();
                // Events whose user or user id is null are dropped; the chat token travels with
                // the id into the request.
                if (imUser != null && imUser.getAliId() != null) {
                    needAddCvAliIds.add(new ContactRequestId(imUser.getAliId(), event.chatToken));
                }
            }
        }
        return needAddCvAliIds;
    }

    /**
     * 加载到内存
     */
    public void load() {
        // Each call queries all six tables into the database manager's memory; getContact and
        // getContactList read only the contact map.
        dbManager.queryAllContacts();
        dbManager.queryAllRelations();
        dbManager.queryAllBlacks();
        dbManager.queryAllGroups();
        dbManager.queryAllTags();
        dbManager.queryAllTagRelations();
    }

    /**
     * 移除联系人变化监听器
     */
    @Deprecated
    public void removeContactsUpdateListener(final ContactsUpdateListener listener) {
        dbManager.removeContactUpdateListener(listener);
    }

    /**
     * 请求联系人信息
     *
     * @param aliIds   aliIds
     * @param onResult onResult
     */
    public void requestContact(List<ContactRequestId> aliIds, @Nullable String busId, AFunc1<Boolean> onResult, final TrackFrom trackFrom) {
        // A fresh requester per call; onResult and trackFrom are passed through unchanged.
        ProfileRequester profileRequester = new ProfileRequester(selfAliId);
        profileRequester.sync(aliIds, busId, onResult, trackFrom);
    }

    /**
     * 立即从服务端同步最近会话的联系人
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public void sync() {
        // Stamped before the request starts, so the throttle in syncWithFatigue counts from the
        // attempt even if the callback never fires.
        lastSyncTime = SystemClock.elapsedRealtime();
        // A one-element array lets the callback lambda record completion, since captured locals
        // must be effectively final.
        Boolean[] result = new Boolean[1];
        ProfileRequester profileRequester = new ProfileRequester(selfAliId);
        profileRequester.syncRecentConvs(b -> {
            result[0] = true;
            completeSync(result);
        });
    }

    private void completeSync(final Boolean[] finished) {
    }

    public void syncWithFatigue() {
        // 30 * 60 * 1000 = 1,800,000 ms, so a sync runs at most once per 30 minutes through this
        // path. While lastSyncTime is still 0, the first call always syncs.
        if (lastSyncTime == 0L || SystemClock.elapsedRealtime() - lastSyncTime > 30 * 60 * 1000) {
            sync();
        }
    }
}
