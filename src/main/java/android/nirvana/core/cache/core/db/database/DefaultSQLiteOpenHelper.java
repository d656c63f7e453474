/*
 * Adapts the platform SQLiteOpenHelper to ISQLiteOpenHelper: the platform opens and versions the
 * file, and its onConfigure, onCreate and onUpgrade hooks are forwarded to the callback. Two
 * IDatabase views share one Base that sends reads to readable() and writes to writable().
 * getDatabase returns PlatformDatabase, which asks the helper for the database on every call and
 * so opens it lazily on first use. The hooks instead get an OpeningDatabase around the instance
 * being opened, because asking the helper for a database from inside its own hooks fails. Builder
 * gathers the settings and constructs the helper.
 */
package android.nirvana.core.cache.core.db.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

/**
 * The plain (unencrypted) helper on the platform's SQLite.
 */
public class DefaultSQLiteOpenHelper extends SQLiteOpenHelper implements ISQLiteOpenHelper {
    private final ISQLiteOpenHelper.Callback callback;
    /**
     * Created once and returned by every getDatabase call; it holds no database itself and reaches
     * back to this helper for one on each operation.
     */
    private final IDatabase database = new PlatformDatabase();

    public DefaultSQLiteOpenHelper(Context context, String name, int version, ISQLiteOpenHelper.Callback callback) {
        // A null cursor factory selects the platform's default cursors; the platform constructor
        // rejects a version below 1.
        super(context, name, null, version);
        this.callback = callback;
    }

    @Override
    public IDatabase getDatabase() {
        return database;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // With no callback the hooks do nothing, so a caller relying on them gets no tables
        // created.
        if (callback != null) {
            callback.onPostConfigure(new OpeningDatabase(db));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (callback != null) {
            // The platform runs onCreate and onUpgrade inside a transaction it opens, so
            // statements the callback runs commit or roll back together with the open.
            callback.onPostCreate(new OpeningDatabase(db));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (callback != null) {
            callback.onPostUpgrade(new OpeningDatabase(db), oldVersion, newVersion);
        }
    }

    public static class Builder extends SQLiteOpenHelperBuilder {
        @Override
        public ISQLiteOpenHelper build() {
            // Reads the builder's public fields as they were left; none is checked here, so an
            // unset context or version reaches the platform constructor as is.
            return new DefaultSQLiteOpenHelper(context, name, version, callback);
        }
    }

    /**
     * The database while the helper opens it; it must not be reopened through the helper.
     */
    private static final class OpeningDatabase extends Base {
        /**
         * Both readable() and writable() return this one instance, so every read and write made
         * inside a hook goes to the database being opened.
         */
        private final SQLiteDatabase db;

        OpeningDatabase(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        SQLiteDatabase readable() {
            return db;
        }

        @Override
        SQLiteDatabase writable() {
            return db;
        }
    }

    private final class PlatformDatabase extends Base {
        @Override
        SQLiteDatabase readable() {
            // Each call goes through the helper, which opens the file on first use and reuses the
            // open instance after; that first call is where onConfigure, onCreate or onUpgrade
            // run.
            return getReadableDatabase();
        }

        @Override
        SQLiteDatabase writable() {
            return getWritableDatabase();
        }
    }

    /**
     * Forwards every operation: getPath, needUpgrade, the query methods and rawQuery use
     * readable(), everything else uses writable(), including state checks such as isOpen and
     * inTransaction, so on PlatformDatabase even those open the file for writing.
     */
    private abstract static class Base implements IDatabase {
        abstract SQLiteDatabase readable();

        abstract SQLiteDatabase writable();

        @Override public void enableWriteAheadLogging() { writable().enableWriteAheadLogging(); }
        @Override public void beginTransaction() { writable().beginTransaction(); }
        @Override public void setTransactionSuccessful() { writable().setTransactionSuccessful(); }
        @Override public void endTransaction() { writable().endTransaction(); }
        @Override public boolean inTransaction() { return writable().inTransaction(); }
        @Override public int delete(String table, String whereClause, String[] whereArgs) { return writable().delete(table, whereClause, whereArgs); }
        @Override public void execSQL(String sql) throws SQLException { writable().execSQL(sql); }
        @Override public void execSQL(String sql, Object[] bindArgs) throws SQLException { writable().execSQL(sql, bindArgs); }
        @Override public String getPath() { return readable().getPath(); }
        @Override public long insert(String table, String nullColumnHack, ContentValues values) { return writable().insert(table, nullColumnHack, values); }
        @Override public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException { return writable().insertOrThrow(table, nullColumnHack, values); }
        @Override public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) { return writable().insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm); }
        @Override public boolean isDbLockedByCurrentThread() { return writable().isDbLockedByCurrentThread(); }
        @Override public boolean isDbLockedByOtherThreads() { return writable().isDbLockedByOtherThreads(); }
        @Override public boolean isOpen() { return writable().isOpen(); }
        @Override public boolean isReadOnly() { return writable().isReadOnly(); }
        @Override public boolean needUpgrade(int newVersion) { return readable().needUpgrade(newVersion); }

        @Override
        public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy, String limit) {
            return readable().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                            String having, String sortOrder) {
            return readable().query(table, columns, selection, selectionArgs, groupBy, having, sortOrder);
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                            String having, String sortOrder, String limit) {
            return readable().query(table, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                            String having, String sortOrder, String limit, String where) {
            // appendWhere adds where as raw SQL, not bound, and the builder joins it to selection
            // with AND: where "deleted=0" and selection "name=?" give WHERE (deleted=0) AND
            // (name=?). An empty where leaves only selection.
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(table);
            if (!TextUtils.isEmpty(where)) {
                builder.appendWhere(where);
            }
            return builder.query(readable(), columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
        }

        @Override public Cursor rawQuery(String sql, String[] selectionArgs) { return readable().rawQuery(sql, selectionArgs); }
        @Override public long replace(String table, String nullColumnHack, ContentValues initialValues) { return writable().replace(table, nullColumnHack, initialValues); }
        @Override public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) throws SQLException { return writable().replaceOrThrow(table, nullColumnHack, initialValues); }
        @Override public int update(String table, ContentValues values, String whereClause, String[] whereArgs) { return writable().update(table, values, whereClause, whereArgs); }
        @Override public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) { return writable().updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm); }
    }
}
