package unnamed;

/**
 * Non-decoding stand-in for the hidden-string lookup ApplicationRuntimeConfig calls: the values are
 * hidden in the first commit and are not decoded here, so every lookup answers null.
 */
public class StringResolver {

    public static String resolve(long id) {
        return null;
    }
}
