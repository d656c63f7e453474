// Stand-in for the mtop SDK's app-monitor uploader. Nothing is uploaded here: registered points
// are kept and commits to unregistered points are dropped, counted per point.
package mtopsdk.mtop.stat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UploadStatAppMonitorImpl implements IUploadStats {
    private final Set<String> registered = new HashSet<>();
    private final Map<String, Integer> commits = new HashMap<>();

    @Override
    public synchronized void onRegister(String module, String monitorPoint, Set<String> dimensionSet,
                                        Set<String> measureSet, boolean autoCalculateKeyStat) {
        registered.add(module + "_" + monitorPoint);
    }

    @Override
    public synchronized void onCommit(String module, String monitorPoint, Map<String, String> dimensionMap,
                                      Map<String, Double> measureMap) {
        String key = module + "_" + monitorPoint;
        if (registered.contains(key)) {
            commits.merge(key, 1, Integer::sum);
        }
    }
}
