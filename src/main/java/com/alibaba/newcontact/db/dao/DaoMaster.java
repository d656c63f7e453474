/*
 * Defines the contact store's schema at version 1 and wires greenDAO to it. The constructor
 * registers the seven DAO classes so their configs land in daoConfigMap, and newSession passes
 * those configs to a DaoSession. OpenHelper creates every table when the database is first made.
 * Tables are created and dropped through StringKeyDao, with each column list read by reflection
 * from the DAO's Properties class.
 */
package com.alibaba.newcontact.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Schema of the contact store: creates and drops its tables and opens sessions on a database.
 */
public class DaoMaster extends AbstractDaoMaster {

    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        // Each table gets the columns of its own DAO's Properties class in ordinal order; a new
        // table needs a line here, one in dropAllTables and a registerDaoClass call in the
        // constructor.
        StringKeyDao.createTable(db, ifNotExists, NContactDao.TABLENAME, props(NContactDao.Properties.class));
        StringKeyDao.createTable(db, ifNotExists, NRelationDao.TABLENAME, props(NRelationDao.Properties.class));
        StringKeyDao.createTable(db, ifNotExists, NBlackDao.TABLENAME, props(NBlackDao.Properties.class));
        StringKeyDao.createTable(db, ifNotExists, NTagRelationDao.TABLENAME, props(NTagRelationDao.Properties.class));
        StringKeyDao.createTable(db, ifNotExists, NGroupDao.TABLENAME, props(NGroupDao.Properties.class));
        StringKeyDao.createTable(db, ifNotExists, NTagDao.TABLENAME, props(NTagDao.Properties.class));
        StringKeyDao.createTable(db, ifNotExists, NTableVersionDao.TABLENAME, props(NTableVersionDao.Properties.class));
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        StringKeyDao.dropTable(db, ifExists, NContactDao.TABLENAME);
        StringKeyDao.dropTable(db, ifExists, NRelationDao.TABLENAME);
        StringKeyDao.dropTable(db, ifExists, NBlackDao.TABLENAME);
        StringKeyDao.dropTable(db, ifExists, NTagRelationDao.TABLENAME);
        StringKeyDao.dropTable(db, ifExists, NGroupDao.TABLENAME);
        StringKeyDao.dropTable(db, ifExists, NTagDao.TABLENAME);
        StringKeyDao.dropTable(db, ifExists, NTableVersionDao.TABLENAME);
    }

    /** The Property constants of a Properties class, in ordinal order. */
    private static org.greenrobot.greendao.Property[] props(Class<?> propertiesClass) {
        // getFields lists public fields in no fixed order, so the loop places each Property by its
        // ordinal rather than by position.
        java.lang.reflect.Field[] fields = propertiesClass.getFields();
        org.greenrobot.greendao.Property[] properties = new org.greenrobot.greendao.Property[fields.length];
        try {
            for (java.lang.reflect.Field field : fields) {
                org.greenrobot.greendao.Property p = (org.greenrobot.greendao.Property) field.get(null);
                // Example: NBlackDao.Properties gives AliId at 0, IsBlack at 1 and Extra at 2
                // whatever order reflection returns. Ordinals must run from 0 to the field count
                // minus one without repeats, since a gap or repeat leaves a null slot or throws
                // ArrayIndexOutOfBoundsException. A public field that isn't a Property throws
                // ClassCastException.
                properties[p.ordinal] = p;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    public DaoMaster(Database db) {
        // Each registerDaoClass adds a DaoConfig for that DAO to daoConfigMap, which DaoSession
        // looks up by class, so a DAO left out here can't be used in a session.
        super(db, SCHEMA_VERSION);
        registerDaoClass(NContactDao.class);
        registerDaoClass(NRelationDao.class);
        registerDaoClass(NBlackDao.class);
        registerDaoClass(NTagRelationDao.class);
        registerDaoClass(NGroupDao.class);
        registerDaoClass(NTagDao.class);
        registerDaoClass(NTableVersionDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Default identity scope is Session, so within one session loading the same key again can
        // return the same cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Opens the store's database, creating its tables on first use. */
    public abstract static class OpenHelper extends DatabaseOpenHelper {
        /**
         * Abstract, so opening the store needs a subclass; both constructors pin the version to
         * SCHEMA_VERSION.
         */
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // ifNotExists is false because a freshly created database holds none of these tables
            // yet.
            createAllTables(db, false);
        }
    }
}
