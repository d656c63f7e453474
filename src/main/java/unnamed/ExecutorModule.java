package unnamed;

import com.google.android.datatransport.runtime.dagger.Module;
import com.google.android.datatransport.runtime.dagger.Provides;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

/**
 * Dagger module that defines the executor on which background work is performed.
 */
@Module
public abstract class ExecutorModule {

    /**
     * Backs the executor with a single thread, so work runs one task at a time in submission
     * order. A failing task is logged rather than killing the thread.
     */
    @Provides
    @Singleton
    public static Executor provideExecutor() {
        return new ExceptionSafeExecutor(Executors.newSingleThreadExecutor());
    }
}
