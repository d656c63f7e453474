/*
 * Keeps one shared DatabaseManager. init stores the context, name, version and builder in static
 * fields, then creates the instance, whose constructor hands those fields to SQLiteOpenManager.
 */
package android.nirvana.core.cache.core.db;

import android.content.Context;
import android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper;

/**
 * 从事数据库操作的管理类
 */
public class DatabaseManager extends SQLiteOpenManager {

    public static Context context;
    public static ISQLiteOpenHelper.Builder builder;
    public static String dbName = "db.db";
    public static int dbVersion = 99;

    public static DatabaseManager instance;

    @Override
    public boolean isEnabled() {
        return true;
    }

    public static void resetInstance() {
        DatabaseManager.instance = null;
    }

    public static void init(Context context, String dbName, int dbVersion, ISQLiteOpenHelper.Builder builder) {
        // A null context keeps the one stored before; name, version and builder are replaced on
        // every call.
        if (context != null)
            DatabaseManager.context = context;
        DatabaseManager.dbName = dbName;
        DatabaseManager.dbVersion = dbVersion;
        DatabaseManager.builder = builder;

        instance = new DatabaseManager();
    }

    public DatabaseManager() {
        super(context, builder, dbName, dbVersion);
    }

    public static DatabaseManager getInstance() {
        // Gives null before init has stored a context, or after resetInstance; no instance is
        // created here.
        if (context == null) return null;

        if (instance == null) return null;

        return instance;
    }

}
