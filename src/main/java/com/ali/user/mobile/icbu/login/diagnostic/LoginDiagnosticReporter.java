/*
 * Records login attempts and sends one tracking event per reported step. `beginAttempt` (or
 * `start`/`startBusiness`) builds an `Attempt` and registers it in `ACTIVE_ATTEMPTS` under a
 * random id. Its flow, method, identifier type and scene are first mapped onto fixed allow-lists.
 * `progress` sends non-terminal events once per step/result pair. `finish` sends at most one
 * terminal event per attempt, guarded by a compare-and-set in `completeAttempt`, which also
 * removes the attempt from the map. For the `carrier_login` flow, `progress` is silent and
 * `finish` rewrites the step, error stage and response code. Every event passes through
 * `buildParameters`, then `report` drops keys not approved by `LoginTrackingHelper` before handing
 * the map to the tracking manager.
 */
package com.ali.user.mobile.icbu.login.diagnostic;

import android.os.SystemClock;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.TrackCommonParams;
import unnamed.UtTrackManager;

public final class LoginDiagnosticReporter {

    /**
     * Event name for successful or allowed results on any step other than `region_gate`.
     */
    public static final String EVENT_STEP_SUCC = ":::accio_login.step_succ";

    /**
     * Event name for every other result on a non-region step, including cancelled and blocked.
     */
    public static final String EVENT_STEP_FAIL = ":::accio_login.step_fail";

    public static final String SCHEMA_VERSION = "2";

    private static final String TAG = "AccioLoginDiagnostic";

    /**
     * Upper-case fallback used for regions and malformed response codes, unlike the lower-case
     * "unknown" that `allowed` returns.
     */
    private static final String UNKNOWN = "UNKNOWN";

    private LoginDiagnosticReporter() {}

    /**
     * A flow outside this set is recorded as "unknown", which also disables the carrier-login and
     * captcha special cases keyed on the flow.
     */
    private static final Set<String> FLOWS = tokens(
        "password_login",
        "captcha_login",
        "sns_login",
        "auto_login",
        "token_login",
        "registration_login",
        "region_gate",
        "onekey_login",
        "carrier_number",
        "carrier_login"
    );
    private static final Set<String> LOGIN_METHODS = tokens(
        "email_password",
        "email_captcha",
        "mobile_captcha",
        "apple",
        "google",
        "google_one_tap",
        "microsoft",
        "alibaba",
        "session",
        "registration_token",
        "token",
        "onekey",
        "mobile_one_tap",
        "unknown"
    );
    private static final Set<String> IDENTIFIER_TYPES = tokens("email", "mobile", "federated", "none", "unknown");
    /**
     * Steps are normalized only in the sent parameters; the dedupe key and event-name choice use
     * the raw step. Two different unlisted steps therefore dedupe separately but are both sent as
     * "unknown".
     */
    private static final Set<String> STEPS = tokens(
        "attempt_start",
        "agreement_check",
        "identifier_validate",
        "apply_token",
        "captcha_send",
        "captcha_submit",
        "login_rpc",
        "region_gate",
        "session_persist",
        "login_complete",
        "attempt_cancel",
        "prefetch",
        "get_token",
        "number_fetch"
    );
    /**
     * "started" is never sent by `progress` or `finish` because `shouldSkipReporting` rejects it;
     * only `startBusiness` emits it.
     */
    private static final Set<String> RESULTS = tokens("started", "success", "failed", "allowed", "blocked", "cancelled");
    /**
     * Optional field: a null or empty error type is omitted, and an unlisted one becomes
     * "unknown".
     */
    private static final Set<String> ERROR_TYPES = tokens(
        "network",
        "system",
        "business",
        "invalid_response",
        "exception",
        "cancelled",
        "timeout",
        "region",
        "unknown",
        "prefetch_failed",
        "token_failed"
    );
    private static final Set<String> ENTRY_SCENES = tokens(
        "login_page",
        "guide_login",
        "one_tap",
        "app_launch",
        "registration",
        "url_token",
        "cn_onekey",
        "unknown"
    );
    private static final Set<String> REASONS = tokens(
        "agreement_not_accepted",
        "identifier_invalid",
        "captcha_invalid",
        "invalid_state",
        "invalid_response",
        "network",
        "system",
        "business",
        "exception",
        "cancelled",
        "timeout",
        "region_match",
        "region_mismatch",
        "missing_register_country",
        "invalid_package_region",
        "session_persist_failed",
        "prefetch_failed",
        "token_failed",
        "cache_hit"
    );
    /** Steps that the captcha_login flow does not report through this reporter. */
    private static final Set<String> CAPTCHA_DEDICATED_STEPS = tokens("apply_token", "captcha_send", "login_rpc");
    /**
     * Only these values can be stored as `errorStage`; `setErrorStage` ignores anything else.
     */
    private static final Set<String> ERROR_STAGES = tokens(
        "sdk_init",
        "number_fetch",
        "authorization",
        "token_fetch",
        "login_request",
        "region_check",
        "session_persist"
    );
    private static final Set<String> CARRIERS = tokens("cmcc", "cucc", "ctcc", "unknown");

