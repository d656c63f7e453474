package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 请求参数的基类 Base class for Request Params.
 */
public abstract class TemplateRequestParams {

    public static final String PLACEHOLDER_REGEX = "\\[(\\w)+\\]";
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\[(\\w)+\\]");

    /**
     * Holds the key value pairs that serve as request params.
     */
    public Map<String, String> params;
    public String key = null;
    public String validator = null;

    /**
     * Copies the source's params into a fresh HashMap, so later puts on this object leave the
     * source's map unchanged. A null key is stored as the text "null".
     */
    public static <T extends TemplateRequestParams> T create(ParamSource source, T T, Object key) {
        T.key = String.valueOf(key);
        T.params = new HashMap<>();
        T.params.putAll(source.getParams(T.key));
        T.validator = source.getValidator();

        return T;
    }

    /**
     * Returns the request param's key.
     */
    public String getKey() {
        // Returns the literal "null" when no key is set, the same text used for missing values.
        return key != null ? key : "null";
    }

    /**
     * Returns Key Value pairs of params.
     */
    public String[] getPairs() {
        return buildPairs(false);
    }

    /**
     * Builds key value pairs.
     *
     * @param includeMockNullKey 是否包含无效的值
     */
    public final String[] buildPairs(boolean includeMockNullKey) {
        // Returns null rather than an empty array when there is nothing to emit. Callers must
        // check for null.
        if (params == null || params.size() <= 0) {
            return null;
        }

        List<String> list = new ArrayList<>();
        // HashMap iteration order is unspecified, so pair order can differ between runs.
        // buildSignSource sorts the pairs for this reason.
        for (String key : params.keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = getValue(key);
            // With includeMockNullKey set, pairs whose value is empty or "null" are kept, for
            // example "zip=null".
            if (!includeMockNullKey && !isValidValue(value)) {
                continue;
            }
            list.add(key + "=" + value);
        }

        if (list.size() <= 0) {
            return null;
        }

        String[] pairs = new String[list.size()];
        list.toArray(pairs);
        return pairs;
    }

    /**
     * Uses the key and other non-null params to fetch a corresponding value. String values are
     * also searched for template Strings, like this - [param1], these too are recursively
     * substituted.
     *
     * @param key the key to fetch value for
     * @return the string value of the specified key
     */
    public String getValue(final String key) {
        return getValueOrDefault(key, "null");
    }

    /**
     * Placeholders are resolved recursively through getValue. For example, with city="X" and
     * url="/[city]/a", url resolves to "/X/a". A placeholder naming an absent key becomes "null".
     */
    public String getValueOrDefault(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (null == params || params.size() <= 0) {
            return defaultValue;
        }

        final String value = params.get(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);
        final StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            final String group = matcher.group();
            // group() is the whole match, brackets included, so stripping the first and last
            // characters leaves the key name.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(getValue(group.substring(1, group.length() - 1))));
        }
        matcher.appendTail(buffer);
        int length = buffer.length();
        // Falls back to the raw value only if substitution produced nothing.
        return (length > 0) ? buffer.toString() : value;
    }

    /**
     * Adds a param.
     */
    public abstract TemplateRequestParams put(String key, Object value);

    public abstract TemplateRequestParams putParam(String key, Object value);

    public abstract TemplateRequestParams putAll2(Map<String, String> map);

    /**
     * Returns dataMap of params.
     */
    public Map<String, String> toMap() {
        return buildMap(false);
    }

    public Map<String, String> buildMap(boolean includeMockNullKey) {
        Map<String, String> map = new HashMap<>();
        if (this.params == null || this.params.size() <= 0) {
            return map;
        }

        // Iterates the stored params but puts resolved values into the result, so placeholders are
        // already expanded in the returned map.
        for (String key : this.params.keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = getValue(key);
            if (!includeMockNullKey && !isValidValue(value)) {
                continue;
            }
            map.put(key, value);
        }

        return map;
    }

    /**
     * Returns a dataMap which contains information for specific keys.
     */
    public Map<String, String> getMapForKeys(String... keys) {
        // Unlike buildMap, every requested key is included, even when its value is invalid.
        // Missing keys map to "null".
        Map<String, String> map = new HashMap<>();
        if (null == keys) {
            return map;
        }

        for (String key : keys) {
            map.put(key, getValue(key));
        }

        return map;
    }

    /**
     * Returns a string by joining values with '_'.
     */
    public String joinValues() {
        if (this.params == null || this.params.size() <= 0) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        boolean hasAppended = false;
        // Order follows HashMap iteration, so values "a" and "b" may join as "a_b" or "b_a".
        for (String key : this.params.keySet()) {
            String string = getValue(key);
            if (!isValidValue(string)) {
                continue;
            }

            if (hasAppended) {
                buffer.append(SEPARATOR);
            } else {
                hasAppended = true;
            }
            buffer.append(string);
        }

        return buffer.toString();
    }

    /**
     * 校验参数是否合法
     *
     * @param value 参数值
     */
    public final boolean isValidValue(String value) {
        // An empty value and the literal "null" both count as invalid, matching what getValue
        // returns for missing entries.
        boolean valid = !(TextUtils.isEmpty(value) || "null".equals(value));
        if (validator != null) {
            valid = valid && ((ParamChecks.Checker) null).isValid(value);
        }
        return valid;
    }

    /**
     * Builds a string of the sorted pairs followed by the key.
     * For Example : "[_lat=20.525, _lng=85.212, _key=getDay]"
     */
    public String buildSignSource() {
        String[] pairs = buildPairs(false);
        if (pairs != null) {
            List<String> list = new ArrayList<>(Arrays.asList(pairs));
            //sort the pairs
            Collections.sort(list);
            // _key is appended after sorting, so it always comes last whatever its text.
            list.add("_key=" + getKey());

            return list.toString();
        }

        // With no valid pairs, this falls back to Object.toString, which does not contain the key.
        return super.toString();
    }

    @Override
    public String toString() {
        String[] pairs = buildPairs(false);
        if (pairs != null) {
            return Arrays.asList(pairs).toString();
        }

        return super.toString();
    }

    /**
     * Separator used for joining values.
     */
    public static final String SEPARATOR = "_";

}
