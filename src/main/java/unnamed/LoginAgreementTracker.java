package unnamed;

import com.ali.user.mobile.log.UserTrackAdapter;

import java.util.Properties;

/**
 * 登录协议 UT 埋点。覆盖三类动作：
 *  - collect_ids: 收集到的 ids
 *  - dialog_result: 弹窗结果（agreed = T/F）
 *  - query_result: 查询结果
 *
 * 三类动作共用同一个 UT event，靠 "action" 字段区分。
 */
public final class LoginAgreementTracker {

    public static final String pageName = "Page_Login";
    public static final String eventName = "LoginAgreement";

    /**
     * 收集到 ids 时发。
     * @param form 来源
     * @param ids ids 字符串，为 null 时记为空串
     */
    public static void sendCollectIds(String form, String ids) {
        Properties p = new Properties();
        p.setProperty("action", "collect_ids");
        // form must not be null: Properties rejects null values, and this line runs before send's
        // try block.
        p.setProperty("form", form);
        p.setProperty("ids", ids == null ? "" : ids);
        send(p);
    }

    /**
     * 弹窗结果。
     * @param agreed true=同意, false=取消
     * @param durationMs 耗时毫秒
     * @param ids ids 字符串，为 null 时记为空串
     */
    public static void sendDialogResult(boolean agreed, long durationMs, String ids) {
        Properties p = new Properties();
        p.setProperty("action", "dialog_result");
        // The agreed flag is sent as "T" or "F", not "true" or "false".
        p.setProperty("agreed", agreed ? "T" : "F");
        // The duration is sent as a decimal string, for example 1500 becomes "1500".
        p.setProperty("duration", String.valueOf(durationMs));
        p.setProperty("ids", ids == null ? "" : ids);
        send(p);
    }

    /**
     * 查询结果。
     * @param form 来源
     * @param country 国家码，为 null 时记为 "-"
     * @param durationMs 耗时毫秒
     * @param diskHit 为 null 时记为 "N"
     */
    public static void sendQueryResult(String form, String country, long durationMs, String diskHit) {
        Properties p = new Properties();
        p.setProperty("action", "query_result");
        p.setProperty("form", form);
        p.setProperty("country", country == null ? "-" : country);
        p.setProperty("duration", String.valueOf(durationMs));
        p.setProperty("diskHit", diskHit == null ? "N" : diskHit);
        send(p);
    }

    /**
     * All three actions share pageName and eventName. Any Throwable, including Errors, is
     * swallowed, so a tracking failure never reaches the caller.
     */
    public static void send(Properties p) {
        try {
            UserTrackAdapter.sendUT(pageName, eventName, p);
        } catch (Throwable t) {
            // 埋点失败时静默忽略
        }
    }
}