    /**
     * Attempts are added by `beginAttempt` and removed only by `completeAttempt`, so an attempt
     * that is never finished stays in this map.
     */
    private static final ConcurrentHashMap<String, Attempt> ACTIVE_ATTEMPTS = new ConcurrentHashMap<String, Attempt>();

    /**
     * Per-attempt state shared by every event of one login try. The identity fields are fixed at
     * creation, while the flags, sets and maps below change across calls.
     */
    public static final class Attempt {
        private final String attemptId;
        private final String flow;
        private final String loginMethod;
        private final String identifierType;
        private final String entryScene;
        private final String maskedIdentifier;
        private final String deviceId;
        private final long startedAtMs;
        /**
         * Flipped once by `completeAttempt`; after that `progress` and `finish` send nothing more
         * for this attempt.
         */
        private final AtomicBoolean completed = new AtomicBoolean(false);
        /**
         * Holds "step_result" keys already sent by `progress`, for example "login_rpc_failed".
         */
        private final Set<String> reportedEvents = ConcurrentHashMap.newKeySet();
        /**
         * Extra keys such as carrier, errorStage and scene, merged into every event.
         * `ConcurrentHashMap` rejects null values, so writers use `put` or non-null values.
         */
        private final Map<String, String> businessParameters = new ConcurrentHashMap<String, String>();
        /**
         * Read only by `finish` on the carrier-login path, when a success arrives without a
         * response code.
         */
        private volatile String lastResponseCode;

        private Attempt(
            String attemptId,
            String flow,
            String loginMethod,
            String identifierType,
            String entryScene,
            String maskedIdentifier,
            String deviceId,
            long startedAtMs
        ) {
            this.attemptId = attemptId;
            this.flow = flow;
            this.loginMethod = loginMethod;
            this.identifierType = identifierType;
            this.entryScene = entryScene;
            this.maskedIdentifier = maskedIdentifier;
            this.deviceId = deviceId;
            this.startedAtMs = startedAtMs;
        }

        public String getAttemptId() {
            return attemptId;
        }

    }

    /**
     * Returns null both for a null id and for an attempt that has already completed.
     */
    public static Attempt getActiveAttempt(String attemptId) {
        // `ConcurrentHashMap` throws on a null key, so null is answered here directly.
        if (attemptId == null) {
            return null;
        }
        return ACTIVE_ATTEMPTS.get(attemptId);
    }

    public static boolean hasActiveAttempt(String attemptId) {
        return ACTIVE_ATTEMPTS.containsKey(attemptId);
    }

    public static Attempt start(
        String flow,
        String loginMethod,
        String identifierType,
        String step,
        String entryScene
    ) {
        // Delegates with no masked identifier or device id.
        return start(flow, loginMethod, identifierType, step, entryScene, null, null);
    }

