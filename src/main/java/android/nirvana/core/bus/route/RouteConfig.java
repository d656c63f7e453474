/*
 * getInstance creates one RouteConfig lazily; its registry and the InterceptRouteApi built over it
 * live as long as it does. Providers go into the registry, and every route accessor returns that
 * single InterceptRouteApi, while getRouteProvider hands out the registry directly. The home class
 * sits in the static homeConfig, so it is shared by all instances.
 */
package android.nirvana.core.bus.route;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's route bus: one registry of route entries and providers, the before classes every route
 * passes first, and the home activity that takes schemas nobody registered.
 */
public class RouteConfig {
    public static final HomeConfig homeConfig = new HomeConfig();

    private static volatile RouteConfig sInstance;

    private final RouteRegistry mRegistry = new RouteRegistry();
    /**
     * Needs mRegistry declared above it: field initializers run in order, so moving this line up
     * would pass a null registry.
     */
    private final RouteApi mRouteApi = new InterceptRouteApi(this, mRegistry);
    private final List<Class> mInterceptors = new ArrayList<>();
    private boolean mTransferGroupEnabled = true;

    public static RouteConfig getInstance() {
        // Double-checked locking; because sInstance is volatile, threads that skip the lock still
        // see the fully built instance.
        if (sInstance == null) {
            synchronized (RouteConfig.class) {
                if (sInstance == null) {
                    sInstance = new RouteConfig();
                }
            }
        }
        return sInstance;
    }

    public static RouteConfig instance() {
        return getInstance();
    }

    /**
     * The provider that dispatches by schema host, without the rewriting and interceptors.
     */
    public static RouteProvider getRouteProvider(RouteConfig config) {
        return config.mRegistry;
    }

    public RouteApi getRouteApi() {
        return mRouteApi;
    }

    /**
     * getRouter, router and getNavigator return the same object as getRouteApi.
     */
    public RouteApi getRouter() {
        return mRouteApi;
    }

    public RouteApi router() {
        return mRouteApi;
    }

    public RouteApi getNavigator() {
        return mRouteApi;
    }

    public void register(RouteProvider provider) {
        mRegistry.register(provider);
    }

    /**
     * Befores run in the order they were added; adding a class twice keeps the first.
     */
    public void addBefore(Class beforeClass) {
        synchronized (mInterceptors) {
            if (beforeClass != null && !mInterceptors.contains(beforeClass)) {
                mInterceptors.add(beforeClass);
            }
        }
    }

    public List<Class> getInterceptors() {
        synchronized (mInterceptors) {
            // Returns a copy taken under the lock and wrapped read-only, so callers can iterate it
            // while other threads add befores.
            return Collections.unmodifiableList(new ArrayList<>(mInterceptors));
        }
    }

    public ObservableBefore getObservableBefore(String route, String id) {
        return mRegistry.findBeforeInstance(route, id);
    }

    public void setMainActivity(Class mainActivity) {
        // Writes the static homeConfig, which both getMainActivityClass and getHomeActivityClass
        // read; the field is volatile so other threads see the latest class.
        homeConfig.homeClass = mainActivity;
    }

    public Class getMainActivityClass() {
        return homeConfig.getHomeClass();
    }

    public Class getHomeActivityClass() {
        return homeConfig.getHomeClass();
    }

    public void setTransferGroupEnabled(boolean enabled) {
        mTransferGroupEnabled = enabled;
    }

    public boolean isDebug() {
        return SourcingBase.getInstance().getRuntimeContext().isDebug();
    }

    public static class HomeConfig {
        volatile Class homeClass;

        public Class getHomeClass() {
            return homeClass;
        }
    }
}
