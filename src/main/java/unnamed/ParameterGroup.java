/*
 * Named map from string keys to CloneableValue items. Its copy builds a new group with the same
 * name and a copy() of every value, sized to the current entry count.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ParameterGroup {

    public String name;
    public Map<String, CloneableValue> entries;

    public ParameterGroup(String name, int size) {
        this.name = name;
        this.entries = new HashMap<>(size);
    }

    public void put(String key, CloneableValue item) {
        this.entries.put(key, item);
    }

    public ParameterGroup copy() {
        ParameterGroup group = new ParameterGroup(name, entries.size());
        for (Map.Entry<String, CloneableValue> entry : entries.entrySet()) {
            // A null value would throw here, because copy is called on each value.
            group.put(entry.getKey(), entry.getValue().copy());
        }
        return group;
    }

    public CloneableValue get(String key) {
        return entries.get(key);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
