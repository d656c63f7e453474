// Stand-in for the login SDK's RegisterForm: names to prefill the register form with.
package com.ali.user.mobile.icbu.register.ui.form;

public class RegisterForm {
    public String firstName;
    public String lastName;
}
