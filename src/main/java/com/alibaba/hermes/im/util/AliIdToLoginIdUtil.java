/*
 * Resolves loginIds for one aliId or for a list of them. The list form first tries each id against
 * the caches only, then sends just the unresolved ids to the gateway in one request. Lookups can
 * reach the database and the gateway on the calling thread. Resolved pairs are written to the
 * memory cache through LoginIdToAliIdUtil, and gateway answers also go to its async database save.
 * A gateway failure is reported to monitoring: the single lookup then returns null, and the list
 * lookup returns null as a whole.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.database.Cursor;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.alibaba.im.common.api.BizChatUtil;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.im.common.api.pojo.IdPojo;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.newcontact.sdk.pojo.NContactItemPojo;
import com.alibaba.newcontact.sdk.pojo.NContactPojo;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * aliId -> loginId, the reverse of LoginIdToAliIdUtil: memory cache, then the chat history
 * table, then the id lookup on the gateway (type 1 = by aliId). Found pairs go to both caches.
 */
public class AliIdToLoginIdUtil {

    /**
     * LIMIT 1 takes whichever matching row the database returns first.
     */
    private static final String SQL_LOGIN_FROM_ALI = "SELECT _login_id FROM _chat_object_history WHERE _ali_id =? LIMIT 1";

    /**
     * Holds up to 1024 entries keyed by aliId. Nothing in this class puts into it; getMemCache
     * exposes it to other code.
     */
    private static final LruCache<String, String> sLRUCache = new LruCache<>(1024);

    public static LruCache<String, String> getMemCache() {
        return sLRUCache;
    }

    @Nullable
    public static String getLoginIdByAliIdFromMemCache(String aliId) {
        // Null and empty ids return before the cache is asked, since LruCache rejects a null key.
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        return sLRUCache.get(aliId);
    }

    public static String getLoginIdByAliIdWithIOBlock(String aliId, TrackFrom trackFrom) {
        // Always allows the network, so this can block on the database and the gateway.
        return getLoginIdByAliId(aliId, true, new ApiTokenParam().trackFrom(trackFrom));
    }

    /** With useNetwork false only the caches are asked. */
    @Nullable
    public static String getLoginIdByAliId(String aliId, boolean useNetwork, ApiTokenParam param) {
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        String loginId = getLoginIdByAliIdFromMemCache(aliId);
        if (loginId == null) {
            loginId = queryLoginIdByAliId(aliId);
        }
        if (loginId == null && useNetwork) {
            // The trackFrom is used only to tag the failure report.
            TrackFrom trackFrom = param != null ? param.getTrackFrom() : null;
            try {
                List<IdPojo> pojos = BizChatUtil.getInstance().getIds(1, aliId, param);
                if (pojos != null && !pojos.isEmpty()) {
                    // Only the first answer's loginId is used, but the whole answer is passed to
                    // the database save.
                    loginId = pojos.get(0).loginId;
                    LoginIdToAliIdUtil.saveAliIdByLoginIdToDBAsync(pojos);
                }
            } catch (MtopException e) {
                // After a failure the lookup falls through with loginId still null and returns
                // null.
                ImUtils.monitorUT("IMAliIdToLoginId", new TrackMap("ids", aliId).addMap(trackFrom)
                        .addMap("errorType", "MtopException").addMap("errorMsg", e.getMessage()));
            }
        }
        // An empty loginId from any source counts as not found and is neither returned nor cached.
        if (TextUtils.isEmpty(loginId)) {
            return null;
        }
        // This also runs on a memory-cache hit, saving the pair again.
        LoginIdToAliIdUtil.saveIdPairToMemCache(loginId, aliId);
        return loginId;
    }

    /** {aliId: loginId} of the ids that could be resolved; null when the lookup failed. */
    @Nullable
    public static HashMap<String, String> getLoginIdByAliIdWithIOBlock(List<String> aliIds, TrackFrom trackFrom) {
        // An empty or null list gives null, the same result as a gateway failure.
        if (aliIds == null || aliIds.isEmpty()) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>(aliIds.size());
        List<String> rest = new ArrayList<>();
        for (String aliId : aliIds) {
            // Cache-only pass, so ids already known cost no request. Empty ids are neither
            // resolved nor sent.
            String loginId = getLoginIdByAliId(aliId, false, null);
            if (loginId != null) {
                map.put(aliId, loginId);
            } else if (!TextUtils.isEmpty(aliId)) {
                rest.add(aliId);
            }
        }
        // When every id was resolved locally, no request is made.
        if (rest.isEmpty()) {
            return map;
        }
        try {
            // For ids [A, B, C] with only A cached, this sends [B, C]; ids the gateway doesn't
            // answer are simply absent from the map.
            List<IdPojo> pojos = BizChatUtil.getInstance().getIds(1, rest);
            for (IdPojo pojo : pojos) {
                // Only complete pairs go into the map and the memory cache.
                if (!TextUtils.isEmpty(pojo.aliId) && !TextUtils.isEmpty(pojo.loginId)) {
                    map.put(pojo.aliId, pojo.loginId);
                    LoginIdToAliIdUtil.saveIdPairToMemCache(pojo.loginId, pojo.aliId);
                }
            }
            LoginIdToAliIdUtil.saveAliIdByLoginIdToDBAsync(pojos);
        } catch (MtopException e) {
            ImUtils.monitorUT("IMAliIdToLoginId", new TrackMap("ids", rest.toString()).addMap(trackFrom)
                    .addMap("errorType", "MtopException").addMap("errorMsg", e.getMessage()));
            // The ids already resolved from the caches are discarded too; the caller gets null
            // rather than a partial map.
            return null;
        }
        return map;
    }

    /** Keeps the aliId/loginId pairs of a page of contact profiles in the memory cache. */
    public static void checkShouldSaveLoginIdToCache(NContactPojo pojo) {
        if (pojo == null || pojo.getList() == null) {
            return;
        }
        for (NContactItemPojo item : pojo.getList()) {
            // Incomplete profiles are skipped so no half pair reaches the cache.
            if (item != null && !TextUtils.isEmpty(item.aliId) && !TextUtils.isEmpty(item.loginId)) {
                LoginIdToAliIdUtil.saveIdPairToMemCache(item.loginId, item.aliId);
            }
        }
    }

    private static String queryLoginIdByAliId(String aliId) {
        Cursor c = null;
        try {
            // A database error or no matching row gives null, which sends getLoginIdByAliId on to
            // the gateway.
            c = SQLiteOpenManager.getInstance().rawQueryWithArgs(SQL_LOGIN_FROM_ALI, new String[]{aliId});
            return c != null && c.moveToNext() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // Closes the cursor on every path, including after an exception.
            if (c != null) {
                c.close();
            }
        }
    }
}
