/*
 * Maps the sync version of each contact-store table to a row of N_TABLE_VERSION. The row's text
 * primary key is the enum constant's name, and version and timestamp are nullable INTEGER columns.
 */
package com.alibaba.newcontact.db.dao;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of the N_TABLE_VERSION table: one row per table, keyed by the table's name. */
public class NTableVersionDao extends StringKeyDao<NTableVersion> {

    public static final String TABLENAME = "N_TABLE_VERSION";

    public static class Properties {
        public static final Property Table = new Property(0, String.class, "table", true, "TABLE");
        public static final Property Version = new Property(1, Long.class, "version", false, "VERSION");
        public static final Property UpdateTimestamp = new Property(2, Long.class, "updateTimestamp", false, "UPDATE_TIMESTAMP");
    }

    public NTableVersionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    Object[] values(NTableVersion e) {
        // The key is bound, not the enum, because StringKeyDao binds only strings, numbers and
        // booleans; an enum would leave the TABLE column NULL.
        return new Object[]{getKey(e), e.getVersion(), e.getUpdateTimestamp()};
    }

    @Override
    NTableVersion newEntity() {
        return new NTableVersion();
    }

    @Override
    void fill(NTableVersion e, Cursor c, int o) {
        String table = text(c, o);
        // Turns the stored name back into the constant, e.g. "contact" to contact. A name with no
        // matching constant makes valueOf throw IllegalArgumentException.
        e.setTable(table != null ? NTableVersion.NContactTableType.valueOf(table) : null);
        e.setVersion(number(c, o + 1));
        e.setUpdateTimestamp(number(c, o + 2));
    }

    @Override
    protected String getKey(NTableVersion entity) {
        return entity != null && entity.getTable() != null ? entity.getTable().name() : null;
    }
}
