/*
 * Supplies the key filter that `LoginDiagnosticReporter.report` applies to every event map. It
 * also has wrappers that turn exceptions into empty results, and helpers that reduce email
 * addresses and phone numbers to partial strings.
 */
package com.ali.user.mobile.icbu.login.diagnostic;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Helpers for login diagnostic tracking: the allow-list of parameter keys,
 * identifier masking and null-safe call wrappers.
 */
public final class LoginTrackingHelper {

    private LoginTrackingHelper() {
    }

    /**
     * Never returns null: a null supplier, a null result or a thrown exception all give an empty
     * string.
     */
    public static String getSafely(Callable<String> supplier) {
        if (supplier == null) {
            return "";
        }
        try {
            String value = supplier.call();
            return value != null ? value : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Runs the task and discards any exception; a null task does nothing.
     */
    public static void runSafely(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        try {
            runnable.run();
        } catch (Throwable t) {
        }
    }

    /**
     * Must list every key the reporter writes, including business keys such as carrier and
     * errorStage. A new key missing here is silently dropped from events.
     */
    private static final Set<String> ALLOWED_KEYS = new HashSet<>(Arrays.asList(
        "schemaVersion",
        "platform",
        "packageRegion",
        "flow",
        "loginMethod",
        "identifierType",
        "step",
        "result",
        "attemptId",
        "responseCode",
        "errorType",
        "entryScene",
        "maskedIdentifier",
        "deviceId",
        "accountRegion",
        "reason",
        "elapsedMs",
        "errorMessage",
        "scene",
        "launchUserType",
        "query_content",
        "carrier",
        "errorStage",
        "adSrc",
        "adRegion",
        "adTtid"
    ));

    /**
     * Whitelist predicate for diagnostic-tracking parameter keys. Only fields whose
     * name was explicitly approved are forwarded; anything else is dropped.
     */
    public static boolean isSafeParameter(String name) {
        return name != null && ALLOWED_KEYS.contains(name);
    }

    public static String maskEmail(String email) {
        if (email == null || !email.contains("@")) {
            return email;
        }
        int at = email.indexOf("@");
        String local = email.substring(0, at);
        String domain = email.substring(at);
        if (local.length() <= 1) {
            return "***" + domain;
        }
        return local.charAt(0) + "***" + local.charAt(local.length() - 1) + domain;
    }

    /**
     * Keeps the first three and last four characters. "12345678901" becomes "123***8901", and
     * seven or fewer characters become "***" so the two ends cannot overlap.
     */
    public static String maskMobile(String mobile) {
        if (mobile == null) {
            return null;
        }
        if (mobile.length() <= 7) {
            return "***";
        }
        return mobile.substring(0, 3) + "***" + mobile.substring(mobile.length() - 4);
    }
}
