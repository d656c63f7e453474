/*
 * Returns object unchanged, or throws NullPointerException using errorField as the message;
 * errorField must be a String or null.
 */
package unnamed;

public final class NullCheckUtil {

    public static Object requireNonNull(Object object, Object errorField) {
        if (object == null) {
            throw new NullPointerException((String)errorField);
        } else {
            return object;
        }
    }
}
