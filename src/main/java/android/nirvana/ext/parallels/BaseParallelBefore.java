package android.nirvana.ext.parallels;

import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.InvokeHandler;
import android.nirvana.core.bus.route.ObservableBefore;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import unnamed.ParallelDataResult;
import unnamed.RouteRequest;

/**
 * A before that starts loading the target page's data while the route goes on, so the page finds
 * it (or its error) waiting when it observes this before by id.
 */
public abstract class BaseParallelBefore<T> implements ObservableBefore<T> {
    private final MutableLiveData<ParallelDataResult<T>> result = new MutableLiveData<>();

    /**
     * Loads the data for the route url; runs off the main thread.
     */
    public abstract T getDataSync(String url) throws Exception;

    @Override
    public void before(InvokeHandler h, RouteRequest target) {
        final String url = target.getUrl();
        TaskFactory.forJob(() -> {
            try {
                result.postValue(ParallelDataResult.success(getDataSync(url)));
            } catch (Exception e) {
                result.postValue(ParallelDataResult.error(String.valueOf(e.getMessage())));
            }
            return null;
        }).execute();
        h.invokeNext(target);
    }

    @Override
    public void observer(LifecycleOwner lifecycleOwner, Observer<ParallelDataResult<T>> observer) {
        result.observe(lifecycleOwner, observer);
    }
}
