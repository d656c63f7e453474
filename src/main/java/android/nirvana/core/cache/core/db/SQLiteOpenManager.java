/*
 * Keeps a process-wide list of table declarations and creates their tables in the database that a
 * subclass opens through an ISQLiteOpenHelper builder. The manager passes itself to the builder as
 * the helper's callback. When the helper creates or upgrades the file, onPostCreate and
 * onPostUpgrade run every registered declaration through createTableSql and execute the resulting
 * CREATE TABLE IF NOT EXISTS statements. A declaration registered while a manager is open and
 * enabled gets its tables at once; otherwise it waits in the list. The remaining methods pass
 * queries, writes and transaction calls through to getDatabase().
 */
package android.nirvana.core.cache.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nirvana.core.cache.annotation._DB_TABLE;
import android.nirvana.core.cache.core.db.database.IDatabase;
import android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app database: opened through a helper builder, with every declared table created in it
 * (tables declared after the open are created at once).
 */
public abstract class SQLiteOpenManager implements ISQLiteOpenHelper.Callback {
    private static final String TAG = "SQLiteOpenManager";
    /**
     * Shared by every manager and guarded by synchronizing on the list itself; it only grows, and
     * a declaration already in it (by equals) is refused.
     */
    private static final List<ApiTableClazzDeclare> sDeclares = new ArrayList<>();

    private final ISQLiteOpenHelper mHelper;

    protected SQLiteOpenManager(Context context, ISQLiteOpenHelper.Builder builder, String dbName, int dbVersion) {
        // The helper is built with this manager as its callback, so the helper's create and
        // upgrade hooks reach createDeclaredTables.
        mHelper = builder.setContext(context).setName(dbName).setVersion(dbVersion).setCallback(this).build();
    }

    /**
     * The open database manager, or null while none is open.
     */
    public static SQLiteOpenManager getInstance() {
        return DatabaseManager.getInstance();
    }

    public abstract boolean isEnabled();

    /**
     * Keeps the declaration for databases opened later and creates its tables in the open one.
     */
    public static void registerTableDeclare(ApiTableClazzDeclare declare) {
        // Only the check and the add are locked; table creation below runs outside the lock, so
        // registering never waits on database work held under it.
        synchronized (sDeclares) {
            if (declare == null || sDeclares.contains(declare)) {
                return;
            }
            sDeclares.add(declare);
        }
        SQLiteOpenManager manager = getInstance();
        if (manager != null && manager.isEnabled()) {
            // When no manager is open or it is disabled, nothing is created now; the declaration
            // is picked up by the next create or upgrade hook.
            createTables(manager.getDatabase(), declare);
        }
    }

    public IDatabase getDatabase() {
        return mHelper.getDatabase();
    }

    @Override
    public void onPostConfigure(IDatabase database) {
    }

    @Override
    public void onPostCreate(IDatabase database) {
        createDeclaredTables(database);
    }

    @Override
    public void onPostUpgrade(IDatabase database, int oldVersion, int newVersion) {
        // Every statement is CREATE TABLE IF NOT EXISTS, so an upgrade adds only missing tables; a
        // column added to a class is not added to a table that already exists.
        createDeclaredTables(database);
    }

    private static void createDeclaredTables(IDatabase database) {
        List<ApiTableClazzDeclare> declares;
        synchronized (sDeclares) {
            // The copy lets the loop run SQL without holding the lock, and a concurrent
            // registerTableDeclare cannot change the list while it is being walked.
            declares = new ArrayList<>(sDeclares);
        }
        for (ApiTableClazzDeclare declare : declares) {
            createTables(database, declare);
        }
    }

    private static void createTables(IDatabase database, ApiTableClazzDeclare declare) {
        List<Class<?>> classes = declare.getTableClazzDeclare();
        if (classes == null) {
            return;
        }
        for (Class<?> cls : classes) {
            String sql = createTableSql(cls);
            if (sql != null) {
                database.execSQL(sql);
            }
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS for a table class: a row id plus one untyped column per String
     * constant (the constant's value is the column name).
     */
    static String createTableSql(Class<?> cls) {
        _DB_TABLE table = cls.getAnnotation(_DB_TABLE.class);
        if (table == null || TextUtils.isEmpty(table.name())) {
            return null;
        }
        Set<String> columns = new LinkedHashSet<>();
        for (Field field : cls.getDeclaredFields()) {
            // Only static String fields count, final or not; instance fields and fields of other
            // types are skipped.
            if (field.getType() != String.class || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                // Lets private constants be read; get(null) works because the field is static.
                field.setAccessible(true);
                String column = (String) field.get(null);
                // Empty values, "_id" (already the primary key) and a constant holding the table
                // name are left out, and the set drops repeats. For @_DB_TABLE(name = "user") with
                // TABLE = "user", NAME = "name" and ALIAS = "name", the result is CREATE TABLE IF
                // NOT EXISTS user (_id INTEGER PRIMARY KEY AUTOINCREMENT, name).
                if (!TextUtils.isEmpty(column) && !"_id".equals(column) && !column.equals(table.name())) {
                    columns.add(column);
                }
            } catch (IllegalAccessException e) {
                Log.w(TAG, "column not readable: " + field, e);
            }
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name())
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        // Columns get no type, which SQLite accepts, and come in the order getDeclaredFields
        // returned the fields.
        for (String column : columns) {
            sql.append(", ").append(column);
        }
        return sql.append(')').toString();
    }

    public Cursor rawQuery(String sql) {
        return getDatabase().rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getDatabase().rawQuery(sql, selectionArgs);
    }

    public Cursor rawQueryWithArgs(String sql, String[] selectionArgs) {
        return getDatabase().rawQuery(sql, selectionArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Updates the rows matching whereClause; when there is no clause or no row matches, inserts.
     *
     * @return the number of rows updated, or the new row id (-1 when the insert failed)
     */
    public long insertOrUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // TextUtils.isEmpty also covers null, so a missing clause goes straight to insert; with
        // "id=?" matching no row, update returns 0 and the new row id is returned instead.
        if (!TextUtils.isEmpty(whereClause)) {
            int updated = getDatabase().update(table, values, whereClause, whereArgs);
            if (updated > 0) {
                return updated;
            }
        }
        return getDatabase().insert(table, null, values);
    }

    public long saveOrUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return insertOrUpdate(table, values, whereClause, whereArgs);
    }

    public void beginTransaction() {
        // With the platform helper the order is beginTransaction, then setTransactionSuccessful
        // once the work succeeded, then endTransaction in a finally block; without the middle call
        // the changes are rolled back.
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }
}
