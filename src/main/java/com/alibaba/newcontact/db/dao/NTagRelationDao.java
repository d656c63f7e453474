/*
 * Stores which tag is on which contact in N_TAG_RELATION, keyed by the row id, and reads the
 * relations of one contact by his ali id.
 */
package com.alibaba.newcontact.db.dao;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.List;

/** DAO of the N_TAG_RELATION table. */
public class NTagRelationDao extends StringKeyDao<NTagRelation> {

    public static final String TABLENAME = "N_TAG_RELATION";

    public static class Properties {
        public static final Property Id = new Property(0, String.class, "id", true, "ID");
        public static final Property AliId = new Property(1, String.class, "aliId", false, "ALI_ID");
        public static final Property TagId = new Property(2, String.class, "tagId", false, "TAG_ID");
    }

    public NTagRelationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** The tags of the contact (to-many relation NContact.tags). */
    public List<NTagRelation> _queryNContact_Tags(String aliId) {
        // queryRaw puts this clause after a select of all columns from the table aliased T.
        // String.valueOf turns a null ali id into the text "null", so it matches only rows holding
        // that text, not NULL ones.
        return queryRaw("WHERE T.\"ALI_ID\"=?", String.valueOf(aliId));
    }

    @Override
    Object[] values(NTagRelation e) {
        // Order follows Properties (id at 0, aliId at 1, tagId at 2), the same offsets that fill
        // reads.
        return new Object[]{e.getId(), e.getAliId(), e.getTagId()};
    }

    @Override
    NTagRelation newEntity() {
        return new NTagRelation();
    }

    @Override
    void fill(NTagRelation e, Cursor c, int o) {
        e.setId(text(c, o));
        e.setAliId(text(c, o + 1));
        e.setTagId(text(c, o + 2));
    }

    @Override
    protected String getKey(NTagRelation entity) {
        return entity != null ? entity.getId() : null;
    }
}
