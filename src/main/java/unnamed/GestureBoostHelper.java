/*
 * On devices whose Build.BRAND is Huawei or HONOR, checks in the background whether the platform's
 * gesture-boost manager is available, and if so registers activity lifecycle callbacks. On each
 * activity destroy, those callbacks use reflection to clear the manager singleton's mContext field
 * when it refers to that activity. The call path runs from initOnHuaweiDevice to a job calling
 * isSupported, then checkSupported, then readEmuiSupport; on success it runs initGestureBoost and
 * then registerLifecycleCallbacks. The support result is cached in the static
 * gestureBoostSupported, so build.prop is parsed and probed at most once per process unless the
 * field is reset.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;

public class GestureBoostHelper {
    
    /**
     * Null means the support check has not run yet; after checkSupported it holds that check's
     * result, including false.
     */
    public static Boolean gestureBoostSupported;
    
    public static final String EMUI_API_LEVEL_KEY = "ro.build.hw_emui_api_level";
    
    public static void initOnHuaweiDevice(final Application application) {
        final String brand = Build.BRAND;
        // The comparison ignores case, so "huawei" or "honor" also pass; any other brand returns
        // without scheduling work.
        if (!"Huawei".equalsIgnoreCase(brand) && !"HONOR".equalsIgnoreCase(brand)) {
            return;
        }
        // The support check runs as a TaskFactory job executed on ExecutorHolder's default queue,
        // and its Boolean result is handed to the success callback.
        android.nirvana.core.async.TaskFactory.forJob(new Job<Boolean>() {

            @Override
            public Boolean doJob() throws Exception {
                return isSupported(application);
            }
        }).success(new Success<Boolean>() {

            @Override
            public void result(Boolean result) {
                // The result is a boxed Boolean, so null is checked before unboxing; only TRUE
                // leads to registering callbacks.
                if (result != null && result) {
                    GestureBoostHelper.initGestureBoost(application);
                }
            }
        }).execute(ExecutorHolder.getDefaultQueue());
    }
    
    public static void initGestureBoost(Application application) {
        // Each call registers a new set of callbacks with the application.
        registerLifecycleCallbacks(application);
    }

    public static boolean isSupported(Application application) {
        boolean supported = checkSupported(application);
        return supported;
    }

    @SuppressLint("PrivateApi")
    public static void clearManagerContext(Activity activity) {
        try {
            // A missing class or field, a failed access, or a failed cast all land in the catch
            // block, which leaves the manager unchanged.
            Class<?> clazz = Class.forName("android.gestureboost.GestureBoostManager");

            Field pManagerField = clazz.getDeclaredField("sGestureBoostManager");
            pManagerField.setAccessible(true);
            // sGestureBoostManager is read as a static field, so the object passed to get is
            // ignored.
            Object mManager = pManagerField.get(clazz);

            Field mContextField = clazz.getDeclaredField("mContext");
            mContextField.setAccessible(true);

            Context mContext = (Context) mContextField.get(mManager);
            // The field is cleared only when the manager's context is this activity or wraps it,
            // so a reference to a different activity is kept.
            if (isContextOf(mContext, activity)) {
                mContextField.set(mManager, null);
            }
        } catch (Exception e) {
            //does nothing
        }
    }

    @SuppressLint("PrivateApi")
    public static boolean readEmuiSupport(Application application) {
        Properties prop = new Properties();
        // The properties are read from build.prop in the system root directory; if the file is
        // missing or unreadable, prop stays empty and the method returns false.
        File file = new File(Environment.getRootDirectory(), "build.prop");
        if (file.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                prop.load(is);
            } catch (Exception e) {
                // do nothing
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
        Integer value = null;
        // A missing or non-numeric level leaves value null, which means unsupported.
        if (prop.containsKey(EMUI_API_LEVEL_KEY)) {
            String level = prop.getProperty(EMUI_API_LEVEL_KEY);
            try {
                value = Integer.parseInt(level);
            } catch (Exception e) {
                // do nothing
            }
        }
        boolean supported = false;
        // For example, a level of "10" returns false; "11" goes on to probe for the class, and
        // both the class and its static field must exist.
        if (value != null && value >= 11) {
            try {
                Class<?> clazz = Class.forName("android.gestureboost.GestureBoostManager");
                clazz.getDeclaredField("sGestureBoostManager");
                supported = true;
            } catch (Exception e) {
            }
        }
        return supported;
    }

    public static boolean checkSupported(Application application) {
        // The first call computes and stores the result; later calls return the stored value
        // without reading the file again.
        if (gestureBoostSupported == null) {
            gestureBoostSupported = readEmuiSupport(application);
            return gestureBoostSupported;
        }
        return gestureBoostSupported;
    }

    /**
     * Walks the ContextWrapper chain recursively: a wrapper whose base is the activity matches,
     * and so does the activity itself. A different activity is also a ContextWrapper, so the walk
     * goes on into its base context until it reaches null or a non-wrapper, and then returns
     * false.
     */
    public static boolean isContextOf(Context context, Activity activity) {
        if (context == null) {
            return false;
        }
        if (context == activity) {
            return true;
        }
        if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            Context baseContext = wrapper.getBaseContext();
            return isContextOf(baseContext, activity);
        }
        return false;
    }

    public static void registerLifecycleCallbacks(final Application application) {
        // Drops the manager's context reference when the activity it points to is destroyed.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the destroy event does any work; the other callbacks are empty.
                clearManagerContext(activity);
            }
        });
    }
}
