package android.alibaba.support.base.activity.toolbox;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries a path-to-path map (original image -> edited copy) as one intent extra.
 */
public class SerializableMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> map;

    public SerializableMap(Map<String, String> map) {
        this.map = map == null ? null : new HashMap<>(map);
    }

    public Map<String, String> getMap() {
        return map;
    }
}
