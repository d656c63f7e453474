/*
 * Maps NBlack objects to N_BLACK rows: three text columns keyed by ALI_ID, written by values and
 * read back by fill from the cursor offset it is given.
 */
package com.alibaba.newcontact.db.dao;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of the N_BLACK table. */
public class NBlackDao extends StringKeyDao<NBlack> {

    public static final String TABLENAME = "N_BLACK";

    public static class Properties {
        /**
         * IsBlack is a text column, not a Boolean one, so it keeps whatever string the entity
         * holds.
         */
        public static final Property AliId = new Property(0, String.class, "aliId", true, "ALI_ID");
        public static final Property IsBlack = new Property(1, String.class, "isBlack", false, "IS_BLACK");
        public static final Property Extra = new Property(2, String.class, "extra", false, "EXTRA");
    }

    public NBlackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    Object[] values(NBlack e) {
        // Kept in step with ordinals 0 to 2 and fill's offsets o to o + 2.
        return new Object[]{e.getAliId(), e.getIsBlack(), e.getExtra()};
    }

    @Override
    NBlack newEntity() {
        return new NBlack();
    }

    @Override
    void fill(NBlack e, Cursor c, int o) {
        e.setAliId(text(c, o));
        e.setIsBlack(text(c, o + 1));
        e.setExtra(text(c, o + 2));
    }

    @Override
    protected String getKey(NBlack entity) {
        return entity != null ? entity.getAliId() : null;
    }
}
