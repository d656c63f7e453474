/*
 * Keeps the three config documents in static volatile fields. The reset methods replace each
 * document wholesale, and the lookups read it, so a reload swaps a document without locking. ab
 * parses the request, looks the test key up in each document in turn and builds the answer JSON.
 * It uses find for keyed lists, group for white-listed groups, matches for experiment conditions
 * and bucket for the hash split. Any exception inside ab ends in a null answer.
 */
package com.alibaba.android.intl.dp.jni;

import android.text.TextUtils;

import com.alibaba.android.intl.dp.BuildConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

/**
 * The A/B engine the client hands its configs and questions to (here in Java). It holds three
 * JSON documents:
 * <pre>
 * experiments: {"version":"7","experiments":[{"key":"home_ui","id":"1001","releaseId":"3",
 *               "sampleType":"deviceId","segmentId":"0",
 *               "conditions":{"countries":["US"],"lowestVersion":"1.0"},
 *               "groups":[{"id":1,"ratio":5000,"params":{"style":"a"}},...]}]}
 * white list:  {"whitelist":[{"key":"home_ui","diversionKey":"u1","groupId":2}]}
 * launched:    {"launch":[{"key":"home_ui","params":{"style":"b"}}]}
 * </pre>
 * A question is answered by the launched config first, then the white list, then by hashing the
 * diversion key with the experiment id into one of 10000 buckets, the groups taking their ratio
 * of buckets in order. Answers are JSON objects with the fields of the client's Response.
 */
public class DataPhantJNI {
    /**
     * These engine codes, 10 to 13 beside CODE_SUCCESS, do not overlap ResponseInteraction's
     * client codes 1 to 4.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NO_EXPERIMENT = 10;
    public static final int CODE_NO_DIVERSION_KEY = 11;
    public static final int CODE_CONDITION_MISMATCH = 12;
    public static final int CODE_NOT_HIT = 13;
    public static final int BUCKETS = 10000;

    /**
     * Each document starts empty, so every lookup before the first reset finds nothing.
     */
    private static volatile JSONObject sExperiments = new JSONObject();
    private static volatile JSONObject sWhiteList = new JSONObject();
    private static volatile JSONObject sLaunch = new JSONObject();

