package unnamed;

/**
 * Argument checks of the image pipeline.
 */
public class Checks {

    public static <T> T checkNotNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }
}
