// Stand-in for fastjson's JSON entry point. Parsing and object mapping hand on to Gson; objects and
// arrays come back as this package's JSONObject / JSONArray, numbers as Integer, Long or BigDecimal.
// A stack frame is written as fastjson writes it, by its properties (className, methodName, fileName,
// lineNumber).
package com.alibaba.fastjson;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public abstract class JSON {

    /**
     * Gson reads and writes fields, not getter and setter properties as fastjson does, so a
     * private field with no getter is still written here, and a value that only a getter computes
     * is not.
     */
    static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setFieldNamingStrategy(field -> {
                JSONField annotation = field.getAnnotation(JSONField.class);
                return annotation != null && !annotation.name().isEmpty() ? annotation.name() : field.getName();
            })
            .addSerializationExclusionStrategy(new Exclusion(true))
            .addDeserializationExclusionStrategy(new Exclusion(false))
            .registerTypeHierarchyAdapter(JSON.class, (JsonSerializer<JSON>) (src, type, context) -> src.toTree())
            .registerTypeHierarchyAdapter(JSON.class, (JsonDeserializer<JSON>) (json, type, context) -> {
                Object value = fromTree(json);
                if (type == JSONArray.class) {
                    return value instanceof JSONArray ? (JSON) value : null;
                }
                return value instanceof JSONObject ? (JSON) value : null;
            })
            .registerTypeAdapter(StackTraceElement.class, (JsonSerializer<StackTraceElement>) (src, type, context) -> {
                JsonObject o = new JsonObject();
                o.addProperty("className", src.getClassName());
                o.addProperty("methodName", src.getMethodName());
                o.addProperty("fileName", src.getFileName());
                o.addProperty("lineNumber", src.getLineNumber());
                return o;
            })
            .registerTypeAdapter(StackTraceElement.class, (JsonDeserializer<StackTraceElement>) (json, type, context) -> {
                JsonObject o = json.getAsJsonObject();
                JsonElement file = o.get("fileName");
                return new StackTraceElement(o.get("className").getAsString(), o.get("methodName").getAsString(),
                        file == null || file.isJsonNull() ? null : file.getAsString(), o.get("lineNumber").getAsInt());
            })
            .create();

    /** Parser feature bits change nothing here: the Gson-backed parse already reads leniently. */
    public static Object parse(String text, int features) {
        return parse(text);
    }

    public static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return fromTree(JsonParser.parseString(text));
        } catch (RuntimeException e) {
            throw new JSONException("not json: " + text, e);
        }
    }

    public static JSONObject parseObject(String text) {
        Object value = parse(text);
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("not a json object: " + text);
    }

    public static JSONArray parseArray(String text) {
        Object value = parse(text);
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("not a json array: " + text);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return parseObject(text, (Type) clazz);
    }

    /** The features change nothing here: Gson already maps non-public fields. */
    public static <T> T parseObject(String text, Class<T> clazz, com.alibaba.fastjson.parser.Feature... features) {
        return parseObject(text, (Type) clazz);
    }

    /** Maps the text as {@link #parseObject(String, Type)}, then hands every key that no field takes to the processor. */
    public static <T> T parseObject(String text, Class<T> clazz, com.alibaba.fastjson.parser.deserializer.ExtraProcessor processor) {
        T object = parseObject(text, (Type) clazz);
        if (object == null || processor == null) {
            return object;
        }
        JsonElement tree = JsonParser.parseString(text);
        if (!tree.isJsonObject()) {
            return object;
        }
        java.util.Set<String> mapped = new java.util.HashSet<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                JSONField annotation = field.getAnnotation(JSONField.class);
                mapped.add(annotation != null && !annotation.name().isEmpty() ? annotation.name() : field.getName());
            }
        }
        for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet()) {
            if (!mapped.contains(entry.getKey())) {
                processor.processExtra(object, entry.getKey(), fromTree(entry.getValue()));
            }
        }
        return object;
    }

    public static <T> T parseObject(String text, TypeReference<T> typeReference) {
        return parseObject(text, typeReference.getType());
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String text, Type type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Keys must match a field name or JSONField name exactly, while fastjson also matches
            // them ignoring case and underscores.
            return (T) GSON.fromJson(text, type);
        } catch (RuntimeException e) {
            throw new JSONException("can not map json to " + type + ": " + e.getMessage(), e);
        }
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        JSONArray array = parseArray(text);
        return array == null ? null : array.toJavaList(clazz);
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    public static String toJSONString(Object object, boolean prettyFormat) {
        if (!prettyFormat) {
            return toJSONString(object);
        }
        return GSON.newBuilder().setPrettyPrinting().create().toJson(object);
    }

    public static String toJSONString(Object object, SerializerFeature... features) {
        // Only WriteMapNullValue takes effect, and every other feature, PrettyFormat among them,
        // is ignored, where fastjson applies each one.
        for (SerializerFeature feature : features) {
            if (feature == SerializerFeature.WriteMapNullValue) {
                return GSON.newBuilder().serializeNulls().create().toJson(object);
            }
        }
        return toJSONString(object);
    }

    /** Each member of each object passes through the filters, in order, before it is written. */
    public static String toJSONString(Object object, SerializeFilter... filters) {
        return toJSONString(filter(toJSON(object), filters));
    }

    private static Object filter(Object value, SerializeFilter[] filters) {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject result = new JSONObject();
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                Object member = filter(entry.getValue(), filters);
                // Only ValueFilter kinds run here; other SerializeFilter kinds such as
                // PropertyFilter or NameFilter are skipped, though fastjson applies them. The
                // filter is also given the JSONObject built from the bean, not the bean itself as
                // in fastjson.
                for (SerializeFilter filter : filters) {
                    if (filter instanceof ValueFilter) {
                        member = ((ValueFilter) filter).process(source, entry.getKey(), member);
                    }
                }
                result.put(entry.getKey(), member);
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray result = new JSONArray();
            for (Object item : (JSONArray) value) {
                result.add(filter(item, filters));
            }
            return result;
        }
        return value;
    }

    /** A bean or map becomes a JSONObject, a collection or array a JSONArray; plain values stay. */
    public static Object toJSON(Object object) {
        if (object == null || object instanceof JSON) {
            return object;
        }
        // Plain values pass through the tree as well, so toJSON(5L) gives Integer 5 and
        // toJSON(2.5) gives a BigDecimal, where fastjson hands such values back unchanged.
        return fromTree(GSON.toJsonTree(object));
    }

    @SuppressWarnings("unchecked")
    public static <T> T toJavaObject(JSON json, Class<T> clazz) {
        if (json == null || clazz.isInstance(json)) {
            return (T) json;
        }
        return GSON.fromJson(json.toTree(), clazz);
    }

    public String toJSONString() {
        return GSON.toJson(toTree());
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    abstract JsonElement toTree();

    static Object fromTree(JsonElement element) {
        if (element == null || element instanceof JsonNull) {
            return null;
        }
        if (element instanceof JsonObject) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                object.put(entry.getKey(), fromTree(entry.getValue()));
            }
            return object;
        }
        if (element instanceof JsonArray) {
            JSONArray array = new JSONArray();
            for (JsonElement item : (JsonArray) element) {
                array.add(fromTree(item));
            }
            return array;
        }
        JsonPrimitive primitive = (JsonPrimitive) element;
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            BigDecimal number = new BigDecimal(text);
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return number;
            }
            try {
                long value = number.longValueExact();
                return value == (int) value ? (Object) (int) value : (Object) value;
            } catch (ArithmeticException tooLarge) {
                // An integer too large for a long comes back as a BigDecimal here, where fastjson
                // gives a BigInteger.
                return number;
            }
        }
        return primitive.getAsString();
    }

    static JsonElement toTree(Object value) {
        return value == null ? JsonNull.INSTANCE : GSON.toJsonTree(value);
    }

    /** Leaves out fields marked serialize=false / deserialize=false, and static ones. */
    private static final class Exclusion implements ExclusionStrategy {
        private final boolean serializing;

        Exclusion(boolean serializing) {
            this.serializing = serializing;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            JSONField annotation = field.getAnnotation(JSONField.class);
            return annotation != null && (serializing ? !annotation.serialize() : !annotation.deserialize());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
