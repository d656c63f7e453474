/*
 * Fetches remote profile data for contacts and writes it into the local contact table. sync either
 * takes a list of ids as given or, when none is given, lists up to 1000 recent conversations and
 * combines them with relation and black-list rows. getRequestAliIds then keeps only ids that are
 * missing from the database or out of date. syncProfile splits the ids into pages, runs one task
 * per page on NAsyncQueue, and collects each page's result in a concurrent map. Once every page
 * has reported, it merges the pages, saves them through save2Db on the database executor and calls
 * the callback. An ImRecorder gathers counts and timings along the way.
 */
package com.alibaba.newcontact.async;

import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.util.AliIdToLoginIdUtil;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.api.pojo.ContactRequestParam;
import com.alibaba.im.common.contact.model.ContactRequestId;
import com.alibaba.im.common.conversation.model.RecentContactConv;
import com.alibaba.newcontact.NewContactManager;
import com.alibaba.newcontact.db.dao.NBlack;
import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.newcontact.db.dao.NRelation;
import com.alibaba.newcontact.db.dao.NTableVersion;
import com.alibaba.newcontact.db.manager.NewContactDatabaseManager;
import com.alibaba.newcontact.sdk.biz.BizNewContact;
import com.alibaba.newcontact.sdk.pojo.NCNullContactPojo;
import com.alibaba.newcontact.sdk.pojo.NContactItemPojo;
import com.alibaba.newcontact.sdk.pojo.NContactPojo;
import com.alibaba.newcontact.utils.ImRecorder;
import com.alibaba.newcontact.utils.NContactUtils;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProfileRequester {
    private static final String TAG = "ProfileRequester";

    /**
     * Largest number of ids sent in one request; 120 ids become three pages of 50, 50 and 20.
     */
    private static final int PAGE_SIZE = 50;
    private final String mSelfAliId;
    private final NewContactDatabaseManager manager;

    public ProfileRequester(String selfAliId) {
        mSelfAliId = selfAliId;
        manager = NewContactManager.getInstance(selfAliId).getDatabaseManager();
    }

    @NonNull
    private Map<String, NContact> getContactMapSafe() {
        Map<String, NContact> dbContactMap;
        try {
            dbContactMap = manager.getContactMap();
        } catch (Exception e) {
            dbContactMap = new HashMap<>();
            if (ImLog.debug()) {
                throw e;
            }
        }
        return dbContactMap;
    }

    @NonNull
    private Map<String, NContactItemPojo> getPojoMap(int requestSize, Map<Integer, NContactPojo> pageSuccessMap) {
        // Flattens every page into one map keyed by item id. If an id appears on two pages, the
        // page visited last wins, and that follows the map's iteration order, not page order.
        // Pages with a null list add nothing.
        Map<String, NContactItemPojo> pojoMap = new HashMap<>(requestSize);
        for (NContactPojo itemPojo : pageSuccessMap.values()) {
            if (itemPojo != null &&
                    itemPojo.getList() != null) {
                for (NContactItemPojo pojo : itemPojo.getList()) {
                    pojoMap.put(pojo.getId(), pojo);
                }
            }
        }
        return pojoMap;
    }

    private List<ContactRequestId> getRequestAliIds(List<RecentContactConv> list,
                                                    List<ContactRequestId> toList,
                                                    ImRecorder imRecorder1) {
        // A null list or toList is treated as empty, which lets callers pass null when
        // conversations failed to load.
        if (list == null) list = Collections.emptyList();
        if (toList == null) toList = Collections.emptyList();
        Map<String, NContact> dbContactMap = getContactMapSafe();
        // A set, so an id reached through several sources is requested once, as far as
        // ContactRequestId equality allows. The returned list therefore has no fixed order.
        Set<ContactRequestId> requestIdSet = new HashSet<>();
        long modifyTime;
        long nowTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // Moves the calendar back to midnight of the current day in the default time zone.
        // Contacts updated before that point count as stale.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long todayTime = calendar.getTimeInMillis();
        int haveNotProfileCount = 0;
        int convTimeToUpdateCount = 0;
        String aliId;
        // Seven days in milliseconds, 604,800,000. The long suffix keeps the product from
        // overflowing int.
        long oneWeekTime = 7 * 24 * 3600 * 1000L;
        for (RecentContactConv entry : list) {
            if (entry == null ||
                    TextUtils.isEmpty(entry.targetAliId)) continue;
            aliId = entry.targetAliId;
            NContact contact = dbContactMap.get(aliId);
            // A conversation peer with no stored contact is always requested, whatever its age.
            if (contact == null) {
                requestIdSet.add(new ContactRequestId(aliId, entry.chatToken));
                haveNotProfileCount++;
                continue;
            }
            //更新一周内的数据，超过一周的不更新
            modifyTime = entry.modifyTime;
            // A stored peer is refreshed only if its conversation changed within the last week and
            // the contact was not yet updated today. For example, a conversation from 2 days ago
            // with a contact updated yesterday is requested. The same conversation with a contact
            // updated today is skipped, and a conversation from 10 days ago is skipped either way.
            // A modifyTime of 0 or less is never refreshed.
            if (modifyTime > 0 &&
                    nowTime - modifyTime < oneWeekTime &&
                    contact.getUpdateTime() < todayTime) {
                requestIdSet.add(new ContactRequestId(aliId, entry.chatToken));
                convTimeToUpdateCount++;
            }
        }
        int haveNotProfileSize = 0;
        // Relation and black-list ids are added only when absent from the database; unlike
        // conversation peers, stored ones are never refreshed here.
        for (ContactRequestId rForTodayType : toList) {
            if (rForTodayType == null ||
                    TextUtils.isEmpty(rForTodayType.aliId)) continue;
            NContact contact = dbContactMap.get(rForTodayType.aliId);
            if (contact == null) {
                requestIdSet.add(rForTodayType);
                haveNotProfileSize++;
            }
        }
        // 本人信息
        if (!TextUtils.isEmpty(mSelfAliId)) {
            NContact contact = dbContactMap.get(mSelfAliId);
            if (contact == null || contact.getUpdateTime() < todayTime) {
                requestIdSet.add(new ContactRequestId(mSelfAliId));
            }
        }
        // count_releHaveNotProfile counts the relation and black-list ids;
        // count_convHaveNotProfile counts conversation ids with no stored contact.
        imRecorder1.addArgs("count_releHaveNotProfile", String.valueOf(haveNotProfileSize));
        imRecorder1.addArgs("count_convHaveNotProfile", String.valueOf(haveNotProfileCount));
        imRecorder1.addArgs("count_timeToUpdate", String.valueOf(convTimeToUpdateCount));
        return new ArrayList<>(requestIdSet);
    }

    private boolean isAllRequestSuccess(Map<Integer, NContactPojo> pageSuccessMap, int pageCount) {
        // 返回当前总请求成功的页数，是否达到总页数
        return pageSuccessMap.size() >= pageCount;
    }

    private NContactPojo requestContactExtInfoByPage(List<ContactRequestId> subList, String secretCId,
                                                     TrackFrom trackFrom) throws Exception {
        // One network request for one page of ids. Callers rely on it throwing, or returning null,
        // to reach the error path.
        ContactRequestParam requestParam = new ContactRequestParam(subList, secretCId);
        requestParam.trackFrom(trackFrom);
        return BizNewContact.getInstance().requestContactExtInfo(mSelfAliId, requestParam);
    }

    private void syncProfile(List<ContactRequestId> list, @Nullable String secretCId,
                             @Nullable AFunc1<Boolean> callback, ImRecorder imRecorder1,
                             @Nullable TrackFrom trackFrom) {
        // An empty request list finishes at once with true, without touching the network, the
        // database or the recorder.
        if (list == null ||
                list.isEmpty()) {
            if (callback != null) {
                callback.call(true);
            }
            return;
        }
        if (ImLog.debug()) {
            ImLog.dUser(TAG, "listConversationAliIds syncProfile begin. selfAliId=" + mSelfAliId + ","
                    + "totalCount=" + list.size() + "," + "trackFrom=" + trackFrom + ","
                    + "main" + "=" + (Looper.getMainLooper() == Looper.myLooper()));
        }
        // 切页请求
        // request: 页数 = (请求的总数 / 单页大小) (向上取整)，根据页数遍历请求。
        // response: 返回的页（出错的页以空Pojo代替）收集到pageSuccessMap中，当返回的页数 == 总页数，保存并回调
        int requestPageCount = (int)Math.ceil(list.size() * 1.0 / PAGE_SIZE);
        imRecorder1.addArgs("requestCount", String.valueOf(list.size()));
        imRecorder1.addArgs("pageCount", String.valueOf(requestPageCount));
        imRecorder1.addArgs("pageSize", String.valueOf(PAGE_SIZE));
        // A concurrent map is needed because page tasks finish on different pool threads and write
        // here at the same time.
        final Map<Integer, NContactPojo> pageSuccessMap = new ConcurrentHashMap<>(requestPageCount);
        // The recorder key for each page therefore always ends in _retry_0, because each page is
        // requested once in this loop.
        String retryTimes = "0";
        for (int requestPageIndex = 0; requestPageIndex < requestPageCount; requestPageIndex++) {
            final ImRecorder.ImRecorderData pageRecord = imRecorder1.start("page_" + requestPageIndex + "_retry_" + retryTimes);
            pageRecord.start();
            final int pageIndex = requestPageIndex;
            // Exclusive end of this page's slice. With 120 ids, page 2 covers subList(100, 120).
            final int end = Math.min((pageIndex + 1) * PAGE_SIZE, list.size());
            // Copied into a final local so the lambdas below can capture it.
            final int requestPageCount2 = requestPageCount;
            Task.Builder<NContactPojo> builder = TaskFactory.forJob(() -> {
                long start = SystemClock.elapsedRealtime();
                // this method has exception
                NContactPojo pojo = requestContactExtInfoByPage(list.subList(pageIndex * PAGE_SIZE, end), secretCId, trackFrom);
                // A null response becomes an exception so that the onError branch runs and records
                // a placeholder for this page.
                if (pojo == null) {
                    throw new RuntimeException("POJO_LIST is null");
                }
                long netTime = SystemClock.elapsedRealtime() - start;
                pageRecord.addArgs("netTime", String.valueOf(netTime));
                pageRecord.addArgs("pageIndex", String.valueOf(pageIndex));
                pageRecord.addArgs("retryTimes", retryTimes);
                pageRecord.addArgs("pageCount", pojo.getList() == null ? "-1" : String.valueOf(pojo.getList().size()));
                return pojo;
            }).onSuccess(pojo -> {
                // 返回当页数据，加入记录中
                pageSuccessMap.put(pageIndex, pojo);
                // Each successful page is also passed to the login-id cache check as soon as it
                // arrives, before the merge.
                AliIdToLoginIdUtil.checkShouldSaveLoginIdToCache(pojo);
            });
            builder.onError(e -> {
                pageRecord.addArgs("error", e.getMessage());
                // 发生错误的分页，使用空Pojo代替，记录当前的分页已返回
                pageSuccessMap.put(pageIndex, new NCNullContactPojo());
                // 监控出错误的Task信息
                ImUtils.monitorUT("RequestContactExtInfoErrorMonitor"
                        , new TrackMap("error", e.getMessage())
                                .addMap("selfAliId", mSelfAliId)
                                .addMap("pageCount", requestPageCount2)
                                .addMap(trackFrom)
                );
            }).onComplete(() -> {
                // Every page's completion checks whether all pages have now reported. Any
                // completion that sees the full count schedules the merge and save on the database
                // executor.
                pageRecord.end();
                final int requestCount = list.size();
                // check
                if (isAllRequestSuccess(pageSuccessMap, requestPageCount2)) {
                    TaskFactory.forJob(() -> {
                        long start = SystemClock.elapsedRealtime();
                        Map<String, NContactItemPojo> pojoMap = getPojoMap(requestCount, pageSuccessMap);
                        // If every page failed or came back empty, the save is skipped, but the
                        // timing is still recorded and the callback still gets true.
                        if (pojoMap.size() > 0) {
                            save2Db(pojoMap);
                        }
                        long dbTime = SystemClock.elapsedRealtime() - start;
                        imRecorder1.addArgs("dbTime", String.valueOf(dbTime));
                        imRecorder1.record();
                        return null;
                    }).onComplete(() -> {
                        // The callback is called with true even when some pages failed.
                        if (callback != null) {
                            callback.call(true);
                        }
                    }).executeDatabase();
                }
            }).submit(NAsyncQueue.NEW_CONTACT_QUEUE);
        }
    }

    @NonNull
    @VisibleForTesting
    public NewContactDatabaseManager getManager() {
        return manager;
    }

    public void save2Db(Map<String, NContactItemPojo> pojoMap) {
        // Existing contact rows are reused and filled from the remote data, so fields the remote
        // item does not set keep their stored values. Unknown ids get a new NContact. All rows
        // share one updateTime, so getRequestAliIds treats them as fresh until the next midnight.
        // The whole batch is written with one updateContacts call.
        Map<String, NContact> dbContactMap = getManager().getContactMap();
        long updateTime = System.currentTimeMillis();
        List<NContact> contactList = new ArrayList<>();
        for (Map.Entry<String, NContactItemPojo> entry : pojoMap.entrySet()) {
            // Entries with an empty id are skipped rather than stored under an empty key.
            if (TextUtils.isEmpty(entry.getKey()/*aliId*/)) continue;
            NContact dbContact = dbContactMap.get(entry.getKey());
            if (dbContact == null) {
                dbContact = new NContact();
                dbContactMap.put(entry.getKey(), dbContact);
            }
            NContactUtils.fillValuesByRemotePojo(entry.getValue(), dbContact, updateTime);
            contactList.add(dbContact);
        }
        getManager().updateContacts(contactList);
    }

    public void sync(@Nullable List<ContactRequestId> list, @Nullable String secretCId, @Nullable AFunc1<Boolean> callback, @Nullable TrackFrom trackFrom) {
        // Gives the tracking data a default source when the caller passes none.
        if (trackFrom == null) {
            trackFrom = new TrackFrom(TAG);
        }
        ImRecorder imRecorder = ImRecorder.newInstance(SourcingBase.getInstance().getApplicationContext(),
                "NewContactSync_" + NTableVersion.NContactTableType.contact.name());
        // With no ids from the caller, ids come from recent conversations plus stored relations
        // and black-list entries, and are filtered before the request.
        if (list == null || list.isEmpty()) {
            long conversationStart = SystemClock.elapsedRealtime();
            imRecorder.addArgs("aliIdType", "conv");
            TrackFrom finalTrackFrom = trackFrom;
            ImEngine.withAliId(mSelfAliId).getImConversationService().listConversationAliIds(1000, new ImCallback<List<RecentContactConv>>() {
                // Filled by onSuccess and read by onComplete. If listing fails it stays null,
                // which getRequestAliIds treats as no conversations.
                List<RecentContactConv> contactConvs;
                boolean isSuccess = false;
                @Override
                public void onError(Throwable throwable, String s) {
                    long conversationCost = SystemClock.elapsedRealtime();
                    // Only records and logs the failure; the request itself is built in
                    // onComplete.
                    imRecorder.addArgs("getConversation", "failed");
                    if (ImLog.debug()) {
                        ImLog.eUser(TAG, "listConversationAliIds onError. selfAliId="
                                + mSelfAliId + ",listCost=" + (conversationCost - conversationStart)
                                + ",errorMsg=" + s);
                    }
                }

                @Override
                public void onComplete() {
                    long conversationCost = SystemClock.elapsedRealtime();
                    long listConversationCost = conversationCost - conversationStart;
                    long dbStartTime= SystemClock.elapsedRealtime();
                    Map<String, NRelation> relationMap = null;
                    try {
                        // A failed relation read is rethrown when debugRuntime is on. Otherwise it
                        // is reported and the map stays null, so no relation ids are added.
                        relationMap = manager.getRelationMap();
                    } catch (Exception e) {
                        if (ImLog.debugRuntime()) {
                            throw e;
                        }
                        ImUtils.monitorUT("ProfileRequesterErrMonitor",
                                new TrackMap("case", "getRelationMapDbError")
                                        .addMap("error", e.getMessage())
                                        .addMap("selfAliId", mSelfAliId));
                    }
                    Map<String, NBlack> blackMap = null;
                    try {
                        // Same handling as the relation read, reported under a separate case name.
                        blackMap = manager.getBlackMap();
                    } catch (Exception e) {
                        if (ImLog.debugRuntime()) {
                            throw e;
                        }
                        ImUtils.monitorUT("ProfileRequesterErrMonitor",
                                new TrackMap("case", "getBlackMapDbError")
                                        .addMap("error", e.getMessage())
                                        .addMap("selfAliId", mSelfAliId)
                        );
                    }
                    long dbManagerCost = SystemClock.elapsedRealtime() - dbStartTime;
                    imRecorder.addArgs("convCount", contactConvs == null ? "-1" : String.valueOf(contactConvs.size()));
                    imRecorder.addArgs("relationCount", relationMap == null ? "-1" : String.valueOf(relationMap.size()));
                    imRecorder.addArgs("blackCount", blackMap == null ? "-1" : String.valueOf(blackMap.size()));
                    List<ContactRequestId> toLists = new ArrayList<>();
                    if (relationMap != null && relationMap.size() > 0) {
                        // Iterates over a copy of the keys, so the loop is not affected if the map
                        // changes while it runs.
                        for (String aliId : new CopyOnWriteArrayList<>(relationMap.keySet())) {
                            NRelation relation = relationMap.get(aliId);
                            // The relation's extra1, or null when there is no row, goes into the
                            // second ContactRequestId argument. Conversation entries fill that
                            // slot with their chatToken.
                            String aliId1 = relation == null ? null : relation.getExtra1();
                            toLists.add(new ContactRequestId(aliId, aliId1));
                        }
                    }
                    if (blackMap != null && blackMap.size() > 0) {
                        for (String aliId : new CopyOnWriteArrayList<>(blackMap.keySet())) {
                            NBlack black = blackMap.get(aliId);
                            String aliId2 = black == null ? null : black.getExtra();
                            toLists.add(new ContactRequestId(aliId, aliId2));
                        }
                    }
                    // syncProfile only queues the page tasks and returns. The costs logged below
                    // cover listing and the database reads, not the profile requests.
                    syncProfile(getRequestAliIds(contactConvs, toLists, imRecorder),
                            secretCId, callback, imRecorder, finalTrackFrom);
                    // Reported only when the two database reads together took more than 10 ms.
                    if (dbManagerCost > 10) {
                        ImUtils.monitorUT("ProfileRequesterDbManagerCostMonitor",
                                new TrackMap("selfAliId", mSelfAliId)
                                        .addMap("toListCount", toLists.size())
                                        .addMap("dbManagerCost", dbManagerCost)
                                        .addMap("listConversationsCost", listConversationCost)
                        );
                    }
                    if (ImLog.debug()) {
                        ImLog.eUser(TAG, "listConversationAliIds Complete and syncProfile end. selfAliId="
                                + mSelfAliId +",listConversationsCost=" + listConversationCost + ","
                                + "dbManagerCost=" + dbManagerCost + ",size=" + (contactConvs == null ? -1 : contactConvs.size())
                                + ",toListCount=" + toLists.size());
                    }
                }

                @Override
                public void onSuccess(@Nullable List<RecentContactConv> list) {
                    long conversationCost = SystemClock.elapsedRealtime();
                    isSuccess = true;
                    contactConvs = list;
                    imRecorder.addArgs("getConversation", "success");
                    if (ImLog.debug()) {
                        ImLog.dUser(TAG, "listConversationAliIds onSuccess. selfAliId="
                                + mSelfAliId + ",listCost=" + (conversationCost - conversationStart) + ","
                                + "size=" + (list == null ? -1 : list.size()));
                    }
                }
            }, trackFrom);
        } else {
            TrackFrom finalTrackFrom1 = trackFrom;
            // A caller-supplied list is sent as is, without the database checks in
            // getRequestAliIds, so known and fresh contacts are fetched again.
            imRecorder.addArgs("aliIdType", "prefill");
            syncProfile(list, secretCId, callback, imRecorder, finalTrackFrom1);
        }
    }

    /**
     * 获取近期会话ID拉取用户信息
     * @param callback
     */
    public void syncRecentConvs(AFunc1<Boolean> callback) {
        // Passing a null list forces the conversation path, tagged with its own track source.
        sync(null, null, callback, new TrackFrom("syncRecentConvs"));
    }

    public void save2Db(List<NContactItemPojo> pojoList) {
        // A null or empty list returns without reading or writing the database.
        if (pojoList == null || pojoList.isEmpty()) {
            return;
        }
        Map<String, NContact> dbContactMap = getManager().getContactMap();
        long updateTime = System.currentTimeMillis();
        List<NContact> contactList = new ArrayList<>();
        for (NContactItemPojo pojo : pojoList) {
            // Same merge as the map version, but each item is keyed by its aliId field rather than
            // by a map key taken from getId.
            if (pojo == null || TextUtils.isEmpty(pojo.aliId)) continue;
            NContact dbContact = dbContactMap.get(pojo.aliId);
            if (dbContact == null) {
                dbContact = new NContact();
                dbContactMap.put(pojo.aliId, dbContact);
            }
            NContactUtils.fillValuesByRemotePojo(pojo, dbContact, updateTime);
            contactList.add(dbContact);
        }
        getManager().updateContacts(contactList);
    }
}
