/*
 * Checks whether a string is an eleven-digit number starting with 1, and combines that check with
 * boolean switches to decide login permission and whether guided verification is needed.
 * allowsLogin and needsGuidedVerification build on the other checks, so changing those checks
 * changes them too.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * 手机号验证工具类
 */
public final class MobileValidator {

    /** 手机号正则（11 位，1 开头） */
    public static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");

    /**
     * 校验是否为手机号
     */
    public static boolean isMobileNumber(String mobile) {
        // A null input returns false before the matcher runs; matches() needs the whole string to
        // fit, so "10000000000" passes while a ten-digit string fails.
        return mobile != null && MOBILE_PATTERN.matcher(mobile).matches();
    }

    /**
     * 判断是否允许登录
     * <p>
     * 规则：
     *   - 如果 smsReadEnabled 为 true → 直接允许
     *   - 否则必须开关开启且是手机号才允许
     *
     * @param totalEnable 总开关状态
     * @param mobile      手机号（允许 null）
     * @return true=允许，false=不允许
     */
    public static boolean allowsLogin(boolean totalEnable, String mobile, boolean smsReadEnabled) {
        // && binds tighter than ||, so with smsReadEnabled true the mobile is never checked, even
        // when null.
        return smsReadEnabled || totalEnable && isMobileNumber(mobile);
    }

    /**
     * 判断是否需要引导验证
     */
    public static boolean needsVerification(boolean totalEnable, boolean enableVerification,
                                            String guidedVerifyMode, boolean isVerified) {
        // Calling equals on the literals keeps a null mode from throwing; null counts as
        // unsupported.
        boolean isSupportedMode = "email".equals(guidedVerifyMode) || "mobile".equals(guidedVerifyMode);
        return totalEnable && enableVerification && isSupportedMode && !isVerified;
    }

    public static boolean isEnabled(boolean enabled) {
        return enabled;
    }

    public static boolean needsGuidedVerification(boolean totalEnable, boolean enableVerification,
                                                  String guidedVerifyMode, boolean isVerified) {
        return needsVerification(totalEnable, enableVerification, guidedVerifyMode, isVerified);
    }
}
