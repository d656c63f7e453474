// Stand-in for MSAL (Microsoft Authentication Library for Android, not served): the outcome of a sign-in.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
