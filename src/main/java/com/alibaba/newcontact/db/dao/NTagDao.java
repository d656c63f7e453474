/*
 * Stores tags in the single-column N_TAG table, where the tag id is both the only value and the
 * primary key.
 */
package com.alibaba.newcontact.db.dao;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of the N_TAG table. */
public class NTagDao extends StringKeyDao<NTag> {

    public static final String TABLENAME = "N_TAG";

    public static class Properties {
        public static final Property TagId = new Property(0, String.class, "tagId", true, "TAG_ID");
    }

    public NTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    Object[] values(NTag e) {
        // One value for the one column; its position must match TagId's Property index 0.
        return new Object[]{e.getTagId()};
    }

    @Override
    NTag newEntity() {
        return new NTag();
    }

    @Override
    void fill(NTag e, Cursor c, int o) {
        e.setTagId(text(c, o));
    }

    @Override
    protected String getKey(NTag entity) {
        // A null entity or tag id gives a null key, so hasKey reports the entity as having no key.
        return entity != null ? entity.getTagId() : null;
    }
}
