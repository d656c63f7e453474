// Stand-in for the mtop SDK's statistics upload hook.
package mtopsdk.mtop.stat;

import java.util.Map;
import java.util.Set;

public interface IUploadStats {
    void onRegister(String module, String monitorPoint, Set<String> dimensionSet, Set<String> measureSet,
                    boolean autoCalculateKeyStat);

    void onCommit(String module, String monitorPoint, Map<String, String> dimensionMap,
                  Map<String, Double> measureMap);
}
