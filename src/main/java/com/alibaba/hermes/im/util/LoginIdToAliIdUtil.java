/*
 * Resolves a loginId to its aliId through three tiers: an in-process LRU map, the
 * _chat_object_history table, and a network call through BizChatUtil.getIds. Each tier is asked
 * only about the ids the tier before it left unresolved. Every hit found lower down is copied
 * upward: DB and network hits go into memory, and network hits are written back to the table
 * asynchronously on the database queue. Memory writes also fill the reverse map held by
 * AliIdToLoginIdUtil, so both directions stay in step. The blocking lookups do disk and network
 * I/O and are annotated for worker threads.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.ContentValues;
import android.database.Cursor;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.collection.LruCache;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.api.BizChatUtil;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.im.common.api.pojo.IdPojo;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.ExecutorRegistry;

public class LoginIdToAliIdUtil {

    private static final String TAG = "ImIdHelper";

    /**
     * Parameterised single-id query; LIMIT 1 caps the result at one row.
     */
    private static final String SQL_ALI_FROM_LOGIN = "SELECT _ali_id FROM _chat_object_history WHERE _login_id =? LIMIT 1";

    /**
     * LRU cache with max size 1024
     */
    private static final LruCache<String, String> sLRUCache = new LruCache<>(1024);

    /**
     * Reads the aliId from the table. On a non-empty hit it queues an _update_time refresh for
     * that row on the database queue, so the caller does not wait for the write.
     */
    @Nullable
    private static String getAliIdByLoginIdFromDB(String loginId) {
        String aliId = queryAliIdByLoginId(loginId);
        if (!TextUtils.isEmpty(aliId)) {
            TaskFactory.forJob(() -> {
                updateTimeByLoginId(loginId);
                return null;
            }).execute(ExecutorRegistry.getDatabaseQueue());
        }
        return aliId;
    }

    /**
     * Memory-only lookup. Returns null for an empty loginId, or when the id is not cached or was
     * evicted after the map passed 1024 entries.
     */
    @Nullable
    public static String getAliIdByLoginIdFromMemCache(String loginId){
        if(TextUtils.isEmpty(loginId)) {
            return null;
        }
        return sLRUCache.get(loginId);
    }

    /**
     * 通过 loginId 获取 aliId.
     *
     * @param loginIds 要查询的 loginIds
     * @param trackFrom 埋点的来源字段
     * @return {loginId1: aliId1, loginId2: aliId2}
     */
    @Nullable
    public synchronized static HashMap<String, String> getAliIdByLoginIdWithIOBlock(List<String> loginIds, TrackFrom trackFrom) {
        // Null or empty input yields null rather than an empty map.
        if(loginIds == null || loginIds.isEmpty()){
            return null;
        }
        final HashMap<String, String> map = new HashMap<>(loginIds.size());
        //从缓存中查找
        Iterator<String> iterator = loginIds.iterator();
        // The caller's list is modified: each id resolved from memory is removed, so the list must
        // support Iterator.remove, and afterwards it holds only the ids still missing.
        while (iterator.hasNext()) {
            String loginId = iterator.next();
            String aliId = getAliIdByLoginIdFromMemCache(loginId);
            if(!TextUtils.isEmpty(aliId)) {
                map.put(loginId, aliId);
                iterator.remove(); //去除已经获取到的,剩下的继续走DB和网络
            }
        }

        // Everything came from memory, so no SQL or network call is made; this check also
        // guarantees the IN list built below is non-empty.
        if(loginIds.isEmpty()){
            return map;
        }

        //从db查找
        StringBuilder loginIdSb = new StringBuilder();
        loginIdSb.append("SELECT _ali_id,_login_id FROM _chat_object_history WHERE _login_id IN (");
        // Ids are embedded as quoted literals with single quotes doubled, e.g. o'neil becomes
        // 'o''neil'; a null id is written as the text null inside quotes.
        for (String loginId : loginIds) {
            // 单引号转义，避免拼接 SQL 出错
            loginIdSb.append("'").append(loginId == null ? null : loginId.replace("'", "''")).append("'").append(",");
        }
        // Drops the trailing comma, e.g. ('a','b', becomes ('a','b').
        loginIdSb.deleteCharAt(loginIdSb.length() - 1).append(")");
        String sql = loginIdSb.toString();
        // Any exception from the query is swallowed, so a DB failure simply leaves all remaining
        // ids for the network step.
        try {
            Cursor cursor = SQLiteOpenManager.getInstance().rawQuery(sql);
            try {
                String aliId;
                String loginId;
                while (cursor.moveToNext()) {
                    aliId = cursor.getString(0);
                    loginId = cursor.getString(1);
                    // Rows with an empty aliId are skipped, and their loginId stays pending for
                    // the network.
                    if (TextUtils.isEmpty(aliId)) {
                        continue;
                    }
                    // remove(Object) drops only the first matching entry, so a duplicated loginId
                    // still appears once more in the pending list.
                    loginIds.remove(loginId); //去除已经获取到的,剩下的继续走网络
                    map.put(loginId, aliId);
                    saveIdPairToMemCache(loginId, aliId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {

        }
        if(loginIds.isEmpty()){
            return map;
        }

        int size = loginIds.size();
        int pageCount = 45;
        //从网络获取
        int pageSize = (size + pageCount -1) / pageCount;
        for (int i = 0; i < pageSize; i++) {
            List<String> loginIdb;
            // Every batch but the last holds a full 45 ids; the last one ends at the list size.
            if(i < pageSize - 1) {
                loginIdb = loginIds.subList(i * pageCount, (i + 1) * pageCount);
            } else {
                loginIdb = loginIds.subList(i * pageCount, loginIds.size());
            }
            List<IdPojo> idPojos = null;
            TrackMap trackMap = null;
            try {
                idPojos = BizChatUtil.getInstance().getIds(0, loginIdb);
            } catch (MtopException e) {
                if (ImLog.debug()) {
                    ImLog.d(TAG, "\u7f51\u7edc\u83b7\u53d6aliId\u5f02\u5e38, e = " + e.getMessage());
                }
                // The tracked ids are the whole pending list, not only this batch.
                trackMap = new TrackMap("ids", loginIds.toString()).addMap(trackFrom);
                trackMap.addMap("errorType", "MtopException").addMap("errorMsg", e.getMessage());
                trackMap.addMap("netConnected", NetworkUtil.isNetworkConnected(SourcingBase.getInstance().getApplicationContext()));
            }
            if(idPojos != null && !idPojos.isEmpty()) {
                // The DB write is queued before the loop; pairs missing either id are skipped both
                // in memory here and in the DB write.
                saveAliIdByLoginIdToDBAsync(idPojos);
                for (IdPojo idPojo : idPojos) {
                    if (!TextUtils.isEmpty(idPojo.aliId) && !TextUtils.isEmpty(idPojo.loginId)) {
                        map.put(idPojo.loginId, idPojo.aliId);
                        saveIdPairToMemCache(idPojo.loginId, idPojo.aliId);
                    }
                }
            } else {
                trackMap = new TrackMap("ids", loginIds.toString()).addMap(trackFrom);
                trackMap.addMap("errorType", "NoAccountResult").addMap("errorMsg", "NoResult");
            }
            // The first failing batch, whether it threw or returned nothing, is reported and makes
            // the method return null, discarding ids already resolved in earlier batches and
            // tiers.
            if(trackMap != null) {
                // 埋点
                ImUtils.monitorUT("IMLoginIdToAliId", trackMap);
                return null;
            }
        }


        return map;
    }

    /**
     * Returns the shared cache itself, so writes made through it are seen by every lookup.
     */
    public static LruCache<String, String> getMemCache(){
        return sLRUCache;
    }

    /**
     * Returns null for an empty loginId, no matching row, or a query exception; the cursor is
     * closed in every case.
     */
    private static String queryAliIdByLoginId(String loginId) {
        if (TextUtils.isEmpty(loginId)) {
            return null;
        }
        String aliId = null;
        Cursor c = null;
        try {
            c = SQLiteOpenManager.getInstance().rawQueryWithArgs(SQL_ALI_FROM_LOGIN, new String[]{loginId});
            while (c.moveToNext()) {
                aliId = c.getString(0);
            }
        } catch (Exception e) {
            ImLog.debug();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return aliId;
    }

    /**
     * Shares the class lock with the list lookup, so these writes never run at the same time as
     * it.
     */
    private synchronized static void saveAliIdByLoginIdToDB(List<IdPojo> pojos) {
        if(pojos == null || pojos.size() == 0) {
            return;
        }
        try {
            // 根据找到的 loginId aliId 以及 memberId 准备在会话列表存储开的关系
            ContentValues values = new ContentValues();
            // The flag is false only for the first qualifying pojo; from the second one on, the
            // reused ContentValues is cleared before being refilled.
            boolean isFirst = false;
            for (IdPojo pojo : pojos) {
                if (!TextUtils.isEmpty(pojo.loginId) && !TextUtils.isEmpty(pojo.aliId)) {

                    if (isFirst) {
                        values.clear();
                    }

                    isFirst = true;
                    values.put("_login_id", pojo.loginId);
                    values.put("_ali_id", pojo.aliId);
                    values.put("_account_id", pojo.aliMemberId);
                    values.put("_update_time", System.currentTimeMillis());

                    // Only updates existing rows keyed by _login_id; a loginId with no row in the
                    // table is not inserted.
                    SQLiteOpenManager.getInstance().update("_chat_object_history", values, "_login_id=?", new String[]{pojo.loginId});
                }
            }

        } catch (Exception e) {
            ImLog.debug();
        }
    }

    /**
     * Runs the write on the database queue and returns at once. The list is read later on that
     * thread, so changes made to it afterwards may be seen by the write.
     */
    public static void saveAliIdByLoginIdToDBAsync(final List<IdPojo> pojo) {
        TaskFactory.forJob(() -> {
            saveAliIdByLoginIdToDB(pojo);
            return null;
        }).execute(ExecutorRegistry.getDatabaseQueue());
    }

    /**
     * Writes the pair both ways: loginId→aliId here and aliId→loginId in AliIdToLoginIdUtil's
     * cache.
     */
    public static void saveIdPairToMemCache(String loginId, String aliId){
        getMemCache().put(loginId, aliId);
        AliIdToLoginIdUtil.getMemCache().put(aliId, loginId);
    }

    /**
     * Any exception is caught and dropped, so a failed timestamp refresh never reaches the lookup
     * that queued it.
     */
    private static void updateTimeByLoginId(String loginId) {
        try {
            ContentValues values = new ContentValues();
            values.put("_update_time", System.currentTimeMillis());
            SQLiteOpenManager.getInstance().update("_chat_object_history", values, "_login_id=?", new String[]{loginId});
        } catch (Exception e) {
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            }
        }
    }

    /** 优先从缓存里面获取，缓存里面没有就通过网络接口获取
     *  注意：网络接口需要在线程中调用，不要在主线程中调用
     *  1. 首先从内存缓存里面查找，缓存中没有，再从数据库中查找。
     *  2. 都没有时通过 mtop 接口获取。
     *  3. 返回成功后，保存到数据库当做缓存，还有内存。
     */
    @Deprecated
    public static String getAliIdByLoginIdWithIOBlock(String loginId, final TrackFrom trackFrom) {
        // Wraps the TrackFrom in a new ApiTokenParam and delegates to the overload below.
        return getAliIdByLoginIdWithIOBlock(loginId,new ApiTokenParam().trackFrom(trackFrom));
    }
    @WorkerThread
    @Nullable
    public static String getAliIdByLoginIdWithIOBlock(String loginId, final ApiTokenParam param) {
        if(TextUtils.isEmpty(loginId)) {
            return null;
        }
        // A null param is allowed; tracking then carries no source.
        TrackFrom trackFrom = param!=null?param.getTrackFrom():null;
        String aliId = getAliIdByLoginIdFromMemCache(loginId);
        // A cached value returns straight away without touching the DB or the network.
        if(aliId != null) {
            if (ImLog.debug()) {
                ImLog.d(TAG, "\u4ece\u5185\u5b58\u7f13\u5b58\u83b7\u53d6\u5230AliId. loginId=" + loginId + ",aliId=" + aliId + ",trackFrom=" + trackFrom);
            }
            return aliId;
        }
        // 去数据库中取LoginIdAliId
        aliId = getAliIdByLoginIdFromDB(loginId);
        if(aliId != null){
            // DB hits are promoted into memory so the next call stops at the cache.
            saveIdPairToMemCache(loginId, aliId);
            if (ImLog.debug()) {
                ImLog.d(TAG, "\u4eceDB\u83b7\u53d6\u5230AliId. loginId=" + loginId + ",aliId=" + aliId + ",trackFrom=" + trackFrom);
            }
            return aliId;
        }
        List<IdPojo> idPojos = null;
        TrackMap trackMap = null;
        try {
            // Only reached when both memory and DB missed, so aliId is still null at this point.
            idPojos = BizChatUtil.getInstance().getIds(0, loginId,param);
        } catch (MtopException e) {
            if (ImLog.debug()) {
                ImLog.d(TAG, "\u7f51\u7edc\u83b7\u53d6aliId\u5f02\u5e38, e = " + e.getMessage());
            }
            trackMap = new TrackMap("ids", loginId).addMap(trackFrom);
            trackMap.addMap("errorCode", e.getErrorCode()).addMap("errorMsg", e.getErrorMsg()).addMap("errorType", "MtopException");
            trackMap.addMap("netConnected", NetworkUtil.isNetworkConnected(SourcingBase.getInstance().getApplicationContext()));
        }
        // 如果接口获取错误，或者未获取到联系人，都直接返回null
        if(idPojos != null && !idPojos.isEmpty()) {
            // Only the first returned pojo is used.
            aliId = idPojos.get(0).aliId;
            if (ImLog.debug()) {
                ImLog.e(TAG, "\u4ece\u7f51\u7edc\u83b7\u53d6\u5230AliId. loginId=" + loginId + ",aliId=" + aliId + ",trackFrom=" + trackFrom);
            }
        } else {
            trackMap = new TrackMap("ids", loginId).addMap(trackFrom);
            trackMap.addMap("errorType", "NoAccountResult").addMap("errorMsg", "NoResult");
        }
        // Also catches a blank or whitespace-only aliId returned by the network.
        if(aliId == null || aliId.trim().length() == 0) {
            trackMap = new TrackMap("ids", loginId).addMap(trackFrom);
            trackMap.addMap("errorType", "InvalidAccountAliId").addMap("errorMsg", "NoAliId");
        }
        // Any failure above leaves trackMap set: the event is reported under IMLoginIdToAliId and
        // null is returned, so nothing is cached.
        if(trackMap != null) {
            // 埋点
            ImUtils.monitorUT("IMLoginIdToAliId", trackMap);
            return null;
        }
        // 走到这里aliId肯定不为null
        saveIdPairToMemCache(loginId, aliId);
        saveAliIdByLoginIdToDBAsync(idPojos);
        return aliId;
    }
}
