/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

/** Stand-in: a response code and a debug message. */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage == null ? "" : debugMessage;
    }

    /** The response code. */
    public int c() { return responseCode; }

    /** The debug message (read into error texts). */
    public String a() { return debugMessage; }

    public String getDebugMessage() { return debugMessage; }

    public static Builder d() { return new Builder(); }

    public static final class Builder {
        private int code;
        private String message = "";
        /** Sets the response code. */
        public Builder d(int code) { this.code = code; return this; }
        /** Sets the debug message. */
        public Builder b(String message) { this.message = message; return this; }
        public BillingResult a() { return new BillingResult(code, message); }
    }
}
