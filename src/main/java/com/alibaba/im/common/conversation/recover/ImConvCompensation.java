/*
 * Keeps two sets of conversation ids per account id that need repair, and drives the remote calls
 * that repair them. saveCidsWithIOBlock parses the account id and the absent conversation ids out
 * of AIM log lines and records them in memory and in a SQLite table. removeCidsWithIOBlock drops
 * one again when a later log shows it was fetched. init reloads both sets from the database and
 * from preferences on a background job, and compensation then fetches up to ten absent
 * conversations remotely and syncs the last message of up to ten pending ones. A fetched
 * conversation leaves the absent set and gets a last-message sync, and a failed sync keeps its cid
 * pending in preferences.
 */
package com.alibaba.im.common.conversation.recover;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.ContentValues;
import android.database.Cursor;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.im.common.ImEngine;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImListMessageCallback;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.openim.DTImCore;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.PreferenceHelper;

/**
 * description: ImConversation 的补偿
 *
 */
public class ImConvCompensation {

    /**
     * Preference file for the pending last-message cids; the key below gets the account id
     * appended, which gives one stored list per account.
     */
    private static final String SP_FILE_NAME = "ImConvCompensation";
    private static final String SP_KEY_WAIT_FOR_SYNC_LAST_MSG_CIDS = "SP_KEY_WAIT_FOR_SYNC_LAST_MSG_CIDS";

    /**
     * Caps how many cids one compensation call takes from each set; the rest stay queued for a
     * later call.
     */
    private static final int MAX_REQUEST_SIZE = 10;

    /**
     * key: aliId, value: cids
     */
    @VisibleForTesting
    final Map<String, Set<String>> mCidsCache = new ConcurrentHashMap<>();
    
    /**
     * key: aliId, value: cids
     */
    @VisibleForTesting
    final Map<String, Set<String>> mWaitForSyncLastMsgCids = new ConcurrentHashMap<>();

    /**
     * The private constructor and the holder class below make getInstance the only way to get the
     * shared instance.
     */
    private ImConvCompensation() {
    }

    /**
     * INSTANCE is created when this holder class is first initialized, which the JVM does once and
     * thread-safely on the first getInstance call.
     */
    public static class Singleton {
        private static final ImConvCompensation INSTANCE = new ImConvCompensation();

        private Singleton() {
        }
    }

    public static ImConvCompensation getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Reads every cid stored for the account. It returns null for an empty id; otherwise it
     * returns a set that stays empty, or keeps only the rows read so far, when the query fails,
     * because the exception is swallowed.
     */
    private Set<String> getCidsFromDB(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        // The result goes straight into mCidsCache, where other threads iterate and modify it;
        // CopyOnWriteArraySet permits that and keeps insertion order.
        Set<String> cids = new CopyOnWriteArraySet<>();
        try {
            Cursor cursor = SQLiteOpenManager.getInstance().rawQuery("SELECT _cid FROM _table_wait_for_compensation_conv WHERE _ali_id = ?", new String[]{aliId});
            while (cursor.moveToNext()) {
                String cid = cursor.getString(0);
                // Blank column values are skipped so they never enter the cache.
                if (!TextUtils.isEmpty(cid)) {
                    cids.add(cid);
                }
            }
            cursor.close();
        } catch (Exception ex) { }
        return cids;
    }

    /**
     * Ignores blank ids. The whole set is rewritten to preferences after each add, so the stored
     * list matches memory; adding a cid that is already present just writes the same list again.
     */
    @VisibleForTesting
    public void addWaitForSyncLastMsgCid(String aliId, String cid) {
        if (TextUtils.isEmpty(aliId) || TextUtils.isEmpty(cid)) {
            return;
        }
        Set<String> cids = mWaitForSyncLastMsgCids.get(aliId);
        if (cids == null) {
            cids  = new CopyOnWriteArraySet<>();
            mWaitForSyncLastMsgCids.put(aliId, cids);
        }
        cids.add(cid);
        PreferenceHelper.putStringListInFile(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, SP_KEY_WAIT_FOR_SYNC_LAST_MSG_CIDS + aliId, new ArrayList<>(cids));
    }

