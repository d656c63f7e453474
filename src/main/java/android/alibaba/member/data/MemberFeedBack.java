package android.alibaba.member.data;

/**
 * Values of the login and register pages' failure feedback events: the tag, the kind of failure
 * and the local form errors (code and text).
 */
public final class MemberFeedBack {

    private MemberFeedBack() {
    }

    public static final class UbTag {
        public static final String LOGIN_ERROR = "login_error";
        public static final String REGISTER_ERROR = "register_error";
    }

    public static final class ErrorType {
        public static final String NET_ERROR = "net_error";
        public static final String LOCAL_FAIL = "local_fail";
    }

    public static final class LocalError {
        public static final int NAME_ERROR_EMPTY = 1001;
        public static final String NAME_ERROR_EMPTY_STR = "name_empty";
        public static final int PWD_ERROR_EMPTY = 1002;
        public static final String PWD_ERROR_EMPTY_STR = "password_empty";
    }
}
