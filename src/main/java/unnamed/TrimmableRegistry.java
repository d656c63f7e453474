package unnamed;

import com.taobao.alivfssdk.fresco.common.memory.MemoryUiTrimmable;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A registry for {@link MemoryUiTrimmable}s that need to be informed about events of interest to
 * them.
 */
public class TrimmableRegistry {

    /**
     * Backed by a WeakHashMap, so registering does not keep an object alive; its entry disappears
     * once the object is collected.
     */
    public static final Set<MemoryUiTrimmable> trimmables =
        Collections.newSetFromMap(new WeakHashMap<MemoryUiTrimmable, Boolean>());

    /**
     * @return the current contents of the trimmable registry
     */
    public static Iterable<MemoryUiTrimmable> getTrimmables() {
        return trimmables;
    }

    /**
     * Register the specified object in the registry.
     */
    public static void register(MemoryUiTrimmable trimmable) {
        // Registering the same object twice leaves a single entry.
        trimmables.add(trimmable);
    }
}