    /**
     * Reads only the in-memory sets, so only cids that init has loaded or that saveCidsWithIOBlock
     * has recorded are handled. With 25 absent cids, one call requests the first 10 in insertion
     * order. They leave the set only after a successful fetch, so calling again before that
     * requests the same 10.
     */
    public void compensation(String aliId) {

        if (!TextUtils.isEmpty(aliId)) {
            ArrayList<String> cids = getCidsForRequest(aliId);
            if (cids != null && cids.size() > 0) {
                syncConvs(aliId, cids);
            }

            // Makes one remote call per pending cid, independently of the conversation fetch
            // above, which may still be in flight.
            ArrayList<String> cidLastMsgs = getCidsForSyncLastMsg(aliId);
            if (cidLastMsgs != null && cidLastMsgs.size() > 0) {
                for (String cid : cidLastMsgs) {
                    syncLastMsgWithCid(aliId, cid);
                }
            }
        }
    }

    /**
     * Runs on the log resolve queue after a remote fetch. Each returned conversation is removed
     * from the absent set and the table, then gets a last-message sync; if that sync fails, the
     * cid goes into the pending set.
     */
    @VisibleForTesting
    public void dealSyncConvsSuccess(String aliId, List<ImConversation> convs) {
        if (TextUtils.isEmpty(aliId) || convs == null || convs.size() == 0) {
            return;
        }
        for (ImConversation conv : convs) {
            String cid = conv.getId();
            removeCid(aliId, cid);

            syncLastMsgWithCid(aliId, cid);
        }
    }

    /**
     * Takes the text between the first "[ark](" and the next "@". For "x [ark](123@host) y" the
     * split leaves "123@host) y", "@" is at index 3, and "123" is returned. It returns "" when the
     * marker is missing or "@" comes first.
     */
    @VisibleForTesting
    public String getAliIdFromAIMLog(String aimLog) {
        if (TextUtils.isEmpty(aimLog)) {
            return "";
        }
        String[] strings = aimLog.split("\\[ark]\\(");
        if (strings.length < 2) {
            return "";
        }
        String targetStr = strings[1];
        int sepPosition = targetStr.indexOf("@");
        if (sepPosition <= 0) {
            return "";
        }
        String aliId = targetStr.substring(0, sepPosition);
        return aliId;
    }

    /**
     * Returns the first cid after "convs=[", or null when the log contains "convs[]" or has no
     * "convs=[". For "convs=[c1,c2]" the rest becomes "c1,c2]", the "]" is removed, and "c1" is
     * returned. Every "]" in the rest of the log is dropped, and only the text before the first
     * comma is kept.
     */
    @VisibleForTesting
    public String getCidFromGetConvSuccessLog(String aimLog) {
        if (TextUtils.isEmpty(aimLog)) {
            return null;
        }
        if (aimLog.contains("convs[]")) {
            return null;
        }
        String[] strs = aimLog.split("convs=\\[");
        if (strs.length < 2) {
            return null;
        }
        strs = strs[1].replace("]", "").trim().split(",");
        // A remainder made only of commas splits into an empty array, which is why this check can
        // be reached.
        if (strs.length == 0) {
            return null;
        }
        return strs[0];
    }

    /**
     * Copies at most MAX_REQUEST_SIZE non-blank cids in the set's insertion order without removing
     * them. It returns null when the account has no set or an empty one, and compensation treats
     * that like an empty list.
     */
    @VisibleForTesting
    public ArrayList<String> getCidsForRequest(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        Set<String> cids = mCidsCache.get(aliId);

        if (cids != null && cids.size() > 0) {
            ArrayList<String> results = new ArrayList<>();

            for (String cid : cids) {
                if (TextUtils.isEmpty(cid)) {
                    continue;
                }
                results.add(cid);
                if (results.size() >= MAX_REQUEST_SIZE) {
                    break;
                }
            }
            return results;
        }
        return null;
    }

    /**
     * Uses the same batching and null result as getCidsForRequest, applied to the pending
     * last-message set.
     */
    @VisibleForTesting
    public ArrayList<String> getCidsForSyncLastMsg(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        Set<String> cids = mWaitForSyncLastMsgCids.get(aliId);
        if (cids != null && cids.size() > 0) {
            ArrayList<String> results = new ArrayList<>();

            for (String cid : cids) {
                if (TextUtils.isEmpty(cid)) {
                    continue;
                }
                results.add(cid);
                if (results.size() >= MAX_REQUEST_SIZE) {
                    break;
                }
            }
            return results;
        }
        return null;
    }

