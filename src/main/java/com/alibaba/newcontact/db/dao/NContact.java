/*
 * Holds one contact row for a greenDAO database and lazily joins it to related rows that share its
 * aliId: a relation record, a black record and a list of tag relations. Once a DaoSession is
 * attached through __setDaoSession, the relation and black getters load and cache their row by
 * key, and the tag getter queries the list once and keeps it until resetTags. getTagsMap builds a
 * lookup by tagId from that cached list. delete, refresh, update and every lazy load that must
 * reach the database require the attached session; otherwise they throw DaoException.
 */
package com.alibaba.newcontact.db.dao;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.DaoException;

public class NContact {

    /**
     * Primary join key: getRelation and getBlack load by it, and getTags queries tag relations
     * with it.
     */
    private String aliId;
    private String loginId;
    private Boolean enable;
    private String avatarUrl;
    private String companyId;
    private String companyName;
    private String firstName;
    private String lastName;
    private String contactSource;
    private Long updateTime;
    private Boolean isDelete;
    private String country;
    private String extra1;
    private String extra2;
    private String extra3;
    private String extra4;
    private String extra5;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NContactDao myDao;

    @Nullable
    private NRelation relation;
    /**
     * The aliId value the cached relation was loaded for; null means no load has happened yet, so
     * the next getRelation call queries the database.
     */
    private transient String relation__resolvedKey;

    @Nullable
    private NBlack black;
    /**
     * Same role as relation__resolvedKey, but for the cached black row.
     */
    private transient String black__resolvedKey;
    /**
     * Null until the first getTags call and again after resetTags; a non-null list is kept as is.
     */
    private List<NTagRelation> tags;
    /**
     * Derived from tags by getTagsMap and cleared together with it in resetTags.
     */
    private Map<String, NTagRelation> tagsMap;

    /**
     * Only this constructor defaults isDelete to false; the full constructor stores whatever it is
     * given, including null.
     */
    public NContact() {
        isDelete = false;
    }

    public NContact(String aliId, String loginId, Boolean enable, String avatarUrl, String companyId, String companyName, String firstName, String lastName, String contactSource, Long updateTime, Boolean isDelete, String country, String extra1, String extra2, String extra3, String extra4, String extra5) {
        this.aliId = aliId;
        this.loginId = loginId;
        this.enable = enable;
        this.avatarUrl = avatarUrl;
        this.companyId = companyId;
        this.companyName = companyName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.contactSource = contactSource;
        this.updateTime = updateTime;
        this.isDelete = isDelete;
        this.country = country;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.extra4 = extra4;
        this.extra5 = extra5;
    }

    /**
     * Passing null detaches the entity: myDao becomes null, so delete, refresh and update throw,
     * and lazy getters throw whenever they need a fresh load.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNContactDao() : null;
    }

    public String getAliId() {
        return aliId;
    }

    public void setAliId(String aliId) {
        this.aliId = aliId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getContactSource() {
        return contactSource;
    }

    public void setContactSource(String contactSource) {
        this.contactSource = contactSource;
    }

    public Long getUpdateTime() {
        // A null updateTime is reported as 0, so callers can compare times without unboxing null;
        // the field itself stays null until set.
        return null == updateTime ? 0 : updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public Boolean getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(Boolean isDelete) {
        this.isDelete = isDelete;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    public String getExtra4() {
        return extra4;
    }

    public void setExtra4(String extra4) {
        this.extra4 = extra4;
    }

    public String getExtra5() {
        return extra5;
    }

    public void setExtra5(String extra5) {
        this.extra5 = extra5;
    }

    /**
     * Goes through getRelation, so it can load from the database and throws when detached and
     * nothing is cached yet.
     */
    public boolean isFriend() {
        NRelation relation = getRelation();
        return relation != null && relation.isFriend();
    }

