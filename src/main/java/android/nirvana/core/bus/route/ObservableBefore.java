package android.nirvana.core.bus.route;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import unnamed.ParallelDataResult;

/**
 * RouteEntry keeps one shared instance per id; a later class with the same id replaces the earlier
 * one.
 */
public interface ObservableBefore<T> extends Before {

    /**
     * Before id, used to find the before instance with the same id.
     *
     * @return ObservableBefore id
     */
    String getId();

    void observer(LifecycleOwner lifecycleOwner, Observer<ParallelDataResult<T>> observer);
}
