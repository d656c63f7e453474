/*
 * Keeps one account's contact data in its own greenDAO SQLite database and mirrors each table in
 * in-memory maps keyed by id. Writes go through the update methods: each one inserts or replaces
 * the rows in one transaction, then merges them into any map that is already loaded. When a change
 * touches a loaded contact, it is posted to listeners on the main thread through the per-account
 * ContactsUpdateManager. The session is opened by init(), which the constructor and most public
 * methods call. Each map stays null until the matching queryAll or get*Map call loads it, and
 * until then the update helpers skip that map.
 */
package com.alibaba.newcontact.db.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.newcontact.NewContactManager;
import com.alibaba.newcontact.db.dao.DaoMaster;
import com.alibaba.newcontact.db.dao.DaoSession;
import com.alibaba.newcontact.db.dao.NBlack;
import com.alibaba.newcontact.db.dao.NBlackDao;
import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.newcontact.db.dao.NContactDao;
import com.alibaba.newcontact.db.dao.NGroup;
import com.alibaba.newcontact.db.dao.NRelation;
import com.alibaba.newcontact.db.dao.NRelationDao;
import com.alibaba.newcontact.db.dao.NTableVersion;
import com.alibaba.newcontact.db.dao.NTableVersionDao;
import com.alibaba.newcontact.db.dao.NTag;
import com.alibaba.newcontact.db.dao.NTagRelation;
import com.alibaba.newcontact.event.ContactsUpdateManager;
import com.alibaba.openatm.util.ImLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.greendao.database.Database;

import org.greenrobot.greendao.query.Query;

public class NewContactDatabaseManager {
    private static final String TAG = "NewContactDatabaseManager";
    /**
     * Volatile so the unlocked check in init() sees a fully built session that another thread
     * published inside the lock.
     */
    private volatile DaoSession daoSession;
    /**
     * Used for the database file name, for the per-account listener registry, and to leave the
     * user's own contact out of searchContacts.
     */
    private final String selfAliId;
    /**
     * A null map means that table has not been loaded yet. The first queryAll call replaces it
     * with a ConcurrentHashMap, and later calls only add or overwrite entries, never remove them.
     */
    private Map<String, NContact> contactMap;
    private Map<String, NRelation> relationMap;
    private Map<String, NBlack> blackMap;
    private Map<String, NGroup> groupMap;
    private Map<String, NTag> tagMap;
    private Map<String, NTagRelation> tagRelationMap;
    /**
     * Each query is built once on first use and reused. Each use goes through forCurrentThread(),
     * because greenDAO binds a Query to the thread that built it.
     */
    private Query<NContact> allContactQuery;
    private Query<NRelation> allRelationQuery;
    private Query<NBlack> allBlackQuery;
    private Query<NGroup> allGroupQuery;
    private Query<NTag> allTagQuery;
    private Query<NTagRelation> allTagRelationQuery;

    /**
     * Any schema version change drops every table and recreates it. That also wipes the stored
     * table versions, so getTableVersion returns 0 for every table afterwards.
     */
    public static class DevOpenHelper extends DaoMaster.OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onCreate(Database db) {
            // The true flag adds IF NOT EXISTS, so running this on a database that already has the
            // tables does not fail.
            DaoMaster.createAllTables(db, true);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Opens the database right away, so deleteAll and the helpers can use daoSession without
     * calling init() themselves.
     */
    public NewContactDatabaseManager(String selfAliId) {
        this.selfAliId = selfAliId;
        init();
    }

    /**
     * Each call opens a separate helper on a file named per account; for example, account "123"
     * uses db_new_im_contact_v2_123.db. Write-ahead logging is turned off before getWritableDb(),
     * because Android applies that setting when it opens the database.
     */
    public static DaoSession createDaoSession(String selfAliId) {
        String dbName = "db_new_im_contact_v2_" + selfAliId + ".db";
        SourcingBase app = SourcingBase.getInstance();
        Context context = app.getApplicationContext();
        DevOpenHelper helper = new DevOpenHelper(context, dbName);
        helper.setWriteAheadLoggingEnabled(false);
        Database db = helper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        return daoSession;
    }


