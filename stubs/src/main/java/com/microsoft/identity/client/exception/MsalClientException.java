// Stand-in for MSAL (Microsoft Authentication Library for Android, not served): an error on the
// device's side (bad configuration, no account, ...).
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String errorCode, String message) {
        super(errorCode, message);
    }
}
