// Stand-in for the mtop SDK's per-call timings (milliseconds), filled by MtopBuilder.
package mtopsdk.mtop.util;

import mtopsdk.network.domain.NetworkStats;

public class MtopStatistics {
    public long totalTime;
    public long netTotalTime;
    public long waitExecuteTime;
    public long waitCallbackTime;
    public long buildParamsTime;
    public long computeSignTime;
    public NetworkStats netStats;
}