    /**
     * Parses the list after "absence_cids=[": "absence_cids=[a,b]" yields {"a","b"}. It returns
     * null for an empty list, a missing marker, or a list that is blank once every "]" is removed
     * and the rest trimmed. Parts are not trimmed one by one, so "a, b" yields "a" and " b".
     */
    @VisibleForTesting
    public String[] getCidsFromGetAbsentConvLog(String log) {
        if (TextUtils.isEmpty(log)) {
            return null;
        }
        if (log.contains("absence_cids=[]")) {
            return null;
        }
        String[] strs = log.split("absence_cids=\\[");
        if (strs.length < 2) {
            return null;
        }

        String cids = strs[1].replace("]", "").trim();
        if (TextUtils.isEmpty(cids)) {
            return null;
        }
        strs = cids.split(",");

        return strs;
    }

    /**
     * Returns the stored pending list for the account as PreferenceHelper gives it; init checks
     * the result for both null and empty.
     */
    @VisibleForTesting
    public ArrayList<String> getWaitForSyncLastMsgCidsFromCache(String aliId) {
        ArrayList<String> cids = PreferenceHelper.getStringListFromFile(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, SP_KEY_WAIT_FOR_SYNC_LAST_MSG_CIDS + aliId);
        return cids;
    }

    /**
     * Loading runs on a background job, so the caches are not yet filled when init returns. Each
     * non-empty result replaces the account's in-memory set instead of merging with it.
     */
    public void init(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return;
        }

