/*
 * Opens a password-protected SQLite database with write-ahead logging and exposes it through the
 * IDatabase interface. The open-helper hooks hand each database they receive to attachDatabase,
 * which caches it in writableDatabase. The two get*Database overrides return that cached database
 * while it is open, and only otherwise fall back to the superclass. getDatabase lazily creates a
 * single DatabaseWrapper that sends every IDatabase call back through those overrides. The Builder
 * creates a helper and installs the callback that receives the configure, create and upgrade
 * hooks.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.nirvana.core.cache.core.db.database.IDatabase;
import android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper;
import android.text.TextUtils;

import com.alibaba.sqlcrypto.sqlite.SQLiteDatabase;
import com.alibaba.sqlcrypto.sqlite.SQLiteOpenHelper;
import com.alibaba.sqlcrypto.sqlite.SQLiteQueryBuilder;

/**
 * SQLiteOpenHelper implements 【Encrypted】 sqlite feature
 */
public class EncryptedSqliteOpenHelper extends SQLiteOpenHelper implements ISQLiteOpenHelper {
    /**
     * Must be set before the database is first opened to receive the configure, create and upgrade
     * hooks, and onOpen calls no callback.
     */
    public ISQLiteOpenHelper.Callback callback;
    /**
     * databaseLock guards replacing writableDatabase in attachDatabase, and wrapperLock guards the
     * one-time creation of databaseWrapper.
     */
    public final Object databaseLock = new Object();
    public final Object wrapperLock = new Object();
    public SQLiteDatabase writableDatabase;
    public volatile IDatabase databaseWrapper;

