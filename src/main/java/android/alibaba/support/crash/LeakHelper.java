package android.alibaba.support.crash;

import android.content.Context;

/**
 * Watches objects that should be garbage collected soon (finished screens, fragments) and
 * reports those that leak.
 */
public interface LeakHelper {

    void init(Context context);

    void watch(Object watchedReference);
}
