// Stand-in for the login SDK's LoginConstants: the kinds of successful login, recorded as the last
// login type ("login_type") and compared when the login page decides what to open.
package com.taobao.login4android.constants;

public class LoginConstants {
    public enum LoginSuccessType {
        TBLoginTypeManualLogin("manual"),
        TBLoginTypeSMSLogin("sms"),
        LoginTypeEmailCaptcha("emailCaptcha"),
        LoginTypeEmailCaptchaLogin("emailCaptchaLogin"),
        LoginTypeMobileCaptcha("mobileCaptcha"),
        LoginTypeGoogle("google"),
        LoginTypeGoogleOneTap("googleOneTap");

        private final String type;

        LoginSuccessType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
