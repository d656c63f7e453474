// Stand-in for the sign-in SDK's list of social sign-in platforms (com.taobao.android.sns4android.
// SNSPlatform): each platform with the key it is known by in login types and intents.
package com.taobao.android.sns4android;

public enum SNSPlatform {
    PLATFORM_ALIBABA("alibaba"),
    PLATFORM_GOOGLE("google"),
    PLATFORM_GOOGLE_ONE_TAP("google_one_tap"),
    PLATFORM_MICROSOFT("microsoft");

    private final String platform;

    SNSPlatform(String platform) {
        this.platform = platform;
    }

    /** The platform's own app to sign in through; none here (no app-to-app sign-in). */
    public String getPackageName() {
        return null;
    }

    /** Whether the platform can sign in through a web page; none here. */
    public boolean canAuthByH5() {
        return false;
    }

    public String getPlatform() {
        return platform;
    }

    /** The login type this platform is tracked under (its key). */
    public String getUtLoginType() {
        return platform;
    }

    /** The tracked login type of an SNS type name (the platform key, any case), else the name itself. */
    public static String getUtType(String snsType) {
        for (SNSPlatform value : values()) {
            if (value.platform.equalsIgnoreCase(snsType)) {
                return value.getUtLoginType();
            }
        }
        return snsType;
    }

    /** The platform with this key, or null. */
    public static SNSPlatform getPlatform(String key) {
        for (SNSPlatform value : values()) {
            if (value.platform.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /** True when the login type is one of these platforms. */
    public static boolean isSNS(String loginType) {
        return getPlatform(loginType) != null;
    }
}
