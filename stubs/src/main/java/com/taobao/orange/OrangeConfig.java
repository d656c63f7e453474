// Stand-in for the remote-config SDK's OrangeConfig. There is no config server here: this is a
// local store in which every value answers the caller's default until something sets it, and the
// listeners of a namespace are called when its values are set.
package com.taobao.orange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrangeConfig {

    private static final OrangeConfig INSTANCE = new OrangeConfig();

    private final Map<String, Map<String, String>> configs = new ConcurrentHashMap<>();
    private final Map<String, String> customConfigs = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> listeners = new ConcurrentHashMap<>();

    public static OrangeConfig getInstance() {
        return INSTANCE;
    }

    public String getConfig(String namespace, String key, String defaultValue) {
        Map<String, String> values = configs.get(namespace);
        String value = values == null ? null : values.get(key);
        return value == null ? defaultValue : value;
    }

    public Map<String, String> getConfigs(String namespace) {
        Map<String, String> values = configs.get(namespace);
        return values == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(values);
    }

    public String getCustomConfig(String namespace, String defaultValue) {
        String value = customConfigs.get(namespace);
        return value == null ? defaultValue : value;
    }

    /** Sets a namespace's values (replacing the old ones) and calls its listeners. */
    public void setConfigs(String namespace, Map<String, String> values) {
        configs.put(namespace, new HashMap<>(values));
        notifyListeners(namespace);
    }

    /** Sets a namespace's custom content and calls its listeners. */
    public void setCustomConfig(String namespace, String content) {
        customConfigs.put(namespace, content);
        notifyListeners(namespace);
    }

    /**
     * The append flag is ignored in this stub: the listener is added once per namespace whatever
     * its value, unlike the remote-config SDK, whose registration takes that flag into account.
     */
    public void registerListener(String[] namespaces, OConfigListener listener, boolean append) {
        addListener(namespaces, listener);
    }

    public void registerListener(String[] namespaces, OrangeConfigListenerV1 listener) {
        addListener(namespaces, listener);
    }

    public void unregisterListener(String[] namespaces, OrangeConfigListenerV1 listener) {
        for (String namespace : namespaces) {
            List<Object> list = listeners.get(namespace);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    private void addListener(String[] namespaces, Object listener) {
        for (String namespace : namespaces) {
            List<Object> list = listeners.get(namespace);
            if (list == null) {
                listeners.putIfAbsent(namespace, new CopyOnWriteArrayList<>());
                list = listeners.get(namespace);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    private void notifyListeners(String namespace) {
        List<Object> list = listeners.get(namespace);
        if (list == null) {
            return;
        }
        for (Object listener : new ArrayList<>(list)) {
            if (listener instanceof OConfigListener) {
                ((OConfigListener) listener).onConfigUpdate(namespace, getConfigs(namespace));
            } else {
                ((OrangeConfigListenerV1) listener).onConfigUpdate(namespace, false);
            }
        }
    }
}
