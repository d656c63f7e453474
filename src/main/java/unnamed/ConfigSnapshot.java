/*
 * Named string parameters; clone copies the params reference, so both snapshots share one map and
 * see each other's changes.
 */
package unnamed;

import java.util.Map;

public class ConfigSnapshot implements Cloneable {
    public String name;
    public Map<String, String> params;

    @Override
    public ConfigSnapshot clone() {
        ConfigSnapshot snapshot  = new ConfigSnapshot();
        snapshot.name = this.name;
        snapshot.params = this.params;
        return snapshot;
    }
}
