/*
 * Holds script variables by name in a HashMap. Reads never return null: an absent key gives
 * DXExprValue.nullValue(). Writing a null value removes the key, and a null key is ignored.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * 脚本存储对象
 */
public class ScriptVarStore {

    public Map<String, DXExprValue> variables = new HashMap<>();

    public DXExprValue getVar(String key) {
        DXExprValue value = variables.get(key);
        if (value == null) {
            value = DXExprValue.nullValue();
        }
        return value;
    }

    public void setVar(String key, DXExprValue value) {
        if (key == null) {
            return;
        }

        if (value == null) {
            variables.remove(key);
        } else {
            variables.put(key, value);
        }

    }

    @Override
    public String toString() {
        return "DXScriptVarObject" + variables.toString();
    }
}
