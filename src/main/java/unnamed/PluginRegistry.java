/*
 * Lazily created singleton over one static ConcurrentHashMap of plugins keyed by getKey(), so
 * every instance reads and writes the same map.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginRegistry
{
    public static volatile PluginRegistry instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked check see a fully built
     * instance, and the second check inside the lock stops two racing threads from creating two.
     */
    public static PluginRegistry getInstance()
    {
        if (instance == null)
        {
            synchronized (PluginRegistry.class)
            {
                if (instance == null)
                {
                    instance = new PluginRegistry();
                }
            }
        }
        return instance;
    }

    public static final Map<String, Plugin> entries = new ConcurrentHashMap<>();

    public void register(Plugin plugin)
    {
        entries.put(plugin.getKey(), plugin);
    }

    public Plugin get(String key)
    {
        return entries.get(key);
    }

    public boolean contains(String key)
    {
        return entries.containsKey(key);
    }

    public void unregister(Plugin plugin)
    {
        entries.remove(plugin.getKey());
    }

    public void unregisterByKey(String key)
    {
        entries.remove(key);
    }
}
