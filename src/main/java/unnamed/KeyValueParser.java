/*
 * Parses a comma-separated list of key=value pairs into a HashMap, trimming each key and value;
 * null or empty input gives an empty map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class KeyValueParser {

    public static final Map<String,String> parseKeyValues(String kv)
    {
        String k,v;
        Map<String,String> map = new HashMap<String,String>();
        if (kv == null || kv.length() == 0)  return map;

        StringTokenizer kvTokens = new StringTokenizer(kv,",");
        while(kvTokens.hasMoreTokens())
        {
            // Example: " a = 1 , b ,c=2=3" gives a→"1" and b→null, while "c=2=3" splits into three
            // parts and is dropped; a later duplicate key overwrites the earlier one.
            String[] keyvalues = kvTokens.nextToken().trim().split("=");
            if (keyvalues == null) {
                // donothing
            } else if (keyvalues.length == 2) {
                k = keyvalues[0].trim();
                v = keyvalues[1].trim();
                map.put(k, v);
            } else if (keyvalues.length == 1) {
                k = keyvalues[0].trim();
                v = null;
                map.put(k, v);
            }

        }

        return map;
    }

}