    /**
     * Picks the first non-empty name by priority, with TextUtils.isEmpty treating null and ""
     * alike. Example: remark "Boss" wins outright; with no remark, first "Ann" and last "Lee" give
     * "Ann Lee"; only "Ann" gives "Ann"; then loginId, then aliId, and "" when all are empty.
     */
    public String getCompactName() {
        if (null != getRelation() && !TextUtils.isEmpty(getRelation().getRemarkName())) {
            return getRelation().getRemarkName();
        } else if (!TextUtils.isEmpty(getFirstName()) && !TextUtils.isEmpty(getLastName())) {
            return getFirstName() + " " + getLastName();
        } else if (!TextUtils.isEmpty(getFirstName())) {
            return getFirstName();
        } else if (!TextUtils.isEmpty(getLastName())) {
            return getLastName();
        } else if (!TextUtils.isEmpty(getLoginId())) {
            return getLoginId();
        } else if (!TextUtils.isEmpty(getAliId())) {
            return getAliId();
        }
        return "";
    }

    /** Deletes this entity through its DAO. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Reloads this entity through its DAO. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** To-one relationship, resolved on first access. */
    public NRelation getRelation() {
        String __key = this.aliId;
        // Reloads when nothing has been resolved yet or when the cached key is not the same String
        // object as the current aliId; an identical reference skips the query, even if the loaded
        // relation was null.
        if (relation__resolvedKey == null || relation__resolvedKey != __key) {
            if (daoSession == null) {
                throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
            }
            NRelationDao targetDao = daoSession.getNRelationDao();
            // The load runs outside the lock, so two threads can both query; the later assignment
            // below wins.
            NRelation relationNew = targetDao.load(__key);
            // Locks only the paired write so the cached relation and its key are always set
            // together.
            synchronized (this) {
                relation = relationNew;
                relation__resolvedKey = __key;
            }
        }
        return relation;
    }

    public void setRelation(NRelation relation) {
        synchronized (this) {
            this.relation = relation;
            // Rewrites aliId from the given relation, which also changes the key used by getBlack
            // and getTags; a null relation clears aliId to null.
            aliId = relation == null ? null : relation.getAliId();
            // Marking the new key as resolved keeps the next getRelation call from overwriting the
            // supplied object with a database load.
            relation__resolvedKey = aliId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public NBlack getBlack() {
        String __key = this.aliId;
        // Same resolve-by-key check as getRelation, applied to the black row.
        if (black__resolvedKey == null || black__resolvedKey != __key) {
            if (daoSession == null) {
                throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
            }
            NBlackDao targetDao = daoSession.getNBlackDao();
            NBlack blackNew = targetDao.load(__key);
            synchronized (this) {
                black = blackNew;
                black__resolvedKey = __key;
            }
        }
        return black;
    }

    public void setBlack(NBlack black) {
        synchronized (this) {
            this.black = black;
            // Like setRelation, this replaces aliId, so it also changes the key the relation and
            // tags are resolved by.
            aliId = black == null ? null : black.getAliId();
            black__resolvedKey = aliId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<NTagRelation> getTags() {
        // Queries once using the aliId current at that moment; later changes to aliId do not
        // trigger a new query until resetTags is called.
        if (tags == null) {
            if (daoSession == null) {
                throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
            }
            NTagRelationDao targetDao = daoSession.getNTagRelationDao();
            List<NTagRelation> tagsNew = targetDao._queryNContact_Tags(aliId);
            synchronized (this) {
                // Rechecked under the lock so a list stored by a concurrent call is kept rather
                // than replaced.
                if(tags == null) {
                    tags = tagsNew;
                }
            }
        }
        return tags;
    }

    /**
     * Built once from getTags, then cached. resetTags clears this map along with tags, so the
     * next call rebuilds it. If two entries share a tagId, the later one wins. If getTags returns null,
     * this returns null and retries on the next call.
     */
    public Map<String, NTagRelation> getTagsMap() {
        if (null == tagsMap) {
            // Can query the database through getTags, so the same detached-session exception
            // applies here.
            List<NTagRelation> lists = getTags();
            if (null != lists) {
                Map<String, NTagRelation> maps = new HashMap<>();
                for (NTagRelation relation : lists) {
                    maps.put(relation.getTagId(), relation);
                }
                tagsMap = maps;
            }
        }
        return tagsMap;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTags() {
        // Clearing both fields together keeps the map from outliving the list it was built from.
        tags = null;
        tagsMap = null;
    }

}
