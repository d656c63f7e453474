/*
 * Implements greenDAO's binding, reading and key handling once for the contact store's text-keyed
 * tables. Each subclass only lists its column values, builds an empty entity and fills it from a
 * cursor. bindValues turns the values array into statement parameters, readEntity pairs newEntity
 * with fill, and the key methods go through the subclass's getKey. The static helpers build a
 * table's DDL from its Properties and read nullable columns.
 */
package com.alibaba.newcontact.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Shared part of the contact store's DAOs: tables keyed by a text id, whose columns (in Properties
 * order) hold text, whole numbers or booleans (stored as 0/1).
 */
abstract class StringKeyDao<T> extends AbstractDao<T, String> {

    StringKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** The column values of the entity, in Properties order. */
    abstract Object[] values(T entity);

    abstract T newEntity();

    /** Sets the entity's fields from the row's columns starting at offset. */
    abstract void fill(T entity, Cursor cursor, int offset);

    static void createTable(Database db, boolean ifNotExists, String table, Property[] properties) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(ifNotExists ? "IF NOT EXISTS " : "")
                .append('"').append(table).append("\" (");
        for (int i = 0; i < properties.length; i++) {
            Property p = properties[i];
            // Only String maps to TEXT; Long and Boolean both become INTEGER. For example,
            // NTagRelationDao gives "ID" TEXT PRIMARY KEY NOT NULL,"ALI_ID" TEXT,"TAG_ID" TEXT.
            String type = p.type == String.class ? "TEXT" : "INTEGER";
            sql.append(i > 0 ? "," : "").append('"').append(p.columnName).append("\" ").append(type)
                    .append(p.primaryKey ? " PRIMARY KEY NOT NULL" : "");
        }
        db.execSQL(sql.append(");").toString());
    }

    static void dropTable(Database db, boolean ifExists, String table) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + table + "\"");
    }

    static String text(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    static Long number(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    static Boolean bool(Cursor cursor, int index) {
        // Any nonzero stored value reads as true, which matches the 0/1 that bindValues writes.
        return cursor.isNull(index) ? null : cursor.getShort(index) != 0;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, T entity) {
        // Clearing first leaves a null value's parameter unbound, which SQLite reads as NULL,
        // instead of keeping the previous entity's value.
        stmt.clearBindings();
        Object[] values = values(entity);
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof String) {
                // SQLite parameters are 1-based, so value i goes to parameter i + 1.
                stmt.bindString(i + 1, (String) v);
            } else if (v instanceof Number) {
                stmt.bindLong(i + 1, ((Number) v).longValue());
            } else if (v instanceof Boolean) {
                stmt.bindLong(i + 1, (Boolean) v ? 1L : 0L);
            }
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, T entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final String readKey(Cursor cursor, int offset) {
        // The key is read from the column at the offset, which is the primary key (index 0) in
        // each subclass's Properties.
        return text(cursor, offset);
    }

    @Override
    protected final T readEntity(Cursor cursor, int offset) {
        T entity = newEntity();
        fill(entity, cursor, offset);
        return entity;
    }

    @Override
    protected final void readEntity(Cursor cursor, T entity, int offset) {
        fill(entity, cursor, offset);
    }

    @Override
    protected final String updateKeyAfterInsert(T entity, long rowId) {
        // The key is the entity's text id, so the SQLite row id is not used.
        return getKey(entity);
    }

    @Override
    protected final boolean hasKey(T entity) {
        return getKey(entity) != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
