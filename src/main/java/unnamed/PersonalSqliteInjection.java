/*
 * Supplies two SQLite open-helper builders that are each created on first request and then reused:
 * an encrypted one whose password is read from the cipher helper's data store, and a default one.
 */
package unnamed;

import android.alibaba.support.injection.ISQLiteInjection;
import android.alibaba.support.security.CipherHelper;
import android.nirvana.core.cache.core.db.database.DefaultSQLiteOpenHelper;
import android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper;

public class PersonalSqliteInjection implements ISQLiteInjection {

    @Override
    public ISQLiteOpenHelper.Builder getPersonalSQLiteOpenHelperBuilder() {
        if (personalBuilder == null) {
            // The password is read only on this first call, so later changes to that stored entry
            // do not reach the cached builder.
            personalBuilder = new EncryptedSqliteOpenHelper.Builder().setPassword2(CipherHelper.getInstance().getDataStore().getData("_74147"));
        }
        return personalBuilder;
    }

    @Override
    public ISQLiteOpenHelper.Builder getSQLiteOpenHelperBuilder() {
        if (defaultBuilder == null) {
            defaultBuilder = new DefaultSQLiteOpenHelper.Builder();
        }
        return defaultBuilder;
    }

    public ISQLiteOpenHelper.Builder personalBuilder;
    public ISQLiteOpenHelper.Builder defaultBuilder;
}
