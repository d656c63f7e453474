/*
 * Process-wide holder for a service finder: getInstance lazily creates one instance, and both
 * lookups delegate to the AliServiceFinder last passed to setServiceFinder, so that setter has to
 * run before any lookup or a NullPointerException follows.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ali.adapt.api.AliServiceFindedCallback;
import com.ali.adapt.api.AliServiceFinder;

public class ServiceLocator {

    public AliServiceFinder serviceFinder;

    public static volatile ServiceLocator instance = null;

    public static ServiceLocator getInstance() {
        // Double-checked locking: the volatile field publishes the finished instance, and the
        // second check inside the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (ServiceLocator.class) {
                if (instance == null) {
                    instance = new ServiceLocator();
                }
            }
        }
        return instance;
    }

    @Nullable
    public <T> T findService(@NonNull Class<T> key) {
        return serviceFinder.findServiceImpl(key);
    }

    public <T> void findServiceAsync(@NonNull Class<T> key, @NonNull AliServiceFindedCallback<T> callback) {
        serviceFinder.findServiceImpl(key, callback);
    }

    public void setServiceFinder(@NonNull AliServiceFinder serviceFinder) {
        this.serviceFinder = serviceFinder;
    }
}
