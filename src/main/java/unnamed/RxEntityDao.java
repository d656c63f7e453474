/*
 * Wraps an EntityDao so each database operation is returned as an RxJava Observable. Every method
 * puts one DAO call inside a Callable and hands it to fromCallableOnScheduler from
 * SchedulerWrapper, using the scheduler given at construction. Because the call sits inside the
 * Callable, nothing reaches the database while the method builds it. Write methods emit the same
 * entities or array they were given, delete methods emit a null Void, and reads emit what the DAO
 * returns. getDao and daoOf expose the wrapped DAO for direct, blocking calls.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.greendao.annotation.apihint.Experimental;

import rx.Observable;
import rx.Scheduler;

/**
 * Runs the {@link EntityDao} operations as {@link Observable}s.
 *
 * @param <T> entity type
 * @param <K> key type of the entity
 */
@Experimental
public class RxEntityDao<T, K> extends SchedulerWrapper {

    /**
     * Returns the wrapped dao field; the callables below reach the DAO through it with
     * RxEntityDao.this.
     */
    public static <T2, K2> EntityDao<T2, K2> daoOf(RxEntityDao<T2, K2> dao) {
        return dao.dao;
    }

    /**
     * Final, so every Observable from this wrapper works on the same DAO.
     */
    public final EntityDao<T, K> dao;

    @Experimental
    public RxEntityDao(EntityDao<T, K> dao) {
        // Passes a null scheduler to SchedulerWrapper; what that means for threading is decided
        // there.
        this(dao, null);
    }

    @Experimental
    public RxEntityDao(EntityDao<T, K> dao, Scheduler scheduler) {
        // The scheduler, possibly null, is kept by SchedulerWrapper for fromCallableOnScheduler.
        super(scheduler);
        this.dao = dao;
    }

    @Experimental
    public Observable<Iterable<T>> updateAll(final Iterable<T> entities) {
        // An exception from updateInTx is thrown out of call, so how it reaches the subscriber is
        // decided by fromCallableOnScheduler.
        return fromCallableOnScheduler(new Callable<Iterable<T>>() {
            @Override
            public Iterable<T> call() throws Exception {
                // Runs all updates through updateInTx, then emits the very Iterable passed in, so
                // the subscriber gets the input back rather than a fresh copy.
                daoOf(RxEntityDao.this).updateInTx(entities);
                return entities;
            }
        });
    }

    @Experimental
    public Observable<Object[]> updateArray(final T... entities) {
        // The varargs arrive as one array, which is emitted typed as Object[] after updateInTx.
        return fromCallableOnScheduler(new Callable<Object[]>() {
            @Override
            public Object[] call() throws Exception {
                daoOf(RxEntityDao.this).updateInTx(entities);
                return entities;
            }
        });
    }

