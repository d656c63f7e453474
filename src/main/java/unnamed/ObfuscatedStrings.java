package unnamed;

/**
 * Non-decoding stand-in for the hidden-string lookup ArupInitTask calls for the uploader's
 * addresses: the values are hidden in the first commit and are not decoded here, so every lookup
 * answers null (as unnamed.StringResolver does).
 */
public class ObfuscatedStrings {

    public static String decode(long id) {
        return null;
    }
}
