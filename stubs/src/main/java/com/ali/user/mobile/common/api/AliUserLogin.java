// Stand-in for the login SDK's AliUserLogin: holds the appearance (custom fragments, dialog helper,
// toolbar and status-bar choices) the app hands to the login pages.
package com.ali.user.mobile.common.api;

public class AliUserLogin {
    public static volatile LoginApprearanceExtensions mAppreanceExtentions;

    public static void setLoginAppreanceExtions(LoginApprearanceExtensions extensions) {
        mAppreanceExtentions = extensions;
    }
}
