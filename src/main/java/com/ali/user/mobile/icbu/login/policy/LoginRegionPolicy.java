/*
 * Decides whether a resolved Accio login (site 29) must be rejected because the app package region
 * and the account's register country disagree, and whether a stored legacy session needs a refresh
 * for the same reason. shouldBlock filters by login type, site and the Orange flag. The private
 * check then resolves the package region, runs the pure kernel, logs the decision and reports it
 * to LoginDiagnosticReporter. The public check overloads and the boolean-parameter refresh
 * overloads take every input as an argument, while the other entry points read the flag, package
 * region and site themselves. Each read of external state catches Throwable, logs a warning and
 * returns a default ("false", site 0 or UNKNOWN).
 */
package com.ali.user.mobile.icbu.login.policy;

import android.text.TextUtils;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.icbu.login.diagnostic.LoginDiagnosticReporter;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.orange.OrangeConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.UtTrackManager;

public final class LoginRegionPolicy {

    private static final String TAG = "LoginRegionPolicy";

    private static final String ORANGE_GROUP = "accio_login_config";

    private static final String ORANGE_KEY = "enable_account_package_region_check";

    private static final String GLOBAL = "GLOBAL";

    private static final String CN = "CN";

    private static final String UNKNOWN = "UNKNOWN";

    private LoginRegionPolicy() {
    }

    /**
     * Every login type is currently gated.
     */
    public static boolean shouldGateLoginType(String loginType) {
        return true;
    }

    /**
     * Returns true when the resolved login response must be blocked by the
     * Accio CN/global region gate.
     */
    /** shouldBlock for a login of any type (every type is gated). */
    public static boolean isBlocked(LoginReturnData response) {
        return shouldBlock(null, response);
    }

    public static boolean shouldBlock(String loginType, LoginReturnData response) {
        return shouldBlock(loginType, response, null);
    }

    public static boolean shouldBlock(String loginType,
                                      LoginReturnData response,
                                      Map<String, String> ext) {
        // shouldGateLoginType passes every type, so the site and flag checks below decide.
        if (!shouldGateLoginType(loginType)) {
            return false;
        }
        // Non-Accio logins are never region-gated, and they return before any Orange read or
        // reporting happens.
        if (!isAccioLogin(response)) {
            return false;
        }
        if (!isRegionCheckEnabled()) {
            return false;
        }
        // The flag was already checked, so true is passed; only BLOCKED rejects the login.
        return check(true, response, ext) == Decision.BLOCKED;
    }

    /**
     * Region-check kernel driven by the gate flag plus the package
     * region and the account register country.
     *
     * <p>Decision rules:
     * <ul>
     *   <li>gate disabled -&gt; ALLOWED</li>
     *   <li>missing registerCountry -&gt; ALLOWED</li>
     *   <li>otherwise a CN package allows only CN accounts and a global package only non-CN accounts</li>
     * </ul>
     */
    public static Decision check(boolean regionCheckEnabled,
                                 boolean cnApp,
                                 String registerCountry) {
        if (!regionCheckEnabled) {
            // Gate off: never block.
            return Decision.ALLOWED;
        }
        return check(cnApp, registerCountry);
    }

    /**
     * Equivalent to {@link #check(boolean, boolean, String)} with the gate on.
     */
    public static Decision check(boolean cnApp, String registerCountry) {
        // normalize turns null, empty and whitespace-only values into "", so an unknown country
        // never blocks.
        String normalizedCountry = normalize(registerCountry);
        if (normalizedCountry.isEmpty()) {
            return Decision.ALLOWED;
        }
        // Allowed exactly when both sides agree on CN. A CN package with " cn" gives "CN", true ==
        // true, ALLOWED. A global package with "US" gives false == false, ALLOWED. A CN package
        // with "US" gives true == false, BLOCKED.
        return cnApp == CN.equals(normalizedCountry) ? Decision.ALLOWED : Decision.BLOCKED;
    }

    public static boolean isCnApp() {
        // An UNKNOWN package region counts as non-CN here.
        return CN.equals(packageRegion());
    }

