package android.nirvana.ext.parallels;

import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.InvokeHandler;
import android.nirvana.core.bus.route.ObservableBefore;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import unnamed.Result3;
import unnamed.RouteRequest;

/**
 * A before that starts loading the target page's data while the route goes on, so the page finds
 * it (or its error) waiting when it observes this before by id.
 */
public abstract class BaseParallelBefore<T> implements ObservableBefore<T> {
    private final MutableLiveData<Result3<T>> result = new MutableLiveData<>();

    /**
     * Loads the data for the route url; runs off the main thread.
     */
    public abstract T getDataSync(String url) throws Exception;

    @Override
    public void before(InvokeHandler h, RouteRequest target) {
        final String url = target.getUrl();
        TaskFactory.forJob(() -> {
            try {
                result.postValue(Result3.success(getDataSync(url)));
            } catch (Exception e) {
                result.postValue(Result3.error(String.valueOf(e.getMessage())));
            }
            return null;
        }).execute();
        h.invokeNext(target);
    }

    @Override
    public void observer(LifecycleOwner lifecycleOwner, Observer<Result3<T>> observer) {
        result.observe(lifecycleOwner, observer);
    }
}
