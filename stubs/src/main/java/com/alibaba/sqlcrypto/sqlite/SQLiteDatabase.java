// Stand-in for the encrypted SQLite SDK's database: the platform SQLite database underneath.
// This build has no cipher engine, so the file is stored without encryption.
package com.alibaba.sqlcrypto.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

public class SQLiteDatabase {

    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public String getPath() { return database.getPath(); }
    public boolean needUpgrade(int newVersion) { return database.needUpgrade(newVersion); }
    public boolean isOpen() { return database.isOpen(); }
    public boolean isReadOnly() { return database.isReadOnly(); }
    public boolean inTransaction() { return database.inTransaction(); }
    public boolean isDbLockedByCurrentThread() { return database.isDbLockedByCurrentThread(); }
    @SuppressWarnings("deprecation")
    public boolean isDbLockedByOtherThreads() { return database.isDbLockedByOtherThreads(); }
    public void beginTransaction() { database.beginTransaction(); }
    public void setTransactionSuccessful() { database.setTransactionSuccessful(); }
    public void endTransaction() { database.endTransaction(); }
    public void execSQL(String sql) { database.execSQL(sql); }
    public void execSQL(String sql, Object[] bindArgs) { database.execSQL(sql, bindArgs); }
    public int delete(String table, String whereClause, String[] whereArgs) { return database.delete(table, whereClause, whereArgs); }
    public long insert(String table, String nullColumnHack, ContentValues values) { return database.insert(table, nullColumnHack, values); }
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) { return database.insertOrThrow(table, nullColumnHack, values); }
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }
    public long replace(String table, String nullColumnHack, ContentValues values) { return database.replace(table, nullColumnHack, values); }
    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) { return database.replaceOrThrow(table, nullColumnHack, values); }
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) { return database.update(table, values, whereClause, whereArgs); }
    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        return database.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }
    public Cursor rawQuery(String sql, String[] selectionArgs) { return database.rawQuery(sql, selectionArgs); }
    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
}
