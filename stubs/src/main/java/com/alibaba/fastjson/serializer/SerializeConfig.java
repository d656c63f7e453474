// Stand-in for fastjson's serializer registry: writers registered per type, found again by type. The
// JSON stand-in writes with its own rules and does not consult it.
package com.alibaba.fastjson.serializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializeConfig {
    private static final SerializeConfig GLOBAL = new SerializeConfig();
    private final Map<Type, ObjectSerializer> serializers = new ConcurrentHashMap<>();

    public static SerializeConfig getGlobalInstance() {
        return GLOBAL;
    }

    public boolean put(Type type, ObjectSerializer serializer) {
        return serializers.put(type, serializer) == null;
    }

    public ObjectSerializer get(Type type) {
        return serializers.get(type);
    }
}
