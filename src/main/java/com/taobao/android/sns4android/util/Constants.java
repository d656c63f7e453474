/*
 * Groups the string keys and integer error codes that the SNS login code shares into nested
 * classes that only hold constants.
 */
package com.taobao.android.sns4android.util;

public class Constants {

    public static class ResultKeys {
        /**
         * CredentialManagerHelper uses this as the tracking property key under which a Google
         * login support event records its "true" or "false" outcome.
         */
        public static final String RESULT = "result";
    }

    /**
     * CredentialManagerHelper reports 1001 when Play Services or Credential Manager cannot be
     * used, 1004 for a provider configuration error, 1006 when no credential is found, and 1005
     * for any other get failure.
     */
    public static class ErrorCodes {
        public static final int ERROR_CODE_1001 = 1001;
        public static final int ERROR_CODE_1002 = 1002;
        public static final int ERROR_CODE_1003 = 1003;
        public static final int ERROR_CODE_1004 = 1004;
        public static final int ERROR_CODE_1005 = 1005;
        public static final int ERROR_CODE_1006 = 1006;
        public static final int ERROR_CODE_1007 = 1007;
        public static final int ERROR_CODE_1008 = 1008;
        public static final int ERROR_CODE_1009 = 1009;
    }

    public static class LoginResultKeys {
        public static final String LOGIN_RESULT = "SNS_LoginResult";
    }

    public static class PageExtentKeys {
        public static final String PAGE_EXTENT_NO = "Accio_Page_Extent_No";
        public static final String PAGE_EXTENT_GOOGLE = "Accio_Page_Extent_Google";
        public static final String PAGE_EXTENT_GOOGLE_ONE_TAP_SIGN = "Accio_Page_Extent_GoogleOneTapSign";
        public static final String PAGE_EXTENT_ALIBABA = "Accio_Page_Extent_Alibaba";
        public static final String PAGE_EXTENT_FACEBOOK = "Accio_Page_Extent_Facebook";
        public static final String PAGE_EXTENT_LINKEDIN = "Accio_Page_Extent_LinkedIn";
        public static final String PAGE_EXTENT_TWITTER = "Accio_Page_Extent_Twitter";
        public static final String PAGE_EXTENT_LINE = "Accio_Page_Extent_Line";
        public static final String PAGE_EXTENT_MICROSOFT = "Accio_Page_Extent_Microsoft";
    }

}
