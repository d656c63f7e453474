/*
 * Holds process-wide, replaceable static hooks for SQLite helper builders, module options and leak
 * watching, each with a fallback when none is set. The SQLite and options getters install a
 * default the first time they find their field null, so a setter called later replaces that
 * default. Leak watching always goes through one shared delegate object, so callers may hold it
 * before a real helper is registered.
 */
package unnamed;

import android.alibaba.support.crash.LeakHelper;
import android.alibaba.support.injection.ISQLiteInjection;
import android.alibaba.support.injection.OptionsInjection;
import android.content.Context;
import android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper;

import androidx.annotation.NonNull;

/**
 * Util to get {@link LeakHelper} and {@link ISQLiteInjection}
 */
public class InjectionRegistry {

    public static ISQLiteInjection sqliteInjection;

    public static OptionsInjection optionsInjection;

    public static ISQLiteInjection getSqliteInjection() {
        if (sqliteInjection == null) {
            sqliteInjection =  new PersonalSqliteInjection();
        }
        return sqliteInjection;
    }

    public static void setSqliteInjection(ISQLiteInjection injection) {
        sqliteInjection = injection;
    }

    public static void setLeakHelper(LeakHelper helper){
        // Swaps the target inside the shared delegate instead of replacing it, so a LeakHelper
        // handed out earlier forwards to the new helper.
        LeakHelperDelegate.instance.delegate = helper;
    }

    /**
     * Ignores context and returns the shared delegate, which does nothing while no helper is set.
     */
    public static LeakHelper getLeakHelper(Context context) {
        return LeakHelperDelegate.instance;
    }

    public static OptionsInjection getOptionsInjection() {
        if (optionsInjection == null) {
            optionsInjection = DefaultOptionsInjection.sInstance;
        }
        return optionsInjection;
    }

    public static void setOptionsInjection(OptionsInjection optionsInjection) {
        InjectionRegistry.optionsInjection = optionsInjection;
    }

    public static ISQLiteOpenHelper.Builder getSQLiteOpenHelperBuilder(){
        return getSqliteInjection().getSQLiteOpenHelperBuilder();
    }

    public static ISQLiteOpenHelper.Builder getPersonalSQLiteOpenHelperBuilder(){
        return getSqliteInjection().getPersonalSQLiteOpenHelperBuilder();
    }

    public static class LeakHelperDelegate implements LeakHelper {

        public static LeakHelperDelegate instance = new LeakHelperDelegate();

        public LeakHelper delegate = null;

        @Override
        public void init(Context context) {
            if (delegate != null) delegate.init(context);
        }

        @Override
        public void watch(Object watchedReference) {
            if (delegate != null) delegate.watch(watchedReference);
        }
    }

    /**
     * Falls back to the default injection's options when the current injection returns null, which
     * is what backs the NonNull promise.
     */
    @NonNull
    public static SupportModuleOptions getSupportModuleOptions() {
        SupportModuleOptions options = getOptionsInjection().getSupportModuleOptions();
        return options == null ? DefaultOptionsInjection.sInstance.getSupportModuleOptions() : options;
    }

}
