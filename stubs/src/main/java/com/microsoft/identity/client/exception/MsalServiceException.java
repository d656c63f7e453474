// Stand-in for MSAL (Microsoft Authentication Library for Android, not served): an error the sign-in
// service answered, with its HTTP status.
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {
    private final int httpStatusCode;

    public MsalServiceException(String errorCode, String message, int httpStatusCode) {
        super(errorCode, message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
