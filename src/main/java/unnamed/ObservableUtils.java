/*
 * Builds RxJava Observables from Callables for GreenDAO.
 */
package unnamed;

import java.util.concurrent.Callable;

import org.greenrobot.greendao.annotation.apihint.Internal;

import rx.Observable;
import rx.functions.Func0;

/**
 * Utilities for GreenDAO to create Observables.
 */
@Internal
public class ObservableUtils {
    /**
     * Defers the call to subscription time, so the callable runs once per subscriber; its result
     * is emitted through just, and any thrown Exception becomes an error emission instead of
     * escaping.
     */
    @Internal
    public static <T> Observable<T> fromCallable(final Callable<T> callable) {
        return Observable.defer(new Func0<Observable<T>>() {
            @Override
            public Observable<T> call() {
                try {
                    T result = callable.call();
                    return Observable.just(result);
                } catch (Exception e) {
                    return Observable.error(e);
                }
            }
        });
    }
}
