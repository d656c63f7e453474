// Stand-in for fastjson's JSONArray: a list of parsed values with typed getters.
package com.alibaba.fastjson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class JSONArray extends JSON implements List<Object> {
    private final ListView list = new ListView();

    public JSONArray() {
    }

    public JSONArray(List<Object> items) {
        // The items are copied, so later changes to the given list don't show in this array,
        // unlike fastjson, which keeps the given list as its own storage.
        list.items.addAll(items);
    }

    public JSONObject getJSONObject(int index) {
        Object value = list.items.get(index);
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            return parseObject((String) value);
        }
        return (JSONObject) toJSON(value);
    }

    public JSONArray getJSONArray(int index) {
        Object value = list.items.get(index);
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return value instanceof String ? parseArray((String) value) : (JSONArray) toJSON(value);
    }

    public String getString(int index) {
        return TypeConversions.toStringValue(list.items.get(index));
    }

    public int getIntValue(int index) {
        Number number = TypeConversions.toNumber(list.items.get(index));
        return number == null ? 0 : number.intValue();
    }

    public long getLongValue(int index) {
        Number number = TypeConversions.toNumber(list.items.get(index));
        return number == null ? 0L : number.longValue();
    }

    public <T> T getObject(int index, Class<T> clazz) {
        return TypeConversions.convert(list.items.get(index), clazz);
    }

    public <T> List<T> toJavaList(Class<T> clazz) {
        List<T> result = new ArrayList<>(list.items.size());
        for (Object item : list.items) {
            result.add(TypeConversions.convert(item, clazz));
        }
        return result;
    }

    public JSONArray fluentAdd(Object value) {
        list.items.add(value);
        return this;
    }

    @Override
    JsonElement toTree() {
        JsonArray tree = new JsonArray();
        for (Object item : list.items) {
            tree.add(toTree(item));
        }
        return tree;
    }

    // List methods go to an AbstractList over the items, which supplies iterators and sublists.
    @Override public int size() { return list.size(); }
    @Override public boolean isEmpty() { return list.isEmpty(); }
    @Override public boolean contains(Object o) { return list.contains(o); }
    @Override public java.util.Iterator<Object> iterator() { return list.iterator(); }
    @Override public Object[] toArray() { return list.toArray(); }
    @Override public <T> T[] toArray(T[] a) { return list.toArray(a); }
    @Override public boolean add(Object o) { return list.add(o); }
    @Override public boolean remove(Object o) { return list.remove(o); }
    @Override public boolean containsAll(java.util.Collection<?> c) { return list.containsAll(c); }
    @Override public boolean addAll(java.util.Collection<?> c) { return list.addAll(c); }
    @Override public boolean addAll(int index, java.util.Collection<?> c) { return list.addAll(index, c); }
    @Override public boolean removeAll(java.util.Collection<?> c) { return list.removeAll(c); }
    @Override public boolean retainAll(java.util.Collection<?> c) { return list.retainAll(c); }
    @Override public void clear() { list.clear(); }
    @Override public Object get(int index) { return list.get(index); }
    @Override public Object set(int index, Object element) { return list.set(index, element); }
    @Override public void add(int index, Object element) { list.add(index, element); }
    @Override public Object remove(int index) { return list.remove(index); }
    @Override public int indexOf(Object o) { return list.indexOf(o); }
    @Override public int lastIndexOf(Object o) { return list.lastIndexOf(o); }
    @Override public java.util.ListIterator<Object> listIterator() { return list.listIterator(); }
    @Override public java.util.ListIterator<Object> listIterator(int index) { return list.listIterator(index); }
    @Override public List<Object> subList(int fromIndex, int toIndex) { return list.subList(fromIndex, toIndex); }
    @Override public boolean equals(Object other) { return other instanceof JSONArray ? list.equals(((JSONArray) other).list) : list.equals(other); }
    @Override public int hashCode() { return list.hashCode(); }

    private static final class ListView extends AbstractList<Object> {
        final List<Object> items = new ArrayList<>();

        @Override public Object get(int index) { return items.get(index); }
        @Override public int size() { return items.size(); }
        @Override public Object set(int index, Object element) { return items.set(index, element); }
        @Override public void add(int index, Object element) { items.add(index, element); }
        @Override public Object remove(int index) { return items.remove(index); }
    }
}
