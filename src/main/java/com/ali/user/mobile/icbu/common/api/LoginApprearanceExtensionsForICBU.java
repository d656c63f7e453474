// Stand-in for the login SDK's LoginApprearanceExtensionsForICBU: the login appearance with the
// app's own fragments (guide, login, one-tap, register), set through its Builder.
// Here (not in stubs/) because it names the login fragment types of this tree.
package com.ali.user.mobile.icbu.common.api;

import com.ali.user.mobile.common.api.LoginApprearanceExtensions;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.ali.user.mobile.icbu.login.ui.BaseGuideFragment;

/**
 * Holds fragment classes, not instances. AliUserRegisterActivity creates the register fragment
 * with newInstance, so that class needs a public no-argument constructor.
 */
public class LoginApprearanceExtensionsForICBU extends LoginApprearanceExtensions {
    /**
     * All four fields stay null until set through the Builder; a null getter result means no
     * custom fragment of that kind.
     */
    private Class<? extends BaseGuideFragment> customGuideFragment;
    private Class<? extends AliUserLoginFragment> customLoginFragment;
    /**
     * Unbounded Class<?> for the one-tap and register fragments, so a wrong type is caught only by
     * a cast when the fragment is created.
     */
    private Class<?> customOneTapLoginFragment;
    private Class<?> customRegisterForeignFragment;

    public Class<? extends BaseGuideFragment> getCustomGuideFragment() {
        return customGuideFragment;
    }

    public Class<? extends AliUserLoginFragment> getCustomLoginFragment() {
        return customLoginFragment;
    }

    public Class<?> getCustomOneTapLoginFragment() {
        return customOneTapLoginFragment;
    }

    public Class<?> getCustomRegisterForeignFragment() {
        return customRegisterForeignFragment;
    }

    public static class Builder {
        /**
         * The Builder writes straight into this one instance. build returns the same object each
         * time, so setters called after build still change it.
         */
        private final LoginApprearanceExtensionsForICBU extensions = new LoginApprearanceExtensionsForICBU();

        public Builder customGuideFragment(Class<? extends BaseGuideFragment> fragment) {
            extensions.customGuideFragment = fragment;
            return this;
        }

        public Builder customLoginFragment(Class<? extends AliUserLoginFragment> fragment) {
            extensions.customLoginFragment = fragment;
            return this;
        }

        public Builder customOneTapLoginFragment(Class<?> fragment) {
            extensions.customOneTapLoginFragment = fragment;
            return this;
        }

        public Builder customRegisterForeignFragment(Class<?> fragment) {
            extensions.customRegisterForeignFragment = fragment;
            return this;
        }

        /**
         * Goes to the inherited setDialogHelper rather than to a field of this class.
         */
        public Builder dialogHelper(Class<?> dialogHelper) {
            extensions.setDialogHelper(dialogHelper);
            return this;
        }

        public LoginApprearanceExtensionsForICBU build() {
            return extensions;
        }
    }
}
