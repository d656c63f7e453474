package unnamed;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * Switches of the network layer's logging and protocol choices.
 */
public class Http3Switches {

    /** Network log lines are echoed to stdout only in debug builds. */
    public static boolean isLocalLogEnabled() {
        return SourcingBase.getInstance().getRuntimeContext().isDebug();
    }
}