    public static Attempt start(
        String flow,
        String loginMethod,
        String identifierType,
        String step,
        String entryScene,
        String maskedIdentifier,
        String deviceId
    ) {
        // Any failure while building the attempt yields null. `progress` and `finish` treat a null
        // attempt as a no-op, so callers need no null check.
        try {
            return beginAttempt(flow, loginMethod, identifierType, entryScene, maskedIdentifier, deviceId);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void progress(
        Attempt attempt,
        String step,
        String result,
        String responseCode,
        String errorType,
        String reason
    ) {
        progress(attempt, step, result, responseCode, errorType, reason, null);
    }

    public static void progress(
        Attempt attempt,
        String step,
        String result,
        String responseCode,
        String errorType,
        String reason,
        String maskedIdentifier
    ) {
        progress(attempt, step, result, responseCode, errorType, reason, maskedIdentifier, null);
    }

    /**
     * Sends a non-terminal event and leaves the attempt open.
     */
    public static void progress(
        Attempt attempt,
        String step,
        String result,
        String responseCode,
        String errorType,
        String reason,
        String maskedIdentifier,
        String errorMessage
    ) {
        // Completed attempts send nothing more, and carrier-login attempts report only through
        // `finish`.
        if (attempt == null || attempt.completed.get() || isCarrierLogin(attempt)) {
            return;
        }
        if (shouldSkipReporting(attempt, step, result)) {
            return;
        }
        // The same step with the same result is sent once. For example, a second
        // "login_rpc"/"failed" is dropped, but a later "login_rpc"/"success" is still sent.
        String dedupeKey = step + "_" + result;
        if (attempt.reportedEvents.add(dedupeKey)) {
            // Clamped to zero in case the clock readings go backwards.
            long durationMs = Math.max(0L, elapsedRealtimeMs() - attempt.startedAtMs);
            Map<String, String> params = buildParameters(attempt, step, result, responseCode, errorType, durationMs, null, reason);
            // A per-call identifier replaces the one stored on the attempt.
            if (maskedIdentifier != null) {
                params.put("maskedIdentifier", maskedIdentifier);
            }
            // Free text, added only when non-empty.
            put(params, "errorMessage", errorMessage);
            report(getEventName(step, result), params);
        }
    }

    public static void success(Attempt attempt, String step, String responseCode) {
        progress(attempt, step, "success", responseCode, null, null);
    }

    /**
     * Terminal call: the attempt completes, and no account region is sent.
     */
    public static void failure(Attempt attempt, String step, String responseCode, String errorType, String reason) {
        finish(attempt, step, "failed", responseCode, errorType, null, reason);
    }

    public static void finish(
        Attempt attempt,
        String step,
        String result,
        String responseCode,
        String errorType,
        String accountRegion,
        String reason
    ) {
        finish(attempt, step, result, responseCode, errorType, accountRegion, reason, null);
    }

    /**
     * Terminal report: sends the final event and completes the attempt unless the call is skipped
     * first.
     */
    public static void finish(
        Attempt attempt,
        String step,
        String result,
        String responseCode,
        String errorType,
        String accountRegion,
        String reason,
        String maskedIdentifier
    ) {
        try {
            if (isCarrierLogin(attempt)) {
                // On the carrier path, an "allowed" result, or "success" on any step other than
                // `login_complete`, returns without reporting or completing, so the attempt stays
                // open for a later call.
                boolean terminalCandidate = "allowed".equals(result)
                    || ("success".equals(result) && !"login_complete".equals(step));
                if (terminalCandidate) {
                    return;
                }
                // An explicit stage set earlier wins. Otherwise the stage follows the step:
                // "region_gate" gives region_check, "session_persist" gives session_persist,
                // "login_rpc" gives login_request, and any other step, such as "get_token", gives
                // authorization.
                if (!"success".equals(result) && !attempt.businessParameters.containsKey("errorStage")) {
                    // Infer the carrier error stage from the failing step.
                    String inferredStage = "session_persist";
                    if ("region_gate".equals(step)) {
                        inferredStage = "region_check";
                    } else if (!"session_persist".equals(step)) {
                        inferredStage = "login_rpc".equals(step) ? "login_request" : "authorization";
                    }
                    setErrorStage(attempt, inferredStage);
                }
                // A success without its own code reuses the last code stored by `setResponseCode`.
                if (responseCode == null && "success".equals(result)) {
                    responseCode = attempt.lastResponseCode;
                }
                // A code still missing becomes the reason, or "unknown". For example, reason
                // "session_persist_failed" is sent as the response code, because it passes the
                // pattern in `responseCode`.
                if (responseCode == null) {
                    responseCode = reason != null ? reason : "unknown";
                }
                // All terminal carrier events are sent as `login_complete`, so they never use the
                // region event names.
                step = "login_complete";
            }
            if (shouldSkipReporting(attempt, step, result)) {
                return;
            }
            // Only the first terminal call wins the compare-and-set; later `finish` calls for the
            // same attempt return here silently.
            if (!completeAttempt(attempt)) {
                return;
            }
            long durationMs = Math.max(0L, elapsedRealtimeMs() - attempt.startedAtMs);
            Map<String, String> params = buildParameters(
                attempt,
                step,
                result,
                responseCode,
                errorType,
                durationMs,
                accountRegion,
                reason
            );
            if (maskedIdentifier != null) {
                params.put("maskedIdentifier", maskedIdentifier);
            }
            report(getEventName(step, result), params);
        } catch (Throwable t) {
        }
    }

    /**
     * Starts a `cn_onekey` mobile one-tap attempt. It copies three keys from `context` into the
     * business parameters and sends a "started" event under the caller's event name with zero
     * elapsed time. A null `context` throws inside the try, so the method returns null.
     */
    public static Attempt startBusiness(String flow, String step, String eventName, Map<String, String> context, String carrier) {
        try {
            Attempt attempt = beginAttempt(flow, "mobile_one_tap", "mobile", "cn_onekey");
            for (String key : Arrays.asList("scene", "launchUserType", "query_content")) {
                put(attempt.businessParameters, key, context.get(key));
            }
            setCarrier(attempt, carrier);
            // Calls `report` directly, so the "started" filter in `shouldSkipReporting` does not
            // apply here.
            report(eventName, buildParameters(attempt, step, "started", null, null, 0L, null, null));
            return attempt;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Overwrites any earlier carrier. An unlisted or null carrier is stored as "unknown".
     */
    public static void setCarrier(Attempt attempt, String carrier) {
        if (attempt != null) {
            attempt.businessParameters.put("carrier", allowed(carrier, CARRIERS));
        }
    }

    public static void setResponseCode(Attempt attempt, String responseCode) {
        if (attempt != null) {
            attempt.lastResponseCode = responseCode;
        }
    }

    /**
     * A stage outside `ERROR_STAGES` is ignored and keeps the earlier one. Once a stage is set,
     * `finish` no longer infers one.
     */
    public static void setErrorStage(Attempt attempt, String stage) {
        if (attempt != null && ERROR_STAGES.contains(stage)) {
            attempt.businessParameters.put("errorStage", stage);
        }
    }

    public static boolean isCarrierLogin(Attempt attempt) {
        return attempt != null && "carrier_login".equals(attempt.flow);
    }

    /**
     * One-shot report: starts a `region_gate` attempt and finishes it at once. Error type "region"
     * is sent only for "blocked". "allowed" or "success" go out as region_succ and any other
     * result as region_fail.
     */
    public static void reportRegion(
        String accountRegion,
        String result,
        String reason,
        String entryScene
    ) {
        Attempt attempt = start("region_gate", "session", "none", "region_gate", entryScene);
        finish(
            attempt,
            "region_gate",
            result,
            null,
            "blocked".equals(result) ? "region" : null,
            accountRegion,
            reason
        );
    }

    public static Attempt beginAttempt(
        String flow,
        String loginMethod,
        String identifierType,
        String entryScene
    ) {
        return beginAttempt(flow, loginMethod, identifierType, entryScene, null, null);
    }

    /**
     * Normalizes the four enumerated fields and registers the attempt. The masked identifier and
     * device id are stored as given.
     */
    public static Attempt beginAttempt(
        String flow,
        String loginMethod,
        String identifierType,
        String entryScene,
        String maskedIdentifier,
        String deviceId
    ) {
        Attempt attempt = new Attempt(
            UUID.randomUUID().toString(),
            allowed(flow, FLOWS),
            allowed(loginMethod, LOGIN_METHODS),
            allowed(identifierType, IDENTIFIER_TYPES),
            allowed(entryScene, ENTRY_SCENES),
            maskedIdentifier,
            deviceId,
            elapsedRealtimeMs()
        );
        // Registered before returning, so `getActiveAttempt` can find the attempt by id while it
        // is open.
        ACTIVE_ATTEMPTS.put(attempt.attemptId, attempt);
        return attempt;
    }

    private static void report(String eventName, Map<String, String> params) {
        // Drop any keys that are not on the approved allow-list.
        params.keySet().removeIf(key -> !LoginTrackingHelper.isSafeParameter(key));
        // A failing tracker is ignored so diagnostics never throw into login code.
        try {
            UtTrackManager.INSTANCE.trackCustom(eventName, params);
        } catch (Throwable t) {
        }
        try {
            params.toString();
        } catch (Throwable t) {
        }
    }

    /**
     * Builds the event map: fixed fields first, then the attempt's business keys, then common
     * tracking params. Keys added by the last two survive `report` only if they are on the
     * `LoginTrackingHelper` allow-list.
     */
    public static Map<String, String> buildParameters(
        Attempt attempt,
        String step,
        String result,
        String responseCode,
        String errorType,
        long durationMs,
        String accountRegion,
        String reason
    ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("schemaVersion", SCHEMA_VERSION);
        params.put("platform", "Android");
        params.put("packageRegion", packageRegion());
        params.put("flow", attempt.flow);
        params.put("loginMethod", attempt.loginMethod);
        params.put("identifierType", attempt.identifierType);
        params.put("step", allowed(step, STEPS));
        params.put("result", allowed(result, RESULTS));
        params.put("attemptId", attempt.attemptId);
        put(params, "responseCode", responseCode(responseCode));
        put(params, "errorType", optionalAllowed(errorType, ERROR_TYPES));
        put(params, "entryScene", attempt.entryScene);
        put(params, "maskedIdentifier", attempt.maskedIdentifier);
        put(params, "deviceId", attempt.deviceId);
        // Always present, because `accountRegion` maps null to UNKNOWN.
        put(params, "accountRegion", accountRegion(accountRegion));
        put(params, "reason", optionalAllowed(reason, REASONS));
        params.putAll(attempt.businessParameters);
        TrackCommonParams.getInstance().addCommonParams(params);
        // Callers in this class pass clamped or zero durations; a negative value just leaves
        // `elapsedMs` out.
        if (durationMs >= 0L) {
            params.put("elapsedMs", String.valueOf(durationMs));
        }
        return params;
    }

    /**
     * Read-only sets, so the allow-lists cannot change at runtime.
     */
    private static Set<String> tokens(String... values) {
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(values)));
    }

    /**
     * Monotonic milliseconds since boot, with wall-clock time only when the Android call throws.
     * Durations are differences of two readings from this method.
     */
    private static long elapsedRealtimeMs() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (Throwable ignored) {
            return System.currentTimeMillis();
        }
    }

    /**
     * `&&` binds tighter than `||`. Skips a null attempt, any "started" result, and captcha-flow
     * steps in `CAPTCHA_DEDICATED_STEPS`. For example, captcha_login with "captcha_send" is
     * skipped, but with "login_complete" it is not.
     */
    public static boolean shouldSkipReporting(Attempt attempt, String step, String result) {
        return attempt == null
            || "started".equals(result)
            || "captcha_login".equals(attempt.flow)
                && CAPTCHA_DEDICATED_STEPS.contains(step);
    }

    /**
     * Returns true only for the first caller. The two-argument remove deletes the entry only if it
     * still maps to this same attempt.
     */
    public static boolean completeAttempt(Attempt attempt) {
        if (attempt == null || !attempt.completed.compareAndSet(false, true)) {
            return false;
        }
        ACTIVE_ATTEMPTS.remove(attempt.attemptId, attempt);
        return true;
    }

    /**
     * For example, region_gate with "blocked" gives region_fail, and login_rpc with "cancelled"
     * gives the step-fail event.
     */
    private static String getEventName(String step, String result) {
        boolean successful = "success".equals(result)
            || "allowed".equals(result);
        if ("region_gate".equals(step)) {
            return successful ? ":::accio_login.region_succ" : ":::accio_login.region_fail";
        }
        return successful ? EVENT_STEP_SUCC : EVENT_STEP_FAIL;
    }

    /**
     * Trims and upper-cases before comparing, so " cn " gives CN, "US" gives NON_CN, and a blank
     * value gives UNKNOWN.
     */
    private static String accountRegion(String value) {
        if (value == null || value.trim().isEmpty()) {
            return UNKNOWN;
        }
        return "CN".equals(value.trim().toUpperCase(Locale.ROOT))
            ? "CN"
            : "NON_CN";
    }

    /**
     * Falls back to UNKNOWN when the runtime context cannot be read.
     */
    private static String packageRegion() {
        try {
            return SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()
                ? "CN"
                : "GLOBAL";
        } catch (Throwable t) {
            return UNKNOWN;
        }
    }

    /**
     * Empty codes are omitted. Codes of 1 to 32 letters, digits, underscores, dots or hyphens are
     * kept, such as "FAIL_BIZ_01". Anything with spaces or over 32 characters becomes UNKNOWN.
     */
    private static String responseCode(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value.matches("[A-Za-z0-9_.-]{1,32}") ? value : UNKNOWN;
    }

    private static String allowed(String value, Set<String> allowedValues) {
        return value != null && allowedValues.contains(value) ? value : "unknown";
    }

    /**
     * Distinguishes absent from invalid: null or empty gives null, so the key is omitted, while an
     * unlisted value becomes "unknown".
     */
    private static String optionalAllowed(String value, Set<String> allowedValues) {
        return value == null || value.isEmpty() ? null : allowed(value, allowedValues);
    }

    /**
     * Skips null and empty values, so optional keys are omitted rather than sent blank.
     */
    private static void put(Map<String, String> params, String key, String value) {
        if (value != null && !value.isEmpty()) {
            params.put(key, value);
        }
    }

}
