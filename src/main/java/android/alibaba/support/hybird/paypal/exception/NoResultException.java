package android.alibaba.support.hybird.paypal.exception;

/**
 * The PayPal flow ended without any result coming back to the app.
 */
public class NoResultException extends Exception {
    public NoResultException(String message) {
        super(message);
    }
}
