/*
 * Hashes a byte array by a numeric type code: type 1 gives the MD5 digest, and any other code
 * returns the same array unchanged.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    public final static int TYPE_PLAIN = 0;
    public final static int TYPE_MD5 = 1;
    public final static int TYPE_RESERVED_2 = 2;
    public final static int TYPE_RESERVED_3 = 3;


    /**
     * Returns the 16-byte MD5 digest of the whole array.
     */
    public static byte[] md5(byte[] content) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(content);
        return messageDigest.digest();
    }

    public static byte[] identity(byte[] content) {
        return content;
    }

    /**
     * If the MD5 algorithm is unavailable, the result is null rather than the input.
     */
    public static byte[] hash(byte[] content, int type) {
        switch (type) {
            case TYPE_MD5:
                try {
                    return md5(content);
                } catch (NoSuchAlgorithmException e) {
                    return null;
                }
            case TYPE_PLAIN:
            default:
                return identity(content);
        }
    }


}