        TaskFactory.forJob(() -> {
            Set<String> cids = getCidsFromDB(aliId);
            if (cids != null && cids.size() > 0) {
                mCidsCache.put(aliId, cids);
            }

            ArrayList<String> cidsFromCache = getWaitForSyncLastMsgCidsFromCache(aliId);
            if (cidsFromCache != null && cidsFromCache.size() > 0) {
                // The stored list is copied into a CopyOnWriteArraySet, the same concurrent set
                // type that addWaitForSyncLastMsgCid creates.
                mWaitForSyncLastMsgCids.put(aliId, new CopyOnWriteArraySet<>(cidsFromCache));
            }
            return null;
        }).execute();
    }

    /**
     * Removes the cid from memory and from the table, but only when the account has a non-empty
     * cached set; the table row is matched by cid alone, not by account id.
     */
    @VisibleForTesting
    public void removeCid(String aliId, String cid) {
        if (TextUtils.isEmpty(aliId)) {
            return;
        }
        Set<String> cids = mCidsCache.get(aliId);
        if (cids != null && cids.size() != 0) {
            cids.remove(cid);
            SQLiteOpenManager sqLiteOpenManager = SQLiteOpenManager.getInstance();
            try {
                sqLiteOpenManager.delete("_table_wait_for_compensation_conv", "_cid=?", new String[]{cid});
            } catch (Exception ex) { }
        }
    }

    /**
     * Takes a log line that reports fetched conversations, and removes only the first cid it
     * lists, and only if that account already has cached cids. It is synchronized on the
     * singleton, so it never interleaves with saveCidsWithIOBlock, and the database delete runs on
     * the calling thread. Every exception is swallowed.
     */
    public synchronized void removeCidsWithIOBlock(String aimLog) {
        try {
            String aliId = getAliIdFromAIMLog(aimLog);
            if (TextUtils.isEmpty(aliId)) {
                return;
            }
            Set<String> cids = mCidsCache.get(aliId);
            if (cids == null || cids.size() == 0) {
                return;
            }

            String cid = getCidFromGetConvSuccessLog(aimLog);
            if (TextUtils.isEmpty(cid)) {
                return;
            }

            removeCid(aliId, cid);

        } catch (Exception exception) {
            return;
        }
    }

    /**
     * When the last cid goes, both the map entry and the preference key are removed, so no empty
     * list stays stored; otherwise the remaining set is written back.
     */
    @VisibleForTesting
    public void removeWaitForSyncLastMsgCid(String aliId, String cid) {
        if (TextUtils.isEmpty(aliId) || TextUtils.isEmpty(cid)) {
            return;
        }
        Set<String> cids = mWaitForSyncLastMsgCids.get(aliId);
        if (cids != null && cids.size() != 0) {
            cids.remove(cid);

            if (cids.size() == 0) {
                mWaitForSyncLastMsgCids.remove(aliId);
                PreferenceHelper.removeKeyInFile(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, SP_KEY_WAIT_FOR_SYNC_LAST_MSG_CIDS + aliId);
            } else {
                PreferenceHelper.putStringListInFile(SourcingBase.getInstance().getApplicationContext(), SP_FILE_NAME, SP_KEY_WAIT_FOR_SYNC_LAST_MSG_CIDS + aliId, new ArrayList<>(cids));
            }
        }
    }

    /**
     * Records every cid from an "absence_cids=[...]" log line for its account, creating the
     * account's set on first use. It holds the singleton's lock for all the database writes, so it
     * blocks removeCidsWithIOBlock until it is done.
     */
    public synchronized void saveCidsWithIOBlock(String aimLog) {
        try {

            String aliId = getAliIdFromAIMLog(aimLog);
            if (TextUtils.isEmpty(aliId)) {
                return;
            }
            String[] cids = getCidsFromGetAbsentConvLog(aimLog);
            if (cids == null || cids.length == 0) {
                return;
            }

            SQLiteOpenManager sqLiteOpenManager = SQLiteOpenManager.getInstance();

            Set<String> cacheCids = mCidsCache.get(aliId);
            if (cacheCids == null) {
                cacheCids = new CopyOnWriteArraySet<>();
                mCidsCache.put(aliId, cacheCids);
            }

            for (String cid : cids) {

                cacheCids.add(cid);

                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_ali_id", aliId);
                    contentValues.put("_cid", cid);
                    contentValues.put("_update_time", System.currentTimeMillis());

                    // Upserts the row keyed by cid with the current time; if the write fails, the
                    // cid is still in memory and the loop moves on to the next one.
                    sqLiteOpenManager.insertOrUpdate("_table_wait_for_compensation_conv", contentValues, "_cid=?", new String[]{cid});
                } catch (Exception ex) { }
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Fetches the batch remotely. onError does nothing, so on failure the cids stay in memory and
     * in the table and are requested again by the next compensation call; a null or empty success
     * result also leaves them in place.
     */
    @VisibleForTesting
    public void syncConvs(final String aliId, final ArrayList<String> cids) {
        ImEngine.withAliId(aliId).getImConversationService().getRemoteConversations(cids, new ImCallback<List<ImConversation>>() {
            @Override
            public void onSuccess(@Nullable List<ImConversation> convs) {
                if (convs == null || convs.size() <= 0) {
                    return;
                }
                // Moves the work to DTImCore.LOG_RESOLVE_QUEUE, off the callback's thread. The
                // monitor event records the requested cids and their count, not how many came
                // back.
                TaskFactory.forJob(() -> {
                    dealSyncConvsSuccess(aliId, convs);

                    ImUtils.monitorUT("imConvCompensation", new TrackMap()
                            .addMap("aliId", aliId)
                            .addMap("cids", Arrays.toString(cids.toArray()))
                            .addMap("size", cids.size())
                    );
                    return null;
                }).executeOn(DTImCore.LOG_RESOLVE_QUEUE);
            }

            @Override
            public void onError(Throwable e, String message) {
            }
        }, new TrackFrom("ImConvCompensation"));
    }

    /**
     * Only the outcome decides membership in the pending set: success removes the cid and error
     * adds it, and each change is saved to preferences. The returned messages are not inspected.
     */
    @VisibleForTesting
    public void syncLastMsgWithCid(String aliId, String cid) {
        if (TextUtils.isEmpty(aliId) || TextUtils.isEmpty(cid)) {
            return;
        }
        ImEngine.withAliId(aliId).getImMessageService().
                listPreviousMessagesForSyncRemote(cid, -1L, 1, new ImListMessageCallback() {
                    @Override
                    public void onSuccess(boolean success, long localLastSync, ArrayList<AIMMessage> convMessages) {
                        removeWaitForSyncLastMsgCid(aliId, cid);
                    }

                    @Override
                    public void onError(Throwable e, String message) {
                        addWaitForSyncLastMsgCid(aliId, cid);
                    }
                }, new TrackFrom("ImConvCompensation"));
    }

}
