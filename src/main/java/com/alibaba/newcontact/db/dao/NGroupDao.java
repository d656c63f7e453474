/*
 * Maps NGroup objects to the one-column N_GROUP table, where GROUP_ID is both the only value and
 * the primary key.
 */
package com.alibaba.newcontact.db.dao;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of the N_GROUP table. */
public class NGroupDao extends StringKeyDao<NGroup> {

    public static final String TABLENAME = "N_GROUP";

    public static class Properties {
        public static final Property GroupId = new Property(0, String.class, "groupId", true, "GROUP_ID");
    }

    public NGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    Object[] values(NGroup e) {
        // A single value at ordinal 0, the same column fill reads at offset o and getKey returns.
        return new Object[]{e.getGroupId()};
    }

    @Override
    NGroup newEntity() {
        return new NGroup();
    }

    @Override
    void fill(NGroup e, Cursor c, int o) {
        e.setGroupId(text(c, o));
    }

    @Override
    protected String getKey(NGroup entity) {
        return entity != null ? entity.getGroupId() : null;
    }
}