    /**
     * Null or empty text yields an empty document. Any other text that fails to parse becomes an
     * IllegalArgumentException carrying the parser's message.
     */
    private static JSONObject parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad config: " + e.getMessage(), e);
        }
    }

    /** Replaces the experiments; empty text clears them, text that is not JSON throws. */
    public static void resetExperimentConfig(String json) {
        sExperiments = parse(json);
    }

    public static void resetWhiteList(String json) {
        sWhiteList = parse(json);
    }

    public static void resetLaunchConfig(String json) {
        sLaunch = parse(json);
    }

    public static String version() {
        return BuildConfig.VERSION_NAME;
    }

    /** The version of the loaded experiment config, "" when none is loaded. */
    public static String configVersion() {
        return sExperiments.optString("version", "");
    }

    /** Dotted numeric versions compared part by part; a missing part counts as 0. */
    public static long compareVersion(String left, String right) {
        // Example: "1.2" against "1.10" compares 2 with 10 and gives -1, while "1.0" against "1"
        // gives 0. A null side has no parts, so it equals "0". Despite the long type, the result
        // is always -1, 0 or 1.
        String[] a = left == null ? new String[0] : left.split("\\.");
        String[] b = right == null ? new String[0] : right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * A part that is not a whole number, such as "3-beta", counts as 0, so "1.3-beta" compares
     * equal to "1.0".
     */
    private static long number(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the first entry in the named array whose "key" equals the given key. Entries that
     * are not objects or have no key are skipped, and duplicates after the first are never
     * reached.
     */
    private static JSONObject find(JSONObject document, String listName, String key) {
        JSONArray list = document.optJSONArray(listName);
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && TextUtils.equals(key, item.optString("key", null))) {
                return item;
            }
        }
        return null;
    }

    /** The kind of id an experiment buckets by ("deviceId", "accountId", "aliId"); "" if none. */
    public static String diversionKeyType(String testKey) {
        JSONObject experiment = find(sExperiments, "experiments", testKey);
        return experiment == null ? "" : experiment.optString("sampleType", "");
    }

    /** The bucket (0..9999) a diversion key falls in for an experiment. */
    public static int bucket(String diversionKey, String experimentId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((diversionKey + "_" + experimentId).getBytes(StandardCharsets.UTF_8));
            // The first four digest bytes are read as an unsigned big-endian number from 0 to
            // 4294967295 before the modulo, so the bucket is never negative. The same key and
            // experiment id always give the same bucket.
            long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xffL) << 16) | ((digest[2] & 0xffL) << 8) | (digest[3] & 0xffL);
            return (int) (value % BUCKETS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks run in a fixed order: launched config, experiment lookup, diversion key, white list,
     * conditions, then buckets. Each early exit returns the answer built so far, so every answer
     * after the lookup carries the experiment fields.
     */
    public static String ab(String testKey, String requestJson) {
        try {
            JSONObject request = parse(requestJson);
            String diversionKey = request.optString("diversionKey", "");
            JSONObject answer = new JSONObject();
            answer.put("version", configVersion());

            // A launched test answers first, with groupId -1 and the launched params. It needs
            // neither a diversion key nor an experiment.
            JSONObject launched = find(sLaunch, "launch", testKey);
            if (launched != null) {
                answer.put("code", CODE_SUCCESS);
                answer.put("groupId", -1);
                answer.put("params", launched.optJSONObject("params"));
                return answer.toString();
            }
            JSONObject experiment = find(sExperiments, "experiments", testKey);
            if (experiment == null) {
                return answer.put("code", CODE_NO_EXPERIMENT).put("message", "no experiment for " + testKey).toString();
            }
            answer.put("experimentId", experiment.optString("id"));
            answer.put("releaseId", experiment.optString("releaseId"));
            answer.put("experimentKeyType", experiment.optString("sampleType"));
            answer.put("segmentId", experiment.optString("segmentId"));
            // The key is checked only after the experiment fields are filled, so a code 11 answer
            // still names the experiment.
            if (TextUtils.isEmpty(diversionKey)) {
                return answer.put("code", CODE_NO_DIVERSION_KEY).put("message", "no diversion key").toString();
            }
            JSONArray groups = experiment.optJSONArray("groups");
            JSONArray whiteList = sWhiteList.optJSONArray("whitelist");
            // A white-listed key skips both the condition check and the hash. Its groupId is
            // returned even when no group of the experiment has that id; params is then null, and
            // org.json drops the key.
            for (int i = 0; whiteList != null && i < whiteList.length(); i++) {
                JSONObject entry = whiteList.optJSONObject(i);
                if (entry != null && TextUtils.equals(testKey, entry.optString("key", null))
                        && TextUtils.equals(diversionKey, entry.optString("diversionKey", null))) {
                    JSONObject group = group(groups, entry.optLong("groupId"));
                    answer.put("code", CODE_SUCCESS).put("hitWhiteList", true).put("groupId", entry.optLong("groupId"));
                    answer.put("params", group == null ? null : group.optJSONObject("params"));
                    return answer.toString();
                }
            }
            // A request with no "condition" is matched as an empty asker, which fails any country
            // or platform restriction.
            if (!matches(experiment.optJSONObject("conditions"), request.optJSONObject("condition"))) {
                return answer.put("code", CODE_CONDITION_MISMATCH).put("message", "condition not met").toString();
            }
            int bucket = bucket(diversionKey, experiment.optString("id"));
            int upper = 0;
            // Groups take consecutive bucket ranges by ratio. With ratios 5000 and 3000, buckets
            // 0-4999 go to the first group and 5000-7999 to the second, while 8000-9999 fall
            // through to CODE_NOT_HIT. A group entry that is not an object makes getJSONObject
            // throw, so ab returns null.
            for (int i = 0; groups != null && i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                upper += group.optInt("ratio");
                if (bucket < upper) {
                    answer.put("code", CODE_SUCCESS).put("groupId", group.optLong("id"));
                    answer.put("params", group.optJSONObject("params"));
                    return answer.toString();
                }
            }
            return answer.put("code", CODE_NOT_HIT).put("message", "bucket " + bucket + " is in no group").toString();
        } catch (Exception e) {
            // Any failure, including request text that is not JSON, gives null rather than an
            // answer with an error code.
            return null;
        }
    }

    private static JSONObject group(JSONArray groups, long id) {
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && group.optLong("id") == id) {
                return group;
            }
        }
        return null;
    }

    /**
     * No conditions means any asker matches. An asker without a country compares as "", which
     * matches no non-empty listed country.
     */
    private static boolean matches(JSONObject conditions, JSONObject asker) {
        if (conditions == null) {
            return true;
        }
        if (asker == null) {
            asker = new JSONObject();
        }
        JSONArray countries = conditions.optJSONArray("countries");
        if (countries != null && countries.length() > 0) {
            boolean found = false;
            for (int i = 0; i < countries.length(); i++) {
                found |= countries.optString(i).equalsIgnoreCase(asker.optString("country", ""));
            }
            if (!found) {
                return false;
            }
        }
        String lowest = conditions.optString("lowestVersion", "");
        // An asker without a version counts as "0", so any lowestVersion above 0 excludes it. For
        // example, asker "1.2" fails against lowestVersion "1.10".
        if (!lowest.isEmpty() && compareVersion(asker.optString("version", "0"), lowest) < 0) {
            return false;
        }
        String platform = conditions.optString("platform", "");
        // Platforms compare case-insensitively, and an empty platform condition accepts any asker.
        return platform.isEmpty() || platform.equalsIgnoreCase(asker.optString("platform", ""));
    }
}
