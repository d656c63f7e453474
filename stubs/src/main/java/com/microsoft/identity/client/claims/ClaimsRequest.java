// Stand-in for MSAL (see IAccount): the claims a token request asks for, carried as they are.
package com.microsoft.identity.client.claims;

public class ClaimsRequest {
}