    @Experimental
    public Observable<Long> count2() {
        return fromCallableOnScheduler(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // The row count is emitted boxed as a Long.
                return daoOf(RxEntityDao.this).count();
            }
        });
    }

    @Experimental
    public Observable<Void> delete2(final T entity) {
        return fromCallableOnScheduler(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // There is nothing useful to return, so the Observable's item is null.
                daoOf(RxEntityDao.this).delete(entity);
                return null;
            }
        });
    }

    @Experimental
    public Observable<Void> deleteAll2() {
        return fromCallableOnScheduler(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Removes every row through deleteAll; the item is null.
                daoOf(RxEntityDao.this).deleteAll();
                return null;
            }
        });
    }

    @Experimental
    public Observable<Void> deleteByKey2(final K key) {
        return fromCallableOnScheduler(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                daoOf(RxEntityDao.this).deleteByKey(key);
                return null;
            }
        });
    }

    /** Deletes the entities with the given keys in one transaction. */
    @Experimental
    public Observable<Void> deleteByKeysInTx(final Iterable<K> keys) {
        return fromCallableOnScheduler(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                daoOf(RxEntityDao.this).deleteByKeyInTx(keys);
                return null;
            }
        });
    }

    /** Deletes the entities with the given keys in one transaction. */
    @Experimental
    public Observable<Void> deleteByKeysArrayInTx(final K... keys) {
        return fromCallableOnScheduler(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                daoOf(RxEntityDao.this).deleteByKeyInTx(keys);
                return null;
            }
        });
    }

    /** Deletes the given entities in one transaction. */
    @Experimental
    public Observable<Void> deleteAllInTx(final Iterable<T> entities) {
        return fromCallableOnScheduler(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                daoOf(RxEntityDao.this).deleteInTx(entities);
                return null;
            }
        });
    }

    /** Deletes the given entities in one transaction. */
    @Experimental
    public Observable<Void> deleteArrayInTx(final T... entities) {
        return fromCallableOnScheduler(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                daoOf(RxEntityDao.this).deleteInTx(entities);
                return null;
            }
        });
    }

    /**
     * Provides access to the DAO methods which do not return {@link Observable}s; calls those synchronously.
     */
    @Experimental
    public EntityDao<T, K> getDao() {
        // Same object that daoOf returns.
        return dao;
    }

    @Experimental
    public Observable<T> insert2(final T entity) {
        return fromCallableOnScheduler(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // The same entity instance is emitted after insert, so any change insert makes to
                // it is visible to the subscriber.
                daoOf(RxEntityDao.this).insert(entity);
                return entity;
            }
        });
    }

    @Experimental
    public Observable<Iterable<T>> insertAllInTx(final Iterable<T> entities) {
        return fromCallableOnScheduler(new Callable<Iterable<T>>() {
            @Override
            public Iterable<T> call() throws Exception {
                daoOf(RxEntityDao.this).insertInTx(entities);
                return entities;
            }
        });
    }

    @Experimental
    public Observable<Object[]> insertArrayInTx(final T... entities) {
        return fromCallableOnScheduler(new Callable<Object[]>() {
            @Override
            public Object[] call() throws Exception {
                daoOf(RxEntityDao.this).insertInTx(entities);
                // insertInTx gets the varargs array, and the same array is emitted as Object[].
                return entities;
            }
        });
    }

    @Experimental
    public Observable<T> insertOrReplace2(final T entity) {
        return fromCallableOnScheduler(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // insertOrReplace is run and the argument is emitted again, as in insert2.
                daoOf(RxEntityDao.this).insertOrReplace(entity);
                return entity;
            }
        });
    }

    @Experimental
    public Observable<Iterable<T>> insertOrReplaceAllInTx(final Iterable<T> entities) {
        return fromCallableOnScheduler(new Callable<Iterable<T>>() {
            @Override
            public Iterable<T> call() throws Exception {
                daoOf(RxEntityDao.this).insertOrReplaceInTx(entities);
                return entities;
            }
        });
    }

    @Experimental
    public Observable<Object[]> insertOrReplaceArrayInTx(final T... entities) {
        return fromCallableOnScheduler(new Callable<Object[]>() {
            @Override
            public Object[] call() throws Exception {
                daoOf(RxEntityDao.this).insertOrReplaceInTx(entities);
                return entities;
            }
        });
    }

    @Experimental
    public Observable<T> load2(final K key) {
        return fromCallableOnScheduler(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Whatever load returns for the key is emitted without a null check here.
                return daoOf(RxEntityDao.this).load(key);
            }
        });
    }

    @Experimental
    public Observable<List<T>> loadAll2() {
        return fromCallableOnScheduler(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                // Emits the whole list that loadAll returns as a single item, not one item per
                // entity.
                return daoOf(RxEntityDao.this).loadAll();
            }
        });
    }

    @Experimental
    public Observable<T> refresh2(final T entity) {
        return fromCallableOnScheduler(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // The passed instance is emitted after refresh, not a newly loaded object.
                daoOf(RxEntityDao.this).refresh(entity);
                return entity;
            }
        });
    }

    @Experimental
    public Observable<T> save2(final T entity) {
        return fromCallableOnScheduler(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // save is called and the argument is emitted again.
                daoOf(RxEntityDao.this).save(entity);
                return entity;
            }
        });
    }

    @Experimental
    public Observable<Iterable<T>> saveAllInTx(final Iterable<T> entities) {
        return fromCallableOnScheduler(new Callable<Iterable<T>>() {
            @Override
            public Iterable<T> call() throws Exception {
                // Works like insertAllInTx but goes through saveInTx; the Iterable given is
                // emitted back.
                daoOf(RxEntityDao.this).saveInTx(entities);
                return entities;
            }
        });
    }

    @Experimental
    public Observable<Object[]> saveArrayInTx(final T... entities) {
        return fromCallableOnScheduler(new Callable<Object[]>() {
            @Override
            public Object[] call() throws Exception {
                daoOf(RxEntityDao.this).saveInTx(entities);
                return entities;
            }
        });
    }

    @Experimental
    public Observable<T> update2(final T entity) {
        return fromCallableOnScheduler(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Single-entity update; emits the same entity after update returns.
                daoOf(RxEntityDao.this).update(entity);
                return entity;
            }
        });
    }
}
