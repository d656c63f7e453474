/*
 * Builds one DAO for each of the seven contact tables for a single session. Each DAO gets its own
 * copy of the master's config, set to the requested identity scope. Each DAO is also registered
 * under its entity class so greenDAO's generic session methods find it. The getters hand out these
 * same instances for the session's life.
 */
package com.alibaba.newcontact.db.dao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session of the contact store: one DAO per table, sharing the identity scope of the given type.
 */
public class DaoSession extends AbstractDaoSession {

    private final NContactDao nContactDao;
    private final NRelationDao nRelationDao;
    private final NBlackDao nBlackDao;
    private final NTagRelationDao nTagRelationDao;
    private final NGroupDao nGroupDao;
    private final NTagDao nTagDao;
    private final NTableVersionDao nTableVersionDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        nContactDao = new NContactDao(config(daoConfigMap, NContactDao.class, type), this);
        nRelationDao = new NRelationDao(config(daoConfigMap, NRelationDao.class, type), this);
        nBlackDao = new NBlackDao(config(daoConfigMap, NBlackDao.class, type), this);
        nTagRelationDao = new NTagRelationDao(config(daoConfigMap, NTagRelationDao.class, type), this);
        nGroupDao = new NGroupDao(config(daoConfigMap, NGroupDao.class, type), this);
        nTagDao = new NTagDao(config(daoConfigMap, NTagDao.class, type), this);
        nTableVersionDao = new NTableVersionDao(config(daoConfigMap, NTableVersionDao.class, type), this);
        // Maps entity class to DAO, so session-level calls such as insert or load given an
        // NContact go to nContactDao.
        registerDao(NContact.class, nContactDao);
        registerDao(NRelation.class, nRelationDao);
        registerDao(NBlack.class, nBlackDao);
        registerDao(NTagRelation.class, nTagRelationDao);
        registerDao(NGroup.class, nGroupDao);
        registerDao(NTag.class, nTagDao);
        registerDao(NTableVersion.class, nTableVersionDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> map,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning gives this session its own config, so initIdentityScope sets a fresh scope
        // without touching the master's config or other sessions. A DAO class missing from the
        // master map makes get return null and clone throw NullPointerException.
        DaoConfig config = map.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public NContactDao getNContactDao() {
        return nContactDao;
    }

    public NRelationDao getNRelationDao() {
        return nRelationDao;
    }

    public NBlackDao getNBlackDao() {
        return nBlackDao;
    }

    public NTagRelationDao getNTagRelationDao() {
        return nTagRelationDao;
    }

    public NGroupDao getNGroupDao() {
        return nGroupDao;
    }

    public NTagDao getNTagDao() {
        return nTagDao;
    }

    public NTableVersionDao getNTableVersionDao() {
        return nTableVersionDao;
    }
}
