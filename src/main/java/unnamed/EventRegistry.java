package unnamed;

import android.content.Context;
import android.nirvana.core.cache.core.db.ApiTableClazzDeclare;
import android.nirvana.core.cache.core.db.DatabaseManager;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper;

/**
 * Where table declarations are registered and the app database is opened.
 */
public class EventRegistry {
    private static final EventRegistry INSTANCE = new EventRegistry();

    public static EventRegistry getInstance() {
        return INSTANCE;
    }

    public void register(ApiTableClazzDeclare declare) {
        SQLiteOpenManager.registerTableDeclare(declare);
    }

    /**
     * Opens (switches to) the database file name; the declared tables are created in it.
     */
    public void openDatabase(Context context, String name, int version, ISQLiteOpenHelper.Builder builder) {
        DatabaseManager.init(context, name, version, builder);
    }
}