    private static boolean isAccioLogin(LoginReturnData response) {
        // The response's own site wins; the provider's current site is the fallback when the
        // response is null or reports another site.
        if (response != null && response.site == 29) {
            return true;
        }
        try {
            return DataProviderFactory.getDataProvider() != null
                    && DataProviderFactory.getDataProvider().getSite() == 29;
        } catch (Throwable ignored) {
            TLogAdapter.w(TAG, "failed to resolve login site");
            return false;
        }
    }

    private static boolean isAccioSession(int sessionSite, int currentSite) {
        // The session counts as Accio if either the stored session site or the current provider
        // site is 29.
        return sessionSite == 29 || currentSite == 29;
    }

    private static int currentLoginSite() {
        try {
            // 0 means no site when the provider is missing or throws, so only sessionSite can then
            // mark an Accio session.
            return DataProviderFactory.getDataProvider() != null
                    ? DataProviderFactory.getDataProvider().getSite()
                    : 0;
        } catch (Throwable ignored) {
            TLogAdapter.w(TAG, "failed to resolve current login site");
            return 0;
        }
    }

    private static boolean isRegionCheckEnabled() {
        return isRegionCheckEnabled(readRegionCheckConfig());
    }

    /**
     * Returns true only for the literal "true" value (case-sensitive).
     * Any other input -- "True", "enabled", "1", null -- yields false.
     */
    public static boolean isRegionCheckEnabled(String configValue) {
        return "true".equals(configValue);
    }

    private static String readRegionCheckConfig() {
        try {
            // The "false" default keeps the gate off when the key is absent; a thrown error also
            // yields "false".
            return OrangeConfig.getInstance().getConfig(ORANGE_GROUP, ORANGE_KEY, "false");
        } catch (Throwable ignored) {
            TLogAdapter.w(TAG, "failed to read region check config");
            return "false";
        }
    }

    public static boolean shouldRefreshLegacySession(int sessionSite,
                                                     String sessionId,
                                                     String registerCountry) {
        if (!isRegionCheckEnabled()) {
            return false;
        }
        // Package region and current site are read live here; the five-argument overload below is
        // the pure form.
        return shouldRefreshLegacySession(isCnApp(), sessionSite, currentLoginSite(), sessionId, registerCountry);
    }

    public static boolean shouldRefreshLegacySession(boolean regionCheckEnabled,
                                                     boolean cnApp,
                                                     int sessionSite,
                                                     int currentSite,
                                                     String sessionId,
                                                     String registerCountry) {
        if (!regionCheckEnabled) {
            return false;
        }
        return shouldRefreshLegacySession(cnApp, sessionSite, currentSite, sessionId, registerCountry);
    }

    public static boolean shouldRefreshLegacySession(boolean cnApp,
                                                     int sessionSite,
                                                     int currentSite,
                                                     String sessionId,
                                                     String registerCountry) {
        // A refresh is needed only for a non-empty session id on an Accio site whose country
        // mismatches the package. A missing country gives ALLOWED and so no refresh.
        return sessionId != null
                && !sessionId.isEmpty()
                && isAccioSession(sessionSite, currentSite)
                && check(cnApp, registerCountry) == Decision.BLOCKED;
    }

    /**
     * Reports a failed legacy session migration.
     */
    public static void trackLegacySessionMigration(String registerCountry, boolean refreshRequired) {
        // Unlike the private gate check, an UNKNOWN package region is reported as is and does not
        // alter anything.
        String packageRegion = packageRegion();
        String normalizedCountry = normalize(registerCountry);
        Map<String, String> params = new HashMap<>();
        params.put("platform", "Android");
        params.put("packageRegion", packageRegion);
        params.put("accountRegion", TextUtils.isEmpty(normalizedCountry)
                ? UNKNOWN
                : (CN.equals(normalizedCountry)
                ? CN
                : "NON_CN"));
        params.put("result", refreshRequired
                ? "refresh_required"
                : "login_required");
        // The reason depends only on the country: any non-empty country is recorded as
        // region_mismatch whatever refreshRequired is.
        params.put("reason", TextUtils.isEmpty(normalizedCountry)
                ? "missing_register_country"
                : "region_mismatch");
        params.put("entryScene", "app_launch");
        try {
            // Tracker failures are swallowed so this report cannot throw into its caller.
            UtTrackManager.INSTANCE.trackCustom(":::accio_login.session_migration_fail", params);
        } catch (Throwable ignored) {
            TLogAdapter.w(TAG, "failed to report legacy session migration");
        }
    }

