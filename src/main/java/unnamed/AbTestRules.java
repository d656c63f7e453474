/*
 * Decides which A/B test item and group apply to the current client. selectGroup walks a query's
 * items in order and returns the first one without conditions or whose conditions all pass
 * matchFilters. findRangeMatch then picks a group of that item by a numeric ratio id. matchFilters
 * tests client attributes from SdkContext with set, regex, equality or ordering operators, and the
 * ordering operators rely on compareVersions. The static separators set is shared, so
 * addSeparators changes how every later version comparison splits strings.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AbTestRules {
    /**
     * Separators tried before the dot when splitting versions; as a HashSet, the order they are
     * tried in is unspecified.
     */
    public static final Set<String> separators = new HashSet<>();
    public static final JSONObject commonParams = new JSONObject();
    public static final String RATIO_RANGES_KEY = "ratioRanges";

    static {
        separators.add("-");
        separators.add("_");
        commonParams.put("name", "control");
        commonParams.put("id", "");
    }

    /**
     * Returns a positive, zero or negative difference, or Integer.MIN_VALUE when the two strings
     * cannot be compared. Plain integers are subtracted, so "12" and "9" give 3. Otherwise both
     * strings are split on a separator they share, and the first differing numeric segment
     * decides: "1.2.3" against "1.10.3" gives 2 - 10 = -8.
     */
    public static int compareVersions(String versionA, String versionB) {
        Pattern pSize = Pattern.compile("^[0-9]*$");
        if (isIntPart(pSize, versionA) && isIntPart(pSize, versionB)) {
            return Integer.parseInt(versionA) - Integer.parseInt(versionB);
        }
        for (String separator : separators) {
            if (versionA.contains(separator) && versionB.contains(separator)) {
                // String.split treats each separator as a regular expression, so entries added
                // through addSeparators are read as patterns.
                String[] arrA = versionA.split(separator);
                String[] arrB = versionB.split(separator);
                // Different segment counts, such as "1-2" against "1-2-0", count as incomparable.
                if (arrA.length != arrB.length) {
                    return Integer.MIN_VALUE;
                }
                for (int i = 0; i < arrA.length; i++) {
                    String sA = arrA[i];
                    String sB = arrB[i];
                    if (isIntPart(pSize, sA) && isIntPart(pSize, sB)) {
                        if (Integer.parseInt(sA) != Integer.parseInt(sB)) {
                            return Integer.parseInt(sA) - Integer.parseInt(sB);
                        }
                    }
                }
            }
        }
        // Non-numeric segments are skipped. 0 is returned only when the last segment is numeric in
        // both strings and every earlier numeric pair was equal.
        if (versionA.contains(".") && versionB.contains(".")) {
            String[] arrA = versionA.split("\\.");
            String[] arrB = versionB.split("\\.");
            if (arrA.length != arrB.length) {
                return Integer.MIN_VALUE;
            }

            for (int i = 0; i < arrA.length; i++) {
                String sA = arrA[i];
                String sB = arrB[i];
                if (isIntPart(pSize, sA) && isIntPart(pSize, sB)) {
                    if (Integer.parseInt(sA) != Integer.parseInt(sB)) {
                        return Integer.parseInt(sA) - Integer.parseInt(sB);
                    }
                    if (i == arrA.length - 1) {
                        return 0;
                    }
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The regex alone also accepts an empty string and digit runs too long for an int. The parse
     * rejects both, so only values that fit in an int count as numeric.
     */
    private static boolean isIntPart(Pattern pSize, String s) {
        if (!pSize.matcher(s).find()) {
            return false;
        }
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the first group whose ratioRanges list holds a [min, max] pair containing ratioId,
     * inclusive at both ends; for ratioId 42, the range [0, 49] matches. Each range is read as
     * entry 0 then entry 1. Returns null when nothing matches.
     */
    public static JSONObject findRangeMatch(int ratioId, QueryItem queryItem) {
        if (queryItem != null && queryItem.groups != null && queryItem.groups.size() > 0) {
            for (JSONObject group : queryItem.groups) {
                if (group.containsKey(RATIO_RANGES_KEY)) {
                    List<List<Integer>> ranges = (List<List<Integer>>) group.get(RATIO_RANGES_KEY);
                    if (ranges.size() == 0) {
                        continue;
                    }
                    for (List<Integer> range : ranges) {
                        Integer min = range.get(0);
                        Integer max = range.get(1);
                        if (min <= ratioId && max >= ratioId) {
                            return group;
                        }
                    }
                }

            }

        }
        return null;
    }
    /**
     * Item order is priority order. An item without conditions matches at once, so later items are
     * never reached. A missing or empty query gives null.
     */
    public static QueryItem selectGroup(List<String> requestUrl, AccountQueryParams query) {
        if (query != null && !query.isEmpty()) {
            for (QueryItem queryItem : query.getItems()) {
                if (queryItem.conditions == null || queryItem.conditions.size() == 0) {
                    return queryItem;
                }
                if (matchFilters(queryItem.conditions, requestUrl)) {
                    return queryItem;
                }
            }

        }
        return null;
    }

    public static void addSeparators(List<String> separatorsArray) {
        separators.addAll(separatorsArray);
    }

    /**
     * Every condition must pass, so the first failing one returns false. An empty filter list
     * returns true, and conditions with an empty name are ignored.
     */
    public static boolean matchFilters(List<TargetCondition> filters, List<String> requestUrl) {
        for (TargetCondition c : filters) {
            if (TextUtils.isEmpty(c.name)) {
                continue;
            }
            String paramValue = null;
            switch (c.name.toLowerCase()) {
                case "country":
                    paramValue = SdkContext.getInstance().getCountry();
                    break;
                case "channel":
                    paramValue = SdkContext.getInstance().getChannel();
                    break;
                case "language":
                    paramValue = SdkContext.getInstance().getLanguage();
                    break;
                case "terminal":
                    paramValue = SdkContext.getInstance().getTerminal();
                    break;
                // The whitelist check applies only when request URLs were given; with none, the
                // condition is skipped rather than failed.
                case "whitelist":
                    if (requestUrl != null && requestUrl.size() != 0 && !matchWhite(c, requestUrl)) {
                        return false;
                    } else {
                        continue;
                    }
                case "version":
                    paramValue = SdkContext.getInstance().getVersion();
                    break;
            }
            // Names outside the switch leave paramValue null. Unknown attributes, missing client
            // values and conditions without values therefore all fail.
            if (paramValue == null || c.values == null || c.values.isEmpty()) {
                return false;
            }

            switch (c.value) {
                case "$in":
                    if (!c.values.contains(paramValue)) {
                        return false;
                    }
                    break;
                case "$re":
                    // The pattern is anchored, so the first value must match the whole attribute.
                    Pattern pattern = Pattern.compile("^" + c.values.get(0) + '$');
                    if (!pattern.matcher(paramValue).find()) {
                        return false;
                    }
                    break;
                case "$eq":
                    if (!paramValue.equals(c.values.get(0))) {
                        return false;
                    }
                    break;
                case "$gt":
                    // The Integer.MIN_VALUE that marks incomparable input already fails here,
                    // because it is not above zero.
                    if (compareVersions(paramValue, c.values.get(0)) <= 0) {
                        return false;
                    }
                    break;
                case "$gte":
                    if (compareVersions(paramValue, c.values.get(0)) < 0) {
                        return false;
                    }
                    break;
                case "$lt":
                    int result = compareVersions(paramValue, c.values.get(0));
                    // Integer.MIN_VALUE is negative, so without this explicit check an
                    // incomparable version would pass as lower.
                    if (result >= 0 || result == Integer.MIN_VALUE) {
                        return false;
                    }
                    break;
                case "$lte":
                    int re = compareVersions(paramValue, c.values.get(0));
                    if (re > 0 || re == Integer.MIN_VALUE) {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
            ABTestLogger.debug("ABTEST_SDK_COMMON_TAG", "matched type:" + c.value + ",value:" + paramValue);
        }
        return true;
    }

    /**
     * $in passes when any request URL is among the values, and $eq passes when any request URL
     * equals the first value. Every other operator returns false.
     */
    private static boolean matchWhite(TargetCondition c, List<String> requestUrl) {
        boolean ret = false;
        if ("$in".equals(c.value) && c.values != null) {
            for (String url : requestUrl) {
                if (c.values.contains(url)) {
                    ret = true;
                    break;
                }
            }
        }

        if ("$eq".equals(c.value) && c.values != null && !c.values.isEmpty()) {
            for (String url : requestUrl) {
                ret = c.values.get(0).equals(url);
                if (ret) {
                    break;
                }
            }
        }

        return ret;

    }
}
