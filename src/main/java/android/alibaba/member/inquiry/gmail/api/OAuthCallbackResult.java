/*
 * Holds the outcome of an OAuth authorization callback: a success flag, an error code and message,
 * a provider, and an email address that may also arrive nested inside an AuthAuthorizeDTO.
 * getEmailAddress prefers the nested address when it is non-empty and otherwise returns the
 * top-level field. hasValidEmail and toString both read the address through getEmailAddress.
 * getDisplayErrorMessage maps known error codes to fixed user-facing text, falling back to the raw
 * message and then to "Unknown error".
 */
package android.alibaba.member.inquiry.gmail.api;

import androidx.annotation.Keep;

/**
 * OAuth callback result.
 */
@Keep
public class OAuthCallbackResult {
    
    // Whether authorization succeeded
    public boolean result;
    
    // Error message
    public String errorMessage;
    
    // Error code
    public String errorCode;

    public String provider;

    // Gmail address
    public String emailAddress;

    /**
     * Optional nested result; when it carries a non-empty address, that address wins over
     * emailAddress.
     */
    public AuthAuthorizeDTO authAuthorizeDTO;

    /**
     * Is authorization successful
     */
    public boolean isSuccess() {
        return result;
    }

    /**
     * Get Gmail address
     */
    public String getEmailAddress() {
        // Preferentially retrieved from authAuthorizeDTO
        if (authAuthorizeDTO != null && authAuthorizeDTO.emailAddress != null && !authAuthorizeDTO.emailAddress.isEmpty()) {
            return authAuthorizeDTO.emailAddress;
        }
        // Fall back to the direct emailAddress field
        return emailAddress;
    }

    /**
     * Check if there is a valid email address
     */
    public boolean hasValidEmail() {
        String email = getEmailAddress();
        // Counts as valid only when the resolved address is non-null and non-empty; no format
        // check is done.
        return email != null && !email.isEmpty();
    }

    /**
     * Get user-friendly error message
     */
    public String getDisplayErrorMessage() {
        // Without a code, the raw message is shown, or "Unknown error" when the message is null
        // too.
        if (errorCode == null) {
            return errorMessage != null ? errorMessage : "Unknown error";
        }

        // Known codes replace errorMessage entirely, so "SYSTEM_ERROR" returns the support text
        // even when errorMessage is set; matching is case-sensitive.
        switch (errorCode) {
            case "OAUTH_SCOPE_INSUFFICIENT":
                return "Insufficient permissions. Please grant all required permissions.";
            case "OAUTH_NO_EMAIL_ADDRESS":
                return "Unable to retrieve email address. Please try again.";
            case "OAUTH_AUTH_FAILED":
                return "Authorization failed. Please try again.";
            case "GET_ACCESS_TOKEN_ERROR":
                return "Failed to get access token. Please try again later.";
            case "AUTH_NOT_PASS":
                return "Authorization expired. Please authorize again.";
            case "SYSTEM_ERROR":
                return "System error. Please contact support.";
            default:
                return errorMessage != null ? errorMessage : "Unknown error";
        }
    }

    @Override
    public String toString() {
        // Prints the address resolved by getEmailAddress rather than the raw emailAddress field.
        return "OAuthCallbackResult{" +
                "result=" + result +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", provider='" + provider + '\'' +
                ", emailAddress='" + getEmailAddress() + '\'' +
                ", authAuthorizeDTO=" + authAuthorizeDTO +
                '}';
    }

    /**
     * Authorization result DTO
     */
    public static class AuthAuthorizeDTO {
        // Gmail address
        public String emailAddress;

        @Override
        public String toString() {
            return "AuthAuthorizeDTO{" +
                    "emailAddress='" + emailAddress + '\'' +
                    '}';
        }
    }
}
