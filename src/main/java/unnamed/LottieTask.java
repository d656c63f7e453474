/*
 * Runs a callable that yields a LottieResult once, either at construction on the calling thread or
 * on a shared cached thread pool, and hands its value or exception to listeners. setResult stores
 * the result and posts delivery to the main looper. There, success listeners get a non-null value,
 * and otherwise failure listeners get the exception. Listeners added after the result exists are
 * called at once on the adding thread and are also kept. Listener sets and notification share the
 * instance lock.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class LottieTask<T> {
  /**
   * A non-final static, so assigning it changes where later tasks run; tasks already submitted
   * stay where they were sent.
   */
  public static Executor EXECUTOR = Executors.newCachedThreadPool();

  /**
   * LinkedHashSet keeps listeners in insertion order and ignores adding the same listener twice.
   */
  public final Set<LottieListener<T>> successListeners = new LinkedHashSet<>(1);
  public final Set<LottieListener<Throwable>> failureListeners = new LinkedHashSet<>(1);
  public final Handler handler = new Handler(Looper.getMainLooper());

  @Nullable public volatile LottieResult<T> result = null;

  @RestrictTo(RestrictTo.Scope.LIBRARY)
  public LottieTask(Callable<LottieResult<T>> runnable) {
    this(runnable, false);
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY)
  public LottieTask(Callable<LottieResult<T>> runnable, boolean runNow) {
    // With runNow the callable runs synchronously, and anything it throws, errors included,
    // becomes a failure result.
    if (runNow) {
      try {
        setResult(runnable.call());
      } catch (Throwable e) {
        setResult(new LottieResult<T>(e));
      }
    } else {
      EXECUTOR.execute(new ResultFuture(runnable));
    }
  }

  public synchronized LottieTask<T> addSuccessListener(LottieListener<T> listener) {
    if (result != null && result.getValue() != null) {
      listener.onResult(result.getValue());
    }
    successListeners.add(listener);
    return this;
  }

  public synchronized LottieTask<T> removeSuccessListener(LottieListener<T> listener) {
    successListeners.remove(listener);
    return this;
  }

  public synchronized LottieTask<T> addFailureListener(LottieListener<Throwable> listener) {
    if (result != null && result.getException() != null) {
      listener.onResult(result.getException());
    }
    failureListeners.add(listener);
    return this;
  }

  public synchronized LottieTask<T> removeFailureListener(LottieListener<Throwable> listener) {
    failureListeners.remove(listener);
    return this;
  }

  /**
   * A second call throws IllegalStateException, so each task gets one result. Delivery happens
   * later on the main thread, not inside this call.
   */
  public final void setResult(@Nullable LottieResult<T> result) {
    if (this.result != null) {
      throw new IllegalStateException("A task may only be set once.");
    }
    this.result = result;
    notifyResultListeners();
  }

  public final synchronized void notifySuccessListeners(T value) {
    // Allows adding/removing listeners inside of the callbacks while iterating.
    ArrayList<LottieListener<T>> listeners = new ArrayList<>(successListeners);
    for (LottieListener<T> l : listeners) {
      l.onResult(value);
    }
  }


  public final synchronized void notifyFailureListeners(Throwable e) {
    // Allows adding/removing listeners inside of the callbacks while iterating.
    List<LottieListener<Throwable>> listeners = new ArrayList<>(failureListeners);
    // With no failure listeners, the error is only logged as a warning, not rethrown.
    if (listeners.isEmpty()) {
      com.airbnb.lottie.utils.Logger.warning("Lottie encountered an error but no failure listener was added:", e);
      return;
    }

    for (LottieListener<Throwable> l : listeners) {
      l.onResult(e);
    }
  }

  public final void notifyResultListeners() {

    handler.post(() -> {
      if (result == null) {
        return;
      }

      LottieResult<T> result = this.result;
      if (result.getValue() != null) {
        notifySuccessListeners(result.getValue());
      } else {
        notifyFailureListeners(result.getException());
      }
    });
  }

  public class ResultFuture extends FutureTask<LottieResult<T>> {

    public ResultFuture(Callable<LottieResult<T>> callable) {
      super(callable);
    }

    @Override
    public void done() {
      // A cancelled future sets no result, so no listener is called.
      if (isCancelled()) {
        // We don't need to bother the listeners if the task is cancelled.
        return;
      }

      try {
        // An exception from the callable arrives wrapped in ExecutionException, and that wrapper
        // is what failure listeners receive.
        LottieTask.this.setResult(get());
      } catch (InterruptedException | ExecutionException e) {
        LottieTask.this.setResult(new LottieResult<T>(e));
      }
    }
  }
}
