package android.alibaba.ab.interfaces;

import android.content.Context;

/**
 * A/B experiments: which bucket of an experiment this user is in. The work is done by the A/B
 * module's implementation (android.alibaba.ab.interfaceimpl); without it the user is in no
 * experiment, so every bucket is null and callers keep their baseline behaviour.
 */
public abstract class ABTestInterface {

    private static final String DEFAULT_IMPL = "android.alibaba.ab.interfaceimpl.ABTestInterfaceImpl";

    private static volatile ABTestInterface sInstance;

    public static ABTestInterface getInstance() {
        if (sInstance == null) {
            synchronized (ABTestInterface.class) {
                if (sInstance == null) {
                    ABTestInterface instance;
                    try {
                        instance = (ABTestInterface) Class.forName(DEFAULT_IMPL).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | LinkageError e) {
                        instance = new NoExperiment();
                    }
                    sInstance = instance;
                }
            }
        }
        return sInstance;
    }

    public abstract void initialize(Context context);

    /**
     * The experiments served by DataPhant; they are this same instance's.
     */
    public static ABTestInterface getDpInstance() {
        return getInstance();
    }

    /**
     * The value of a variable in the user's bucket of an experiment; null when the user is in no
     * bucket or the bucket has no such variable (callers then keep their baseline).
     */
    public String getExperimentValue(String experimentName, String variable) {
        return null;
    }

    /**
     * @return the bucket name of the experiment, null when the user is not in it
     */
    public abstract String getBucket(String experimentName);

    private static final class NoExperiment extends ABTestInterface {

        @Override
        public void initialize(Context context) {
        }

        @Override
        public String getBucket(String experimentName) {
            return null;
        }
    }
}
