package unnamed;

import java.util.concurrent.Callable;

import org.greenrobot.greendao.annotation.apihint.Experimental;
import org.greenrobot.greendao.annotation.apihint.Internal;

import rx.Observable;
import rx.Scheduler;

@Internal
public class SchedulerWrapper {

    public final Scheduler scheduler;

    /**
     * Leaves scheduler null, so applyScheduler and fromCallableOnScheduler add no subscribeOn.
     */
    public SchedulerWrapper() {
        scheduler = null;
    }

    @Experimental
    public SchedulerWrapper(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Returns the custom scheduler or null if none is set.
     */
    @Experimental
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Act like {@link ObservableUtils#fromCallable(Callable)} but apply scheduler if it exists.
     */
    public <R> Observable<R> fromCallableOnScheduler(Callable<R> callable) {
        return applyScheduler(ObservableUtils.fromCallable(callable));
    }

    /**
     * Apply scheduler on given Observable if it exists.
     */
    public <R> Observable<R> applyScheduler(Observable<R> observable) {
        // With no scheduler the observable is returned unchanged, so it subscribes on whichever
        // thread subscribes to it.
        return scheduler != null ? observable.subscribeOn(scheduler) : observable;
    }
}
