package android.nirvana.core.cache.core.db.database;

import android.content.Context;

/**
 * Opens one database file and tells its callback when the file is configured, created or
 * upgraded.
 */
public interface ISQLiteOpenHelper {

    IDatabase getDatabase();

    interface Callback {
        void onPostConfigure(IDatabase database);

        void onPostCreate(IDatabase database);

        void onPostUpgrade(IDatabase database, int oldVersion, int newVersion);
    }

    interface Builder {
        Builder setContext(Context context);

        Builder setName(String name);

        Builder setVersion(int version);

        Builder setCallback(Callback callback);

        ISQLiteOpenHelper build();
    }
}
