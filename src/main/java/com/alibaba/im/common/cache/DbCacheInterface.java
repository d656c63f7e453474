package com.alibaba.im.common.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;

/**
 * The IM code's tables (business cards, compressed videos, messages to parse for search ...) in
 * the app's database (the open SQLiteOpenManager). Every call throws IllegalStateException while
 * no database is open.
 */
public class DbCacheInterface {

    private static final DbCacheInterface INSTANCE = new DbCacheInterface();

    public static DbCacheInterface getInstance() {
        return INSTANCE;
    }

    private static SQLiteOpenManager manager() {
        SQLiteOpenManager manager = SQLiteOpenManager.getInstance();
        if (manager == null) {
            throw new IllegalStateException("database not open");
        }
        return manager;
    }

    public Cursor query(String sql, String[] selectionArgs) {
        return manager().rawQueryWithArgs(sql, selectionArgs);
    }

    /** Updates the rows the clause matches, else inserts the values. */
    public long save(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return manager().saveOrUpdate(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return manager().delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        manager().getDatabase().execSQL(sql);
    }
}