    /**
     * Logs a region-gate decision.
     *
     * <p>Payload: packageRegion / accountRegion / result / reason.
     */
    private static void track(String packageRegion,
                              String accountRegion,
                              Decision decision,
                              String reason) {
        // Only the CN/NON_CN/UNKNOWN bucket of the account country is logged, not the country
        // itself.
        TLogAdapter.i(TAG, "login_region_check"
                + " packageRegion=" + packageRegion
                + " accountRegion=" + (TextUtils.isEmpty(accountRegion)
                        ? UNKNOWN
                        : (CN.equals(accountRegion)
                                ? CN
                                : "NON_CN"))
                + " result=" + decision.name().toLowerCase(Locale.ROOT)
                + " reason=" + reason);
    }

    private static String packageRegion() {
        try {
            // UNKNOWN is the fallback, and the private check never blocks on it when a country is
            // present.
            return SourcingBase.getInstance().getRuntimeContext().isAccioCnApp() ? CN : GLOBAL;
        } catch (Throwable ignored) {
            TLogAdapter.w(TAG, "failed to resolve package region");
            return UNKNOWN;
        }
    }

    private static String normalize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.trim().toUpperCase(Locale.ROOT);
    }

    public enum Decision {
        ALLOWED,
        BLOCKED,
        UNKNOWN
    }

    /**
     * Reads registerCountry from the response, routes it to the kernel and
     * reports the decision. Reporting is wrapped so that it can never break a login.
     */
    private static Decision check(boolean regionCheckEnabled,
                                  LoginReturnData response,
                                  Map<String, String> ext) {
        if (!regionCheckEnabled) {
            return Decision.ALLOWED;
        }
        // A null response behaves like a missing country and is therefore ALLOWED.
        String registerCountry = response == null ? null : response.registerCountry;
        String normalizedCountry = normalize(registerCountry);
        String packageRegion = packageRegion();
        // An UNKNOWN package region falls through as non-CN here and is corrected just below.
        Decision decision = check("CN".equals(packageRegion), registerCountry);
        if (UNKNOWN.equals(packageRegion) && !TextUtils.isEmpty(normalizedCountry)) {
            // Package region unknown: never block on local uncertainty when the
            // account has a real registerCountry.
            decision = Decision.ALLOWED;
        }
        String reason;
        // The reasons are checked in order: missing country, then invalid package region, then
        // match or mismatch. An unknown package with no country therefore reports
        // missing_register_country.
        if (TextUtils.isEmpty(normalizedCountry)) {
            reason = "missing_register_country";
        } else if (UNKNOWN.equals(packageRegion)) {
            reason = "invalid_package_region";
        } else if (decision == Decision.ALLOWED) {
            reason = "region_match";
        } else {
            reason = "region_mismatch";
        }
        track(packageRegion, normalizedCountry, decision, reason);
        try {
            // The attempt id comes from ext when the caller passed one; otherwise null is handed
            // to getActiveAttempt.
            String attemptId = ext == null ? null : ext.get("accio_attempt_id");
            LoginDiagnosticReporter.Attempt active =
                    LoginDiagnosticReporter.getActiveAttempt(attemptId);
            // With an active attempt, the decision closes that attempt under the region_gate step.
            // Otherwise a standalone region event is sent with "unknown" as its last argument.
            if (active != null) {
                LoginDiagnosticReporter.finish(active,
                        "region_gate",
                        decision == Decision.ALLOWED
                                ? "allowed"
                                : "blocked",
                        null,
                        decision == Decision.BLOCKED
                                ? "region" : null,
                        TextUtils.isEmpty(normalizedCountry)
                                ? UNKNOWN
                                : (CN.equals(normalizedCountry)
                                        ? CN
                                        : "NON_CN"),
                        reason);
            } else {
                LoginDiagnosticReporter.reportRegion(
                        TextUtils.isEmpty(normalizedCountry)
                                ? UNKNOWN
                                : (CN.equals(normalizedCountry)
                                        ? CN
                                        : "NON_CN"),
                        decision == Decision.ALLOWED
                                ? "allowed"
                                : "blocked",
                        reason,
                        "unknown");
            }
        } catch (Throwable ignored) {
            // Reporting must never break the login flow.
        }
        // Reporting errors never change the decision returned.
        return decision;
    }
}
