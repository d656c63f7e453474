package unnamed;

import android.content.Context;

import anet.channel.assist.IAssistManager;
import anet.channel.assist.ICapability;

import java.lang.reflect.Constructor;

/**
 * Provides a holder for {@link IAssistManager} instances.
 * It acts as a bridge to create and access the underlying assist manager implementation.
 * If the assist manager class is not found or cannot be initialized, a no-op implementation is returned.
 */
public class AssistManagerHolder {
    public static final String ASSIST_MANAGER_CLASS_NAME = "anet.channel.assist.AssistManager";

    /**
     * NO_OP_CAPABILITY is declared below, but it is only read when getCapability runs, which is
     * after static initialization.
     */
    public static final IAssistManager NO_OP_ASSIST_MANAGER = new IAssistManager() {
        @Override
        public void initialize(Context ctx) {
            // no-op
        }

        @Override
        public boolean isInitialized() {
            return false;
        }

        @Override
        public ICapability getCapability(int type) {
            return NO_OP_CAPABILITY;
        }
    };

    public static final ICapability NO_OP_CAPABILITY = new ICapability() {
        @Override
        public boolean isEnable() {
            return false;
        }

    };


    /**
     * Not volatile. This class only ever sets it to false, after a failed load, which fixes every
     * later call to the no-op manager.
     */
    public static boolean enabled = true;

    public static volatile Context context;
    public static volatile IAssistManager assistManager;


    /**
     * Retrieves the singleton instance of {@link IAssistManager}.
     * <p>
     * 通过反射加载
     *
     * @return An implementation of {@link IAssistManager}. Returns a no-op implementation if the assist manager is disabled or cannot be initialized.
     */
    public static IAssistManager getAssistManager() {
        if (!enabled) {
            return NO_OP_ASSIST_MANAGER;
        }
        // Double-checked locking; the volatile field lets the unsynchronized read see a fully
        // constructed instance.
        if (assistManager != null) {
            return assistManager;
        }
        synchronized (AssistManagerHolder.class) {
            if (assistManager != null) {
                return assistManager;
            }
            try {
                // Loaded by name so this class works without the implementation present. Any
                // Throwable, including linkage errors, disables later attempts.
                Class<?> assistClass = Class.forName(ASSIST_MANAGER_CLASS_NAME);
                Constructor<?> constructor = assistClass.getDeclaredConstructor();
                // Allows a non-public no-argument constructor. The instance is only constructed
                // here; initialize(Context) is not called.
                constructor.setAccessible(true);
                assistManager = (IAssistManager) constructor.newInstance();
            } catch (Throwable e) {
                enabled = false;
                return NO_OP_ASSIST_MANAGER;
            }
        }
        return assistManager;
    }


    /**
     * Retrieves the application {@link Context}.
     * <p>
     * If the context has not been explicitly set via {@link #setContext(Context)}, it attempts to discover it
     * by calling internal Android methods. This method is thread-safe.
     * <p>
     * 上下文获取
     *
     * @return The application context, or null if it cannot be determined.
     */
    public static Context getContext() {
        // Nothing is cached when discovery fails, so every call made while the context is still
        // null retries the reflection.
        if (context != null) {
            return context;
        }
        synchronized (AssistManagerHolder.class) {
            if (context != null) {
                return context;
            }
            try {
                Class<?> clazz = Class.forName("android.app.ActivityThread");
                // currentActivityThread is static, so the invoke target is ignored.
                Object instance = clazz.getMethod("currentActivityThread").invoke(clazz);
                Class<?> aClass = instance.getClass();
                // If currentActivityThread returns null, getClass throws, and the catch leaves the
                // context null.
                context = (Context) aClass.getMethod("getApplication").invoke(instance);
            } catch (Exception ignore) {
            }
            return context;
        }
    }

    /**
     * Sets the application {@link Context}.
     *
     * @param ctx The application context. Ignored if null.
     */
    public static void setContext(Context ctx) {
        // A null argument never clears a context that is already set.
        if (ctx == null) {
            return;
        }
        context = ctx;
    }

}
