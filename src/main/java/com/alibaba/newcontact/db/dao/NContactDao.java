/*
 * Maps NContact objects to N_CONTACT rows and back. Properties fixes each column's ordinal, type
 * and name, and values lists an entity's fields in that order. fill sets them back from a cursor
 * starting at a given column, and getKey yields the ALI_ID primary key. Unlike the other DAOs
 * shown, it keeps its session and hands it to each entity it attaches.
 */
package com.alibaba.newcontact.db.dao;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of the N_CONTACT table. */
public class NContactDao extends StringKeyDao<NContact> {

    public static final String TABLENAME = "N_CONTACT";

    public static class Properties {
        /**
         * Ordinal 0 and the only primary-key column; ordinals must stay contiguous from 0 because
         * DaoMaster.props puts each Property at the array index of its ordinal.
         */
        public static final Property AliId = new Property(0, String.class, "aliId", true, "ALI_ID");
        public static final Property LoginId = new Property(1, String.class, "loginId", false, "LOGIN_ID");
        public static final Property Enable = new Property(2, Boolean.class, "enable", false, "ENABLE");
        public static final Property AvatarUrl = new Property(3, String.class, "avatarUrl", false, "AVATAR_URL");
        public static final Property CompanyId = new Property(4, String.class, "companyId", false, "COMPANY_ID");
        public static final Property CompanyName = new Property(5, String.class, "companyName", false, "COMPANY_NAME");
        public static final Property FirstName = new Property(6, String.class, "firstName", false, "FIRST_NAME");
        public static final Property LastName = new Property(7, String.class, "lastName", false, "LAST_NAME");
        public static final Property ContactSource = new Property(8, String.class, "contactSource", false, "CONTACT_SOURCE");
        public static final Property UpdateTime = new Property(9, Long.class, "updateTime", false, "UPDATE_TIME");
        public static final Property IsDelete = new Property(10, Boolean.class, "isDelete", false, "IS_DELETE");
        public static final Property Country = new Property(11, String.class, "country", false, "COUNTRY");
        public static final Property Extra1 = new Property(12, String.class, "extra1", false, "EXTRA1");
        public static final Property Extra2 = new Property(13, String.class, "extra2", false, "EXTRA2");
        public static final Property Extra3 = new Property(14, String.class, "extra3", false, "EXTRA3");
        public static final Property Extra4 = new Property(15, String.class, "extra4", false, "EXTRA4");
        public static final Property Extra5 = new Property(16, String.class, "extra5", false, "EXTRA5");
    }

    private final DaoSession daoSession;

    public NContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    @Override
    protected void attachEntity(NContact entity) {
        // Keeps the superclass behaviour, then gives the entity the same session this DAO was
        // built with.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    Object[] values(NContact e) {
        // Seventeen values in ordinal order, from AliId at 0 to Extra5 at 16; a new column needs a
        // Property with the next ordinal, a value in the same place here and a matching fill line.
        return new Object[]{e.getAliId(), e.getLoginId(), e.getEnable(), e.getAvatarUrl(), e.getCompanyId(),
                e.getCompanyName(), e.getFirstName(), e.getLastName(), e.getContactSource(), e.getUpdateTime(),
                e.getIsDelete(), e.getCountry(), e.getExtra1(), e.getExtra2(), e.getExtra3(), e.getExtra4(), e.getExtra5()};
    }

    @Override
    NContact newEntity() {
        return new NContact();
    }

    @Override
    void fill(NContact e, Cursor c, int o) {
        // o is the cursor column of ordinal 0: with o = 0 LAST_NAME (ordinal 7) comes from column
        // 7, with o = 3 from column 10.
        e.setAliId(text(c, o));
        e.setLoginId(text(c, o + 1));
        // ENABLE and IS_DELETE (offsets 2 and 10) are Boolean columns read with bool, UPDATE_TIME
        // at offset 9 is a Long read with number, and the rest are text.
        e.setEnable(bool(c, o + 2));
        e.setAvatarUrl(text(c, o + 3));
        e.setCompanyId(text(c, o + 4));
        e.setCompanyName(text(c, o + 5));
        e.setFirstName(text(c, o + 6));
        e.setLastName(text(c, o + 7));
        e.setContactSource(text(c, o + 8));
        e.setUpdateTime(number(c, o + 9));
        e.setIsDelete(bool(c, o + 10));
        e.setCountry(text(c, o + 11));
        e.setExtra1(text(c, o + 12));
        e.setExtra2(text(c, o + 13));
        e.setExtra3(text(c, o + 14));
        e.setExtra4(text(c, o + 15));
        e.setExtra5(text(c, o + 16));
    }

    @Override
    protected String getKey(NContact entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getAliId() : null;
    }
}
