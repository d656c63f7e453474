/*
 * Keeps one process-wide ACCS implementation, found lazily on the first getInstance call. The
 * lookup first asks BaseInterface's registry and then loads the named default class by reflection.
 * The listener lists are static and shared by every implementation, so listeners can register
 * before getInstance is ever called. Subclasses supply channel start-up, user binding and state
 * queries through the abstract methods.
 */
package com.alibaba.android.intl.accs.interfaces;

import android.app.Application;
import android.content.Context;

import com.alibaba.android.sourcingbase.interfaces.BaseInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ACCS persistent channel and Agoo push: starting the channel, binding the signed-in user
 * to it, and the listeners that receive what arrives. The implementation is the support
 * module's (android.alibaba.support.accs).
 */
public abstract class AccsInterface extends BaseInterface {

    /**
     * Loaded by name only. The class must have a no-argument constructor reachable by reflection,
     * or getInstance throws.
     */
    private static final String DEFAULT_IMPL = "android.alibaba.support.accs.impl.interfaces.AccsInterfaceImpl";

    /**
     * Copy-on-write lists let listeners be iterated while other threads add to them, without
     * locking.
     */
    protected static final List<AccsConnectListener> sAccsConnectListener = new CopyOnWriteArrayList<>();
    protected static final List<AccsTagListener> sAccsTagListeners = new CopyOnWriteArrayList<>();
    protected static final List<AccsBusinessDataListener> sAccsBusinessDataListener = new CopyOnWriteArrayList<>();
    protected static final List<OnAccsBindListener> sOnAccsBindListener = new CopyOnWriteArrayList<>();

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile AccsInterface sInstance;

    public static AccsInterface getInstance() {
        if (sInstance == null) {
            synchronized (AccsInterface.class) {
                if (sInstance == null) {
                    AccsInterface instance = BaseInterface.getInterfaceInstance(AccsInterface.class);
                    if (instance == null) {
                        try {
                            instance = (AccsInterface) Class.forName(DEFAULT_IMPL).getDeclaredConstructor().newInstance();
                        } catch (ReflectiveOperationException e) {
                            // On failure sInstance stays null, so a later call tries the whole
                            // lookup again.
                            throw new IllegalStateException("no ACCS implementation", e);
                        }
                    }
                    sInstance = instance;
                }
            }
        }
        return sInstance;
    }

    public static void registerAccsBusinessDataListener(AccsBusinessDataListener listener) {
        // Null is ignored, and a listener already present (by equals) is not added a second time,
        // so the list keeps one entry per listener.
        if (listener != null && !sAccsBusinessDataListener.contains(listener)) {
            sAccsBusinessDataListener.add(listener);
        }
    }

    public abstract void init(Application application);

    public abstract void initialize(Application application, boolean autoConnect);

    public abstract void reinitialize(Application application, boolean autoConnect);

    public abstract void bindAccsUser(Context context, String userId);

    public abstract void unbindAccsUser(Context context, String userId);

    public abstract void unbindAllUser(Context context);

    public abstract void bindAgooUser(Context context, String userId);

    public abstract void unbindAgooUser(Context context, String userId);

    public abstract void registerServiceId(String serviceId, String serviceKey);

    public abstract AccsConnectInfo getCurrentAccsConnectInfo();

    public abstract boolean isDCDNEnable();

    public abstract boolean isAccsConnected(String configTag);

    public abstract boolean isNetworkReachable(String configTag);
}
