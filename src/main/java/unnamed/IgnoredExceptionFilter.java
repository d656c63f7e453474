package unnamed;

import android.os.DeadObjectException;

import com.alibaba.motu.crashreporter.IExceptionIgnore;

/**
 * Leaves out of crash reports the failures of a dying system (dead system server or binder), which
 * the app cannot act on.
 */
public class IgnoredExceptionFilter implements IExceptionIgnore {

    @Override
    public boolean ignore(Thread thread, Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            String name = t.getClass().getName();
            if (t instanceof DeadObjectException || name.contains("DeadSystemException")
                    || name.contains("DeadSystemRuntimeException")) {
                return true;
            }
        }
        return false;
    }
}
