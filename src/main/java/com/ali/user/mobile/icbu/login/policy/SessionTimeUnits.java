/*
 * Converts backend timestamps that may be in seconds or milliseconds into milliseconds and
 * measures their age.
 */
package com.ali.user.mobile.icbu.login.policy;

public final class SessionTimeUnits {

    private static final long MILLIS_THRESHOLD = 100000000000L;

    private SessionTimeUnits() {
    }

    public static long toMillis(long value) {
        if (value <= 0) {
            return 0;
        }
        // Values below 1e11 are taken as seconds: 1,500,000,000 becomes 1,500,000,000,000 ms.
        return value < MILLIS_THRESHOLD ? value * 1000L : value;
    }

    public static long ageMillis(long timestampFromBackend) {
        return ageMillis(timestampFromBackend, System.currentTimeMillis());
    }

    public static long ageMillis(long timestampFromBackend, long nowMillis) {
        long millis = toMillis(timestampFromBackend);
        if (millis <= 0) {
            return Long.MAX_VALUE;
        }
        long age = nowMillis - millis;
        // Missing or future timestamps yield Long.MAX_VALUE, larger than any age limit.
        return age < 0 ? Long.MAX_VALUE : age;
    }
}
