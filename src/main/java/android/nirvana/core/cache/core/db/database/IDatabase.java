/*
 * Lists the SQLiteDatabase operations the cache layer uses, so callers such as SQLiteOpenManager
 * can work on any engine that implements it. Its overloads mirror the platform's, and
 * DefaultSQLiteOpenHelper forwards each call unchanged, keeping the platform's conventions such as
 * -1 from insert on failure and the affected row count from update and delete.
 */
package android.nirvana.core.cache.core.db.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

/**
 * An open SQLite database, whatever engine is behind it.
 */
public interface IDatabase {

    void enableWriteAheadLogging();

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    /**
     * True while the calling thread has a transaction open on this database.
     */
    boolean inTransaction();

    int delete(String table, String whereClause, String[] whereArgs);

    void execSQL(String sql) throws SQLException;

    void execSQL(String sql, Object[] bindArgs) throws SQLException;

    String getPath();

    long insert(String table, String nullColumnHack, ContentValues values);

    long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException;

    long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm);

    boolean isDbLockedByCurrentThread();

    boolean isDbLockedByOtherThreads();

    boolean isOpen();

    boolean isReadOnly();

    /**
     * True when the file's stored version is lower than newVersion.
     */
    boolean needUpgrade(int newVersion);

    Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy, String limit);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                 String having, String sortOrder);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                 String having, String sortOrder, String limit);

    /**
     * @param where extra condition appended to the WHERE clause
     */
    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                 String having, String sortOrder, String limit, String where);

    /**
     * selectionArgs bind the ? placeholders in order; null means the statement has none.
     */
    Cursor rawQuery(String sql, String[] selectionArgs);

    long replace(String table, String nullColumnHack, ContentValues initialValues);

    long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) throws SQLException;

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm);
}
