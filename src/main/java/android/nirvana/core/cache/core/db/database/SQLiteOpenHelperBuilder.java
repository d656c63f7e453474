/*
 * Stores the four settings of ISQLiteOpenHelper.Builder in public fields that a subclass's build()
 * reads directly; each setter returns this, so calls chain.
 */
package android.nirvana.core.cache.core.db.database;

import android.content.Context;

/**
 * Holds what a helper is built from; subclasses build the helper of their engine.
 */
public abstract class SQLiteOpenHelperBuilder implements ISQLiteOpenHelper.Builder {
    public Context context;
    public String name;
    /**
     * Stays 0 until set, and the platform helper rejects a version below 1.
     */
    public int version;
    /**
     * Left null, DefaultSQLiteOpenHelper skips every hook.
     */
    public ISQLiteOpenHelper.Callback callback;

    @Override
    public ISQLiteOpenHelper.Builder setContext(Context context) {
        this.context = context;
        return this;
    }

    @Override
    public ISQLiteOpenHelper.Builder setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ISQLiteOpenHelper.Builder setVersion(int version) {
        this.version = version;
        return this;
    }

    @Override
    public ISQLiteOpenHelper.Builder setCallback(ISQLiteOpenHelper.Callback callback) {
        this.callback = callback;
        return this;
    }
}
