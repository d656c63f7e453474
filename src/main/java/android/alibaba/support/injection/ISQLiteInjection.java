package android.alibaba.support.injection;

import android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper;

/**
 * Supplies the builders of the app's SQLite open helpers: the shared database and the
 * encrypted per-user one.
 */
public interface ISQLiteInjection {

    ISQLiteOpenHelper.Builder getSQLiteOpenHelperBuilder();

    ISQLiteOpenHelper.Builder getPersonalSQLiteOpenHelperBuilder();
}
