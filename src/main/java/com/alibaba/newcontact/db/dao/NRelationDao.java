/*
 * Maps NRelation objects to N_RELATION rows, four text columns keyed by ALI_ID; FRIEND_STATUS
 * stores the raw string that NRelation.isFriend compares with "1".
 */
package com.alibaba.newcontact.db.dao;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of the N_RELATION table. */
public class NRelationDao extends StringKeyDao<NRelation> {

    public static final String TABLENAME = "N_RELATION";

    public static class Properties {
        public static final Property AliId = new Property(0, String.class, "aliId", true, "ALI_ID");
        public static final Property FriendStatus = new Property(1, String.class, "friendStatus", false, "FRIEND_STATUS");
        public static final Property RemarkName = new Property(2, String.class, "remarkName", false, "REMARK_NAME");
        public static final Property Extra1 = new Property(3, String.class, "extra1", false, "EXTRA1");
    }

    public NRelationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    Object[] values(NRelation e) {
        // Values in ordinal order 0 to 3, kept in step with fill, which reads the same fields from
        // offset o to o + 3.
        return new Object[]{e.getAliId(), e.getFriendStatus(), e.getRemarkName(), e.getExtra1()};
    }

    @Override
    NRelation newEntity() {
        return new NRelation();
    }

    @Override
    void fill(NRelation e, Cursor c, int o) {
        e.setAliId(text(c, o));
        e.setFriendStatus(text(c, o + 1));
        e.setRemarkName(text(c, o + 2));
        e.setExtra1(text(c, o + 3));
    }

    @Override
    protected String getKey(NRelation entity) {
        // ALI_ID is the primary key; a null entity yields null rather than an exception.
        return entity != null ? entity.getAliId() : null;
    }
}
