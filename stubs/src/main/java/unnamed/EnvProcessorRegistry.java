package unnamed;

import com.tmall.wireless.vaf.expr.parser.condition.env.EnvProcessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Tmall VirtualView's registry of environment conditions, under the name the project's
 * code uses: one processor per key; a later registration under a key replaces the earlier one.
 */
public class EnvProcessorRegistry {

    private static final Map<String, EnvProcessor> PROCESSORS = new ConcurrentHashMap<>();

    public static void register(String key, EnvProcessor processor) {
        if (key == null || processor == null) {
            return;
        }
        PROCESSORS.put(key, processor);
    }

    /** The processor registered under key, or null. */
    public static EnvProcessor getProcessor(String key) {
        return key == null ? null : PROCESSORS.get(key);
    }
}
