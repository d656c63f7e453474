/*
 * Holds a database, a schema version and a map from DAO class to its DaoConfig; subclasses
 * register their DAO classes and build sessions from that map through newSession.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public abstract class DaoSessionManager {
    protected final Database db;
    protected final int schemaVersion;
    protected final Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap;

    public DaoSessionManager(Database db, int schemaVersion) {
        this.db = db;
        this.schemaVersion = schemaVersion;
        daoConfigMap = new HashMap<>();
    }

    public Database getDatabase() {
        return db;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Builds a DaoConfig for the class against db; registering the same class again replaces the
     * earlier config.
     */
    public void registerDaoClass(Class<? extends AbstractDao<?, ?>> daoClass) {
        DaoConfig daoConfig = new DaoConfig(db, daoClass);
        daoConfigMap.put(daoClass, daoConfig);
    }

    public abstract AbstractDaoSession newSession();

    /**
     * Variant that chooses the identity scope type for the new session.
     */
    public abstract AbstractDaoSession newSession(IdentityScopeType type);
}
