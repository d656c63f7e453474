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

    /**
     * Whether host infos are kept in one table shared by every store (HostInfoStore). No remote
     * switch sets it in this build: each store keeps its own.
     */
    public static boolean isSharedHostInfoEnabled() {
        return false;
    }
}
