/*
 * Keeps two string-keyed maps, one of parameter groups and one of expression nodes. Either getter
 * returns null for a missing key.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ConfigRegistry {
    public Map<String, ParameterGroup> parameterGroups = new HashMap<String, ParameterGroup>();
    public Map<String, ExprNode> exprNodes = new HashMap<String, ExprNode>();

    /**
     * Each parameter group is replaced by its own copy(), but the copy shares the same exprNodes
     * map, so putExprNode on either registry shows in both.
     */
    public ConfigRegistry copy() {
        ConfigRegistry ret = new ConfigRegistry();
        for (Map.Entry<String, ParameterGroup> e : parameterGroups.entrySet()) {
            ret.putParameterGroup(e.getKey(), e.getValue().copy());
        }
        ret.exprNodes = exprNodes;
        return ret;
    }

    public ExprNode getExprNode(String k) {
        return exprNodes.get(k);
    }

    public ParameterGroup getParameterGroup(String k) {
        return parameterGroups.get(k);
    }

    public void putAllExprNodes(Map<String, ExprNode> src) {
        if (src == null) {
            return;
        }
        exprNodes.putAll(src);
    }

    public void putExprNode(String k, ExprNode v) {
        exprNodes.put(k, v);
    }

    /**
     * Always returns true, and it overwrites any group already stored under the same key.
     */
    public boolean putParameterGroup(String k, ParameterGroup v) {
        parameterGroups.put(k, v);
        return true;
    }


}
