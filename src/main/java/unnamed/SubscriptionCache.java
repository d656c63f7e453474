/*
 * Caches subscription plans and per-member, per-team membership status as JSON strings, each with
 * a timestamp, in one private SharedPreferences file. Reads return null when the entry is missing,
 * empty or fails to parse, and times default to 0. The no-argument status methods use the current
 * member id and a null team, so they read and write the personal scope.
 */
package unnamed;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.subscription.data.model.PlansPayload;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

// 订阅数据缓存，规范: 双维度键 + 容错读取.
public class SubscriptionCache {

    public static final String PREFS_NAME = "subscription_repo";
    public static final String KEY_PLANS_JSON = "plans_json";
    public static final String KEY_PLANS_TIME = "plans_time";
    public static final String KEY_STATUS_PREFIX = "status_v2";

    public static final String SCOPE_PERSONAL = "personal";
    public static final String SCOPE_ANONYMOUS = "anonymous";

    public final SharedPreferences prefs;

    public SubscriptionCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes every entry, including the plans and all members' statuses.
     */
    public void clear2() {
        prefs.edit().clear().apply();
    }

    public final String getCurrentMemberId() {
        MemberInterface memberInterface = MemberInterface.getInstance();
        // Null when there is no MemberInterface instance, which buildKey maps to the anonymous
        // scope.
        return memberInterface != null ? memberInterface.getMemberId() : null;
    }

    public PlansPayload getCachedPlans() {
        String json = prefs.getString(KEY_PLANS_JSON, null);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Any Throwable from parsing, such as from malformed JSON, yields null instead of
            // propagating.
            return JSON.parseObject(json, PlansPayload.class);
        } catch (Throwable e) {
            return null;
        }
    }

    public long getPlansTime() {
        return prefs.getLong(KEY_PLANS_TIME, 0L);
    }

    public MembershipInfo getStatus() {
        String memberId = getCurrentMemberId();
        String teamId = null;
        return getStatusFor(memberId, teamId);
    }

    public MembershipInfo getStatusFor(String memberId, String teamId) {
        String json = prefs.getString(buildStatusKey(memberId, teamId), null);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(json, MembershipInfo.class);
        } catch (Throwable e) {
            return null;
        }
    }

    public long getStatusTime() {
        String memberId = getCurrentMemberId();
        String teamId = null;
        return getStatusTimeFor(memberId, teamId);
    }

    public long getStatusTimeFor(String memberId, String teamId) {
        return prefs.getLong(buildTimeKey(memberId, teamId), 0L);
    }

    public void savePlans(PlansPayload payload, long time) {
        // A null payload writes a null string, which SharedPreferences treats as removing the key,
        // so getCachedPlans then returns null while the time is still saved. apply updates memory
        // at once and writes to disk in the background.
        prefs.edit()
                .putString(KEY_PLANS_JSON, payload == null ? null : JSON.toJSONString(payload))
                .putLong(KEY_PLANS_TIME, time)
                .apply();
    }

    public void saveStatus(MembershipInfo data, long time) {
        String memberId = getCurrentMemberId();
        String teamId = null;
        saveStatusFor(data, time, memberId, teamId);
    }

    public void saveStatusFor(MembershipInfo data, long time, String memberId, String teamId) {
        prefs.edit()
                .putString(buildStatusKey(memberId, teamId), data == null ? null : JSON.toJSONString(data))
                .putLong(buildTimeKey(memberId, teamId), time)
                .apply();
    }

    public final String buildStatusKey(String memberId, String teamId) {
        // Status JSON and time share one base key and differ only in the suffix.
        return buildKey(memberId, teamId, "json");
    }

    public final String buildTimeKey(String memberId, String teamId) {
        return buildKey(memberId, teamId, "time");
    }

    public final String buildKey(String memberId, String teamId, String suffix) {
        // Empty and null ids both fall back: member 123 with no team gives
        // status_v2.123.personal.json, and no member with team 7 gives
        // status_v2.anonymous.team_7.time.
        String memberPart = TextUtils.isEmpty(memberId) ? SCOPE_ANONYMOUS : memberId;
        String teamPart = TextUtils.isEmpty(teamId) ? SCOPE_PERSONAL : "team_" + teamId;
        StringBuilder builder = new StringBuilder();
        builder.append(KEY_STATUS_PREFIX).append(".")
                .append(memberPart).append(".")
                .append(teamPart).append(".")
                .append(suffix);
        return builder.toString();
    }

}
