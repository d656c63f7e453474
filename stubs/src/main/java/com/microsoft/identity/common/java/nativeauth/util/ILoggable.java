// Stand-in for MSAL's common library (not served here: the served MSAL would put a second
// com.microsoft.identity.client beside the stand-in J025 signs in with): a value that can print
// itself with its personal data (toUnsanitizedString) and tell whether its plain toString hides some.
package com.microsoft.identity.common.java.nativeauth.util;

public interface ILoggable {
    String toUnsanitizedString();

    default boolean containsPii() {
        return !String.valueOf(this).equals(toUnsanitizedString());
    }
}
