// Stand-in for fastjson's JSONObject: an ordered map with typed getters that convert leniently.
package com.alibaba.fastjson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JSONObject extends JSON implements Map<String, Object> {
    private final Map<String, Object> map;

    public JSONObject() {
        // Insertion order is kept, also for parsed objects, where fastjson's no-argument and
        // capacity constructors use a HashMap with no fixed order.
        map = new LinkedHashMap<>();
    }

    public JSONObject(Map<String, Object> map) {
        this.map = map;
    }

    public JSONObject(int initialCapacity) {
        map = new LinkedHashMap<>(initialCapacity);
    }

    /** Members always keep their insertion order here, ordered or not. */
    public JSONObject(boolean ordered) {
        this();
    }

    /** The map behind this object, not a copy. */
    public Map<String, Object> getInnerMap() {
        return map;
    }

    public JSONObject getJSONObject(String key) {
        Object value = map.get(key);
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            return parseObject((String) value);
        }
        // A stored plain Map is copied through Gson into a new object here, so changes to the
        // result don't reach the stored map, where fastjson wraps that Map and shares it.
        return (JSONObject) toJSON(value);
    }

    public JSONArray getJSONArray(String key) {
        Object value = map.get(key);
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String) {
            return parseArray((String) value);
        }
        // Likewise a stored plain List is copied here, where fastjson wraps it in a JSONArray that
        // shares it.
        return (JSONArray) toJSON(value);
    }

    public String getString(String key) {
        return TypeConversions.toStringValue(map.get(key));
    }

    public Integer getInteger(String key) {
        Number number = TypeConversions.toNumber(map.get(key));
        return number == null ? null : number.intValue();
    }

    public int getIntValue(String key) {
        Integer value = getInteger(key);
        return value == null ? 0 : value;
    }

    public Long getLong(String key) {
        Number number = TypeConversions.toNumber(map.get(key));
        return number == null ? null : number.longValue();
    }

    public long getLongValue(String key) {
        Long value = getLong(key);
        return value == null ? 0L : value;
    }

    public Double getDouble(String key) {
        Number number = TypeConversions.toNumber(map.get(key));
        return number == null ? null : number.doubleValue();
    }

    public double getDoubleValue(String key) {
        Double value = getDouble(key);
        return value == null ? 0D : value;
    }

    public Float getFloat(String key) {
        Double value = getDouble(key);
        return value == null ? null : value.floatValue();
    }

    public float getFloatValue(String key) {
        Double value = getDouble(key);
        return value == null ? 0F : value.floatValue();
    }

    public BigDecimal getBigDecimal(String key) {
        Number number = TypeConversions.toNumber(map.get(key));
        return number == null ? null : new BigDecimal(number.toString());
    }

    public Boolean getBoolean(String key) {
        return TypeConversions.toBoolean(map.get(key));
    }

    public boolean getBooleanValue(String key) {
        Boolean value = getBoolean(key);
        return value != null && value;
    }

    public <T> T getObject(String key, Class<T> clazz) {
        return TypeConversions.convert(map.get(key), clazz);
    }

    public <T> T toJavaObject(Class<T> clazz) {
        return toJavaObject(this, clazz);
    }

    public JSONObject fluentPut(String key, Object value) {
        map.put(key, value);
        return this;
    }

    @Override
    JsonElement toTree() {
        JsonObject tree = new JsonObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            tree.add(entry.getKey(), toTree(entry.getValue()));
        }
        return tree;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> values) {
        map.putAll(values);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JSONObject ? map.equals(((JSONObject) other).map) : map.equals(other);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
