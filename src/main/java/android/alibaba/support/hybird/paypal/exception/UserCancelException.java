package android.alibaba.support.hybird.paypal.exception;

/**
 * The buyer left the PayPal flow without paying.
 */
public class UserCancelException extends Exception {
    public UserCancelException(String message) {
        super(message);
    }
}
