/*
 * Keeps one query builder per thread for a DAO. Each builder is made by the subclass's create()
 * and held weakly in a map keyed by thread id, so unused builders can be garbage collected. A
 * reused builder has its leading parameters reset to defaultValues, so values bound during an
 * earlier use do not carry over. Access to the map is guarded by synchronizing on the map itself.
 */
package unnamed;

import java.lang.ref.WeakReference;
import org.greenrobot.greendao.AbstractDao;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class PooledPerThread<T, Q extends AbstractQueryBuilder<T>> {

    public final AbstractDao<T,?> owner;
    public final String name;

    public final String[] defaultValues;

    public final Map<Long, WeakReference<Q>> instances;

    public PooledPerThread(AbstractDao<T,?> owner, String name, String[] defaultValues) {
        this.owner = owner;
        this.name = name;
        this.defaultValues = defaultValues;
        instances = new HashMap<>();
    }

    public abstract Q create();

    public Q getForCurrentThread() {
        long threadId = Thread.currentThread().getId();
        synchronized (instances) {
            WeakReference<Q> obj = instances.get(threadId);
            Q o = obj != null ? obj.get() : null;
            if (o == null) {
                // Stale entries are swept only when a new builder must be made, which stops ids of
                // threads whose builders were collected from piling up in the map.
                purgeStaleEntries();
                o = create();
                instances.put(threadId, new WeakReference<>(o));
            } else {
                System.arraycopy(defaultValues, 0, o.parameters, 0, defaultValues.length);
            }
            return o;
        }
    }

    public Q getOrReset(Q queryBuilder) {
        // A builder used on its owning thread is reset in place. On any other thread, that
        // thread's own builder is returned instead, so one builder is never handed to two threads.
        if (Thread.currentThread() == queryBuilder.ownerThread) {
            System.arraycopy(defaultValues, 0, queryBuilder.parameters, 0, defaultValues.length);
            return queryBuilder;
        } else {
            return getForCurrentThread();
        }
    }

    public void purgeStaleEntries() {
        synchronized (instances) {
            Iterator<Map.Entry<Long, WeakReference<Q>>> iterator = instances.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, WeakReference<Q>> entry = iterator.next();
                if (entry.getValue().get() == null) iterator.remove();
            }
        }
    }

}
