/*
 * String constants for plan levels, user statuses, plan change kinds, the upgrade action and
 * payment channels. CHANGE_UPGRADE and UPGRADE_ACTION hold the same text, "UPGRADE", so a value
 * alone cannot tell which of the two was meant.
 */
package unnamed;

/**
 * Plan Type Constants
 */
public class PlanConstants {
    // Plan levels
    public static final String PLAN_FREE = "FREE";
    public static final String PLAN_BASIC = "BASIC";
    public static final String PLAN_PRO = "PRO";
    public static final String PLAN_ELITE = "ELITE";
    public static final String PLAN_ULTRA = "ULTRA";
    public static final String PLAN_BUSINESS = "BUSINESS";

    // User status values
    public static final String STATUS_ACTIVE = "active";
    /**
     * Status values are lowercase, while every other group here is uppercase.
     */
    public static final String STATUS_EXPIRED = "expired";
    public static final String STATUS_CANCELLED = "cancelled";

    // Plan change types
    public static final String CHANGE_UPGRADE = "UPGRADE";
    public static final String CHANGE_DOWNGRADE = "DOWNGRADE";
    public static final String CHANGE_SAME = "SAME";
    public static final String CHANGE_CONTACT = "CONTACT";

    // Upgrade actions
    public static final String UPGRADE_ACTION = "UPGRADE";

    // Payment channel types
    public static final String PAYMENT_GOOGLE_PLAY = "GOOGLE_PLAY";
    /**
     * Alipay has separate constants for Android and for the other case, so the two are distinct
     * values and do not match each other.
     */
    public static final String PAYMENT_STRIPE = "STRIPE";
    public static final String PAYMENT_APPLE_PAY = "APPLE_PAY";
    public static final String PAYMENT_APPLE_CN = "APPLE_CN";
    public static final String PAYMENT_ALIPAY_CN = "ALIPAY_CN";
    public static final String PAYMENT_ANDROID_ALIPAY_CN = "ANDROID_ALIPAY_CN";
    public static final String PAYMENT_ACP = "ACP";
}
