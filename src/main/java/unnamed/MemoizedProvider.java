/*
 * Caches the first value a wrapped Provider returns and hands it back on every later get, acting
 * as both Provider and Lazy. get uses double-checked locking on the volatile instance field
 * against the UNINITIALIZED sentinel and drops the delegate once a value is stored. The static
 * factories avoid wrapping twice: asLazy returns any delegate that is already Lazy, and
 * wrapProvider returns any delegate that is already a MemoizedProvider.
 */
package unnamed;

import com.google.android.datatransport.runtime.dagger.Lazy;
import com.google.android.datatransport.runtime.dagger.internal.MemoizedSentinel;

import javax.inject.Provider;

public final class MemoizedProvider<T> implements Provider<T>, Lazy<T> {
    /**
     * This sentinel differs from every value a provider can return, so a null result is still
     * cached.
     */
    public static final Object UNINITIALIZED = new Object();
    /**
     * Cleared after the first successful get so the delegate can be garbage collected.
     */
    public volatile Provider<T> provider;
    public volatile Object instance = UNINITIALIZED;

    public MemoizedProvider(Provider<T> provider) {
        this.provider = provider;
    }

    public static <P extends Provider<T>, T> Lazy<T> asLazy(P delegate) {
        return (Lazy<T>) (delegate instanceof Lazy ? (Lazy) delegate : new MemoizedProvider(DaggerPreconditions.requireNonNull(delegate)));
    }

    public static <P extends Provider<T>, T> Provider<T> wrapProvider(P delegate) {
        DaggerPreconditions.requireNonNull(delegate);
        if (delegate instanceof MemoizedProvider) {
            return delegate;
        }
        return new MemoizedProvider<>(delegate);
    }

    @Override
    public T get() {
        // The fast path reads the volatile field once without locking; the second read inside
        // synchronized keeps two threads from both calling the delegate.
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            Object value;
            synchronized (this) {
                value = this.instance;
                if (value == UNINITIALIZED) {
                    // If the delegate throws, instance stays UNINITIALIZED and the provider is
                    // kept, so the next get tries again.
                    value = this.provider.get();
                    this.instance = reentrantCheck(this.instance, value);
                    this.provider = null;
                }
            }
            return (T) value;
        } else {
            return (T) result;
        }
    }

    /**
     * If the delegate's get recursively reached this get and stored a value first, currentInstance
     * is already set, and the outer result must be that same object or an exception is thrown;
     * UNINITIALIZED and MemoizedSentinel count as not yet set.
     */
    public static Object reentrantCheck(Object currentInstance, Object newInstance) {
        if (currentInstance != UNINITIALIZED && !(currentInstance instanceof MemoizedSentinel)) {
            if (currentInstance != newInstance) {
                throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
            }
            return newInstance;
        }
        return newInstance;
    }

}
