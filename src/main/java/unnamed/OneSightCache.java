/*
 * Keeps a process-wide static map from string to string. clear drops the map entirely. After that,
 * get and remove do nothing until the next put creates a new map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class OneSightCache {
    public static final String KEY_CALL_TYPE = "oneSightCallType";
    public static final String KEY_INFO = "oneSightInfo";
    public static Map<String, String> cache = new HashMap<>();

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public static String get(String key){
        if (cache != null && cache.containsKey(key)){
            return cache.get(key);
        }

        return null;
    }

    public static void put(String key, String value){
        if (cache == null){
            cache = new HashMap<>();
        }
        cache.put(key, value);
    }

    public static void remove(String key){
        if (cache != null){
            cache.remove(key);
        }
    }

    public static void clear(){
        if (cache != null){
            cache.clear();
            // The map is set to null rather than left empty, which is why every other method
            // checks for null first.
            cache = null;
        }
    }
}
