// Stand-in for MSAL native auth (see ILoggable): the common type of the native-auth state machine's results.
package com.microsoft.identity.nativeauth.statemachine.results;

public interface Result {
}