    @Deprecated()
    private Set<NewContactManager.ContactsUpdateListener> getListenerSet() {
        return ContactsUpdateManager.getInstance(selfAliId).getUpdateListeners();
    }

    /**
     * Like the two notify methods below, this posts to the main looper, so listeners run on the
     * main thread whatever thread made the change. Each call passes a freshly built map that no
     * other code changes afterwards.
     */
    private void notifyBlackListener(final Map<String, NContact> updateMap) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            ContactsUpdateManager.getInstance(selfAliId).notifyBlackListener(updateMap);
        });
    }

    private void notifyFriendsRelationListener(final Map<String, NContact> updateMap) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            ContactsUpdateManager.getInstance(selfAliId).notifyFriendsRelationListener(updateMap);
        });
    }

    private void notifyListener(final Map<String, NContact> updateMap) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            ContactsUpdateManager.getInstance(selfAliId).notifyListener(updateMap);
        });
    }

    /**
     * Block entries are keyed by aliId, and entries with a null or empty id are skipped. The
     * contact part still runs when blackMap is null. For example, if "a" is a loaded contact, it
     * gets the new block record and both the general and the block listeners fire; if no entry in
     * the list matches a loaded contact, no one is notified.
     */
    private void updateBlackMap(final List<NBlack> blackList) {
        if (blackMap != null) {
            // 更新黑名单map
            for (NBlack black : blackList) {
                if (black != null && !TextUtils.isEmpty(black.getAliId())) {
                    blackMap.put(black.getAliId(), black);
                }
            }
        }
        if (contactMap != null) {
            // Sized to the input list, since each item adds at most one entry.
            final Map<String, NContact> updateMap = new HashMap<>(blackList.size());
            for (NBlack black : blackList) {
                NContact contact = contactMap.get(black.getAliId());
                if (contact != null) {
                    contact.setBlack(black);
                    updateMap.put(contact.getAliId(), contact);
                }
            }
            if (!updateMap.isEmpty()) {
                notifyListener(updateMap);
                notifyBlackListener(updateMap);
            }
        }
    }

    /**
     * needNotifyListener is false when rows are read back from the database and true only for
     * updateContacts. If two contacts share an aliId, the later one wins. Nothing happens until
     * contactMap has been loaded.
     */
    private void updateContactMap(final List<NContact> contactList, boolean needNotifyListener) {
        if (contactMap != null) {
            final Map<String, NContact> updateMap = new HashMap<>(contactList.size());
            for (NContact contact : contactList) {
                if (contact != null && !TextUtils.isEmpty(contact.getAliId())) {
                    contactMap.put(contact.getAliId(), contact);
                    updateMap.put(contact.getAliId(), contact);
                }
            }
            if (!updateMap.isEmpty() && needNotifyListener) {
                notifyListener(updateMap);
            }
        }
    }

    /**
     * Groups are keyed by groupId and trigger no listener.
     */
    private void updateGroupMap(final List<NGroup> groupList) {
        if (groupMap != null) {
            for (NGroup group : groupList) {
                if (group != null && !TextUtils.isEmpty(group.getGroupId())) {
                    groupMap.put(group.getGroupId(), group);
                }
            }
        }
    }

    /**
     * relationMap receives every relation passed in, whatever its friend status, even though
     * queryAllRelations loads only status "1". A loaded contact also gets the relation's extra1
     * copied onto it, then the general and friend-relation listeners fire.
     */
    private void updateRelationMap(final List<NRelation> relationList) {
        if (relationMap != null) {
            // 更新关系map
            for (NRelation relation : relationList) {
                if (relation != null && !TextUtils.isEmpty(relation.getAliId())) {
                    relationMap.put(relation.getAliId(), relation);
                }
            }
        }
        if (contactMap != null) {
            final Map<String, NContact> updateMap = new HashMap<>(relationList.size());
            for (NRelation relation : relationList) {
                NContact contact = contactMap.get(relation.getAliId());
                if (contact != null) {
                    contact.setRelation(relation);
                    contact.setExtra1(relation.getExtra1());
                    updateMap.put(contact.getAliId(), contact);
                }
            }
            if (!updateMap.isEmpty()) {
                notifyListener(updateMap);
                notifyFriendsRelationListener(updateMap);
            }
        }
    }

    private void updateTagMap(final List<NTag> tagList) {
        if (tagMap != null) {
            for (NTag tag : tagList) {
                if (tag != null && !TextUtils.isEmpty(tag.getTagId())) {
                    tagMap.put(tag.getTagId(), tag);
                }
            }
        }
    }

    /**
     * Entries are keyed by the tag relation's own id, but contacts are matched by its aliId.
     * Contacts are refreshed only when both tagRelationMap and contactMap are loaded.
     */
    private void updateTagRelationMap(final List<NTagRelation> tagRelationList) {
        if (tagRelationMap != null) {
            for (NTagRelation tagRelation : tagRelationList) {
                if (tagRelation != null && !TextUtils.isEmpty(tagRelation.getId())) {
                    tagRelationMap.put(tagRelation.getId(), tagRelation);
                }
            }
            // 更新nContact中的tags
            if (contactMap != null) {
                final Map<String, NContact> updateMap = new HashMap<>(tagRelationList.size());
                for (NTagRelation tagRelation : tagRelationList) {
                    NContact contact = contactMap.get(tagRelation.getAliId());
                    if (contact != null) {
                        // resetTags followed by getTags refreshes the contact's tag list before
                        // listeners receive it.
                        contact.resetTags();
                        contact.getTags();
                        updateMap.put(contact.getAliId(), contact);
                    }
                }
                if (!updateMap.isEmpty()) {
                    notifyListener(updateMap);
                }
            }
        }
    }

    @Deprecated()
    public void addContactUpdateListener(NewContactManager.ContactsUpdateListener listener) {
        if (listener != null) {
            ContactsUpdateManager.getInstance(selfAliId).addContactsUpdateListener(listener);
        }
    }

    /**
     * Empties all seven tables and clears the loaded maps but keeps them non-null, so the loaded
     * state is kept and no reload happens. The cached queries are kept, and no listener is
     * notified.
     */
    public void deleteAll() {
        daoSession.getNContactDao().deleteAll();
        daoSession.getNRelationDao().deleteAll();
        daoSession.getNGroupDao().deleteAll();
        daoSession.getNTableVersionDao().deleteAll();
        daoSession.getNBlackDao().deleteAll();
        daoSession.getNTagDao().deleteAll();
        daoSession.getNTagRelationDao().deleteAll();
        if (contactMap != null) {
            contactMap.clear();
        }
        if (relationMap != null) {
            relationMap.clear();
        }
        if (blackMap != null) {
            blackMap.clear();
        }
        if (groupMap != null) {
            groupMap.clear();
        }
        if (tagMap != null) {
            tagMap.clear();
        }
        if (tagRelationMap != null) {
            tagRelationMap.clear();
        }
    }

    /**
     * Loads on first use. Like the other map getters, it returns the live cache map, so callers
     * see later merges, and anything they put in it changes the cache.
     */
    public Map<String, NBlack> getBlackMap() {
        init();
        if (blackMap == null) {
            queryAllBlacks();
        }
        return blackMap;
    }

    public Map<String, NContact> getContactMap() {
        init();
        if (contactMap == null) {
            queryAllContacts();
        }
        return contactMap;
    }

    @Deprecated()
    public DaoSession getDaoSession() {
        init();
        return daoSession;
    }

    public Map<String, NGroup> getGroupMap() {
        init();
        if (groupMap == null) {
            queryAllGroups();
        }
        return groupMap;
    }

    public Map<String, NRelation> getRelationMap() {
        init();
        if (relationMap == null) {
            queryAllRelations();
        }
        return relationMap;
    }

    /**
     * A table with no stored row reads as version 0, so callers can treat a table that was never
     * synced as older than any server version.
     */
    @NonNull
    public Long getTableVersion(NTableVersion.NContactTableType type) {
        init();
        NTableVersion v = daoSession.getNTableVersionDao()
                .queryBuilder()
                .where(NTableVersionDao.Properties.Table.eq(type))
                .build().unique();
        if (v == null) {
            return 0L;
        }
        return v.getVersion();
    }

    public Map<String, NTagRelation> getTagRelationsMap() {
        init();
        if (tagRelationMap == null) {
            queryAllTagRelations();
        }
        return tagRelationMap;
    }

    public Map<String, NTag> getTagsMap() {
        init();
        if (tagMap == null) {
            queryAllTags();
        }
        return tagMap;
    }

    /**
     * Avoid duplication of initialization.
     */
    public void init() {
        // The first null check skips the lock once a session exists. The second check, under the
        // lock, stops two threads from both opening a session. The start time is taken before the
        // lock, so the logged time includes waiting, and nothing is logged when another thread won
        // the race.
        if (daoSession == null) {
            long start = SystemClock.elapsedRealtime();
            synchronized (this) {
                if (daoSession != null) {
                    return;
                }
                daoSession = createDaoSession(selfAliId);
            }
            if (ImLog.debug()) {
                ImLog.eUser(TAG, "init time=" + (SystemClock.elapsedRealtime() - start) +
                        ",selfAliId=" + selfAliId);
            }
        }
    }

    public List<NBlack> queryAllBlacks() {
        init();
        // Only rows whose IsBlack column equals the string "true" are loaded. Each call reads the
        // database again and merges into blackMap, so rows deleted from the database stay in the
        // map.
        if (allBlackQuery == null) {
            allBlackQuery = daoSession.getNBlackDao()
                    .queryBuilder()
                    .where(NBlackDao.Properties.IsBlack.eq("true"))
                    .build();
        }
        List<NBlack> blackList = allBlackQuery
                .forCurrentThread().list();
        // The map is created only on the first load, sized to the rows found then.
        if (blackMap == null) {
            blackMap = new ConcurrentHashMap<>(blackList.size());
        }
        updateBlackMap(blackList);
        return blackList;
    }

    public List<NContact> queryAllContacts() {
        init();
        if (allContactQuery == null) {
            allContactQuery = daoSession.getNContactDao()
                    .queryBuilder()
                    .build();
        }
        List<NContact> contactList = allContactQuery
                .forCurrentThread().list();
        if (contactMap == null) {
            contactMap = new ConcurrentHashMap<>(contactList.size());
        }
        updateContactMap(contactList, false);
        return contactList;
    }

    public List<NGroup> queryAllGroups() {
        init();
        if (allGroupQuery == null) {
            allGroupQuery = daoSession.getNGroupDao()
                    .queryBuilder()
                    .build();
        }
        List<NGroup> groupList = allGroupQuery
                .forCurrentThread().list();
        if (groupMap == null) {
            groupMap = new ConcurrentHashMap<>(groupList.size());
        }
        updateGroupMap(groupList);
        return groupList;
    }

    public List<NRelation> queryAllRelations() {
        init();
        if (allRelationQuery == null) {
            // Only rows with FriendStatus "1" are loaded into relationMap.
            allRelationQuery = daoSession.getNRelationDao()
                    .queryBuilder().where(NRelationDao.Properties.FriendStatus.eq("1"))
                    .build();
        }
        List<NRelation> relationList = allRelationQuery
                .forCurrentThread().list();
        if (relationMap == null) {
            relationMap = new ConcurrentHashMap<>(relationList.size());
        }
        updateRelationMap(relationList);
        return relationList;
    }

    public List<NTagRelation> queryAllTagRelations() {
        init();
        if (allTagRelationQuery == null) {
            allTagRelationQuery = daoSession.getNTagRelationDao()
                    .queryBuilder()
                    .build();
        }
        List<NTagRelation> tagRelationList = allTagRelationQuery
                .forCurrentThread().list();
        if (tagRelationMap == null) {
            tagRelationMap = new ConcurrentHashMap<>(tagRelationList.size());
        }
        updateTagRelationMap(tagRelationList);
        return tagRelationList;
    }

    public List<NTag> queryAllTags() {
        init();
        if (allTagQuery == null) {
            allTagQuery = daoSession.getNTagDao()
                    .queryBuilder()
                    .build();
        }
        List<NTag> tagList = allTagQuery
                .forCurrentThread().list();
        if (tagMap == null) {
            tagMap = new ConcurrentHashMap<>(tagList.size());
        }
        updateTagMap(tagList);
        return tagList;
    }

    /**
     * Builds a new query each call because the id list changes. Results go into contactMap without
     * notifying listeners, and they are not cached if contactMap has not been loaded.
     */
    public List<NContact> queryContacts(List<String> aliIdList) {
        init();
        List<NContact> contactList = daoSession.getNContactDao()
                .queryBuilder()
                .where(NContactDao.Properties.AliId.in(aliIdList))
                .build()
                .forCurrentThread().list();
        updateContactMap(contactList, false);
        return contactList;
    }

    @Deprecated()
    public void removeContactUpdateListener(NewContactManager.ContactsUpdateListener listener) {
        if (listener != null) {
            ContactsUpdateManager.getInstance(selfAliId).removeContactsUpdateListener(listener);
        }
    }

    /**
     * The same %input% pattern is bound to all seven LIKE placeholders, so any substring matches.
     * The fields checked are first name, last name, "first last", the two names joined with no
     * space, company, login id, or the remark name from the joined relation row. For example, "an
     * li" matches first name "An" with last name "Li" through the spaced concatenation, because
     * SQLite LIKE ignores ASCII case. Results are not merged into contactMap.
     */
    public List<NContact> searchContacts(String input) {
        init();
        input = "%" + input + "%";
        List<NContact> result = daoSession.getNContactDao()
                .queryRaw("LEFT JOIN    NRELATION J1\n" +
                                "ON      T.ALI_ID = J1.ALI_ID\n" +
                                "WHERE   (\n" +
                                "                T.FIRST_NAME LIKE ? \n" +
                                "            OR  T.LAST_NAME LIKE ? \n" +
                                "            OR  (T.FIRST_NAME || ' ' || T.LAST_NAME) LIKE ? \n" +
                                "            OR  (T.FIRST_NAME || T.LAST_NAME) LIKE ? \n" +
                                "            OR  T.COMPANY_NAME LIKE ? \n" +
                                "            OR  T.LOGIN_ID LIKE ? \n" +
                                "            or  (J1.REMARK_NAME LIKE ? AND J1.ALI_ID IS NOT NULL)\n" +
                                "        )\n" +
                                "AND     T.ENABLE =  ? \n" +
                                "AND     T.ALI_ID <>  ?",
                        input, input, input, input, input, input, input, "1", selfAliId);
        return result;
    }

    /**
     * Like the other update methods, this writes to the database before touching the cache. If the
     * transaction throws, the maps and listeners are left unchanged.
     */
    public void updateBlackList(List<NBlack> blackList) {
        init();
        daoSession.getNBlackDao().insertOrReplaceInTx(blackList);
        updateBlackMap(blackList);
    }

    public void updateContacts(List<NContact> contactList) {
        init();
        daoSession.getNContactDao().insertOrReplaceInTx(contactList);
        updateContactMap(contactList, true);
    }

    public void updateGroupList(List<NGroup> groupList) {
        init();
        daoSession.getNGroupDao().insertOrReplaceInTx(groupList);
        updateGroupMap(groupList);
    }

    public void updateRelation(List<NRelation> relationList) {
        init();
        daoSession.getNRelationDao().insertOrReplaceInTx(relationList);
        updateRelationMap(relationList);
    }

    /**
     * Stamps the row with the current time. Keeping one row per table type relies on
     * insertOrReplace matching the existing row.
     */
    public void updateTableVersion(NTableVersion.NContactTableType table, Long newVersion) {
        init();
        NTableVersion v = new NTableVersion();
        v.setVersion(newVersion);
        v.setTable(table);
        v.setUpdateTimestamp(System.currentTimeMillis());
        daoSession.getNTableVersionDao().insertOrReplaceInTx(v);
    }

    public void updateTagList(List<NTag> tagList) {
        init();
        daoSession.getNTagDao().insertOrReplaceInTx(tagList);
        updateTagMap(tagList);
    }

    /**
     * Rows are written first, so the contacts' tag lists, refreshed by the map update, can see the
     * new relations.
     */
    public void updateTagRelationList(List<NTagRelation> tagRelationList) {
        init();
        daoSession.getNTagRelationDao().insertOrReplaceInTx(tagRelationList);
        updateTagRelationMap(tagRelationList);
    }

}
