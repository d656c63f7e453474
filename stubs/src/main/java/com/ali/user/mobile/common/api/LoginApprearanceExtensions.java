// Stand-in for the login SDK's LoginApprearanceExtensions: how the login pages look (the dialog
// helper class they instantiate, toolbar shown, dark status-bar icons, the register form's region-list
// fragment: none unless set, the SDK's own list then).
package com.ali.user.mobile.common.api;

public class LoginApprearanceExtensions {
    protected Class<?> dialogHelper;
    protected boolean needToolbar = true;
    protected boolean needDarkStatusBarMode = true;
    protected Class<?> customRegisterCountryListFragment;

    public Class<?> getCustomRegisterCountryListFragment() {
        return customRegisterCountryListFragment;
    }

    public Class<?> getDialogHelper() {
        return dialogHelper;
    }

    public void setDialogHelper(Class<?> dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    public boolean isNeedToolbar() {
        return needToolbar;
    }

    public void setNeedToolbar(boolean needToolbar) {
        this.needToolbar = needToolbar;
    }

    public boolean isNeedDarkStatusBarMode() {
        return needDarkStatusBarMode;
    }
}
