// Stand-in for MSAL (Microsoft Authentication Library for Android, not served): a signed-in account (id and
// token claims).
package com.microsoft.identity.client;

import java.util.Map;

public interface IAccount {
    String getId();

    Map<String, ?> getClaims();
}
