// Stand-in for the mtop SDK's app-monitor uploader: there is no monitoring service here, so
// registrations and commits are dropped.
package mtopsdk.mtop.stat;

import java.util.Map;
import java.util.Set;

public class UploadStatAppMonitorImpl implements IUploadStats {

    @Override
    public void onRegister(String module, String monitorPoint, Set<String> dimensionSet,
                           Set<String> measureSet, boolean autoCalculateKeyStat) {
    }

    @Override
    public void onCommit(String module, String monitorPoint, Map<String, String> dimensionMap,
                         Map<String, Double> measureMap) {
    }
}
