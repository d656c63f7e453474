/*
 * Dagger-style factory with a single instance held by InstanceHolder; get and provide call
 * ProvidedDependencyModule.provideDependency each time and pass the result through
 * ProvidesChecks.checkNotNull with a message.
 */
package unnamed;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

public final class ProvidesFactory implements Factory<ProvidedDependency> {

    public static ProvidesFactory create() {
        return InstanceHolder.getInstance();
    }

    public static ProvidedDependency provide() {
        return ProvidesChecks.checkNotNull(ProvidedDependencyModule.provideDependency(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ProvidedDependency get() {
        return provide();
    }

    /**
     * The JVM initializes this holder class on first use, so INSTANCE is created when create first
     * runs.
     */
    public static final class InstanceHolder {
        public static final ProvidesFactory INSTANCE = new ProvidesFactory();

        public static ProvidesFactory getInstance() {
            return INSTANCE;
        }
    }
}