    public EncryptedSqliteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String password) {
        super(context, name, factory, version);
        // The password and write-ahead logging are set here, before this helper opens any
        // database.
        setPassword(password);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Set ISQLiteOpenHelper callbacks once you get ISQLiteOpenHelper.
     */
    public void setCallback(ISQLiteOpenHelper.Callback callback) {
        this.callback = callback;
    }

    /**
     * With assert2 true the given database replaces the cached one, as in onCreate and onUpgrade.
     * With false it is cached only when nothing is cached yet, as in onConfigure and onOpen. The
     * shared wrapper is returned either way.
     */
    public final IDatabase attachDatabase(SQLiteDatabase db, boolean assert2) {
        synchronized (databaseLock) {
            if (assert2) {
                this.writableDatabase = db;
            } else if (this.writableDatabase == null) {
                this.writableDatabase = db;
            }
        }
        return getDatabase();
    }

    /**
     * return a {@link IDatabase} instance backed by this helper.
     */
    @Override
    public IDatabase getDatabase() {
        // The volatile field lets threads skip the lock once the wrapper exists, and the locked
        // recheck keeps it to one instance.
        if (this.databaseWrapper == null) {
            synchronized (wrapperLock) {
                if (this.databaseWrapper == null) {
                    this.databaseWrapper = new DatabaseWrapper(this);
                }
            }
        }
        return this.databaseWrapper;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // The cached database is returned even when it is read-only, because reads need no write
        // access.
        if (this.writableDatabase != null && this.writableDatabase.isOpen()) {
            return this.writableDatabase;
        }
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // A closed or read-only cached database is not reused, and the superclass result replaces
        // it in the cache.
        if (this.writableDatabase != null && this.writableDatabase.isOpen()
                && !this.writableDatabase.isReadOnly()) {
            return this.writableDatabase;
        }
        this.writableDatabase = super.getWritableDatabase();
        return this.writableDatabase;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Each hook attaches the database before its callback runs. IDatabase calls made inside
        // the callback are then served by this database through the cached-database checks, not by
        // a new superclass open.
        IDatabase database = attachDatabase(db, false);
        if (callback != null) {
            callback.onPostConfigure(database);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        IDatabase database = attachDatabase(db, true);
        if (callback != null) {
            callback.onPostCreate(database);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        attachDatabase(db, false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        IDatabase database = attachDatabase(db, true);
        if (callback != null) {
            callback.onPostUpgrade(database, oldVersion, newVersion);
        }
    }

    // Delegates IDatabase calls to the helper's readable / writable databases
    public static class DatabaseWrapper implements IDatabase {

        /**
         * Typed as SQLiteOpenHelper, but calls dispatch to the overrides, so an
         * EncryptedSqliteOpenHelper serves its cached database. Every wrapper method asks the
         * helper again instead of keeping a handle, so a closed database is opened anew on the
         * next call.
         */
        public SQLiteOpenHelper helper;

        public DatabaseLockTracer lockTracer;

        public DatabaseWrapper(SQLiteOpenHelper helper) {
            this.helper = helper;
            // The tracer exists only if tracing was on when the wrapper was built.
            // beginTransaction and endTransaction also read the static flag each time, so their
            // null check covers a flag switched on later.
            if (DatabaseLockTracer.enabled) {
                lockTracer = new DatabaseLockTracer("Encrypt");
                lockTracer.start();
            }
        }

        public SQLiteDatabase getReadableDb(){
            return this.helper.getReadableDatabase();
        }

        public SQLiteDatabase getWritableDb(){
            return this.helper.getWritableDatabase();
        }

        /**
         * Does nothing, since the helper already enables write-ahead logging in its constructor.
         */
        @Override
        public void enableWriteAheadLogging() {
        }


        @Override
        public void beginTransaction() {
            if (DatabaseLockTracer.enabled) {
                if (lockTracer != null) {
                    lockTracer.trackBegin(Thread.currentThread());
                }
            }
            getWritableDb().beginTransaction();
        }

        @Override
        public int delete(String table, String whereClause, String[] whereArgs) {
            return getWritableDb().delete(table, whereClause, whereArgs);
        }

        @Override
        public void endTransaction() {
            if (DatabaseLockTracer.enabled) {
                if (lockTracer != null) {
                    lockTracer.trackEnd(Thread.currentThread());
                }
            }
            getWritableDb().endTransaction();
        }

        @Override
        public void execSQL(String sql) throws SQLException {
            getWritableDb().execSQL(sql);
        }

        @Override
        public String getPath() {
            // getPath, needUpgrade and the query methods use the readable database, which is the
            // cached one while it is open.
            return getReadableDb().getPath();
        }

        @Override
        public boolean inTransaction() {
            return getWritableDb().inTransaction();
        }

        @Override
        public long insert(String table, String nullColumnHack, ContentValues values) {
            return getWritableDb().insert(table, nullColumnHack, values);
        }

        @Override
        public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
            return getWritableDb().insertOrThrow(table, nullColumnHack, values);
        }

        @Override
        public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
            return getWritableDb().insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        }

        @Override
        public boolean isDbLockedByCurrentThread() {
            return getWritableDb().isDbLockedByCurrentThread();
        }

        @Override
        public boolean isDbLockedByOtherThreads() {
            return getWritableDb().isDbLockedByOtherThreads();
        }

        /**
         * Goes through the writable database, so this check and the other state checks may open a
         * writable database.
         */
        @Override
        public boolean isOpen() {
            return getWritableDb().isOpen();
        }

        @Override
        public boolean isReadOnly() {
            return getWritableDb().isReadOnly();
        }

        @Override
        public boolean needUpgrade(int newVersion) {
            return getReadableDb().needUpgrade(newVersion);
        }

        @Override
        public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
            return getReadableDb().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }

        @Override
        public Cursor rawQuery(String sql, String[] selectionArgs) {
            return getReadableDb().rawQuery(sql, selectionArgs);
        }

        @Override
        public long replace(String table, String nullColumnHack, ContentValues initialValues) {
            return getWritableDb().replace(table, nullColumnHack, initialValues);
        }

        @Override
        public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) throws SQLException {
            return getWritableDb().replaceOrThrow(table, nullColumnHack, initialValues);
        }

        @Override
        public void setTransactionSuccessful() {
            getWritableDb().setTransactionSuccessful();
        }

        @Override
        public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
            return getWritableDb().update(table, values, whereClause, whereArgs);
        }

        @Override
        public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
            return getWritableDb().updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
            return getReadableDb().query(table, columns, selection, selectionArgs, groupBy, having, sortOrder);
        }

        @Override
        public void execSQL(String sql, Object[] bindArgs) throws SQLException {
            getWritableDb().execSQL(sql, bindArgs);
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
            return getReadableDb().query(table,columns,selection,selectionArgs,groupBy,having,sortOrder,limit);
        }

        @Override
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String where, String distinct) {
                // The argument named distinct, when non-empty, is appended to the builder's WHERE
                // clause. The argument named where fills the limit position of
                // SQLiteQueryBuilder.query.
                SQLiteQueryBuilder sqLiteQueryBuilder=new SQLiteQueryBuilder();
                sqLiteQueryBuilder.setTables(table);
                if (!TextUtils.isEmpty(distinct)){
                    sqLiteQueryBuilder.appendWhere(distinct);
                }
            return sqLiteQueryBuilder.query(getReadableDb(),columns,selection,selectionArgs,groupBy,having,sortOrder,where);
        }
    }

    /**
     * Builder to build {@link EncryptedSqliteOpenHelper}
     */
    public static class Builder extends android.nirvana.core.cache.core.db.database.SQLiteOpenHelperBuilder {

        /**
         * Passed to the helper's constructor, which sets it before any open.
         */
        public String password;

        public Builder setPassword2(String password) {
            this.password = password;
            return this;
        }

        @Override
        public ISQLiteOpenHelper build() {
            // Each build makes a new helper with no cursor factory, taking context, name, version
            // and callback from the inherited builder fields.
            EncryptedSqliteOpenHelper helper = new EncryptedSqliteOpenHelper(context, name, null,
                    version, password);
            helper.setCallback(callback);
            return helper;
        }
    }
}
