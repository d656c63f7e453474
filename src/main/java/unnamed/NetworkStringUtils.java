/*
 * Static string helpers: presized concatenation, blank and null-aware equality checks, MD5 hashing
 * to lowercase hex, and truncation with dots. md5 passes its digest through toHexString and
 * encodeHex; the others stand alone.
 */
package unnamed;

import java.security.MessageDigest;

public class NetworkStringUtils {
    /**
     * Indexed by a 4-bit value to give lowercase hex.
     */
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * The builder is sized to the exact result; a null argument throws from length().
     */
    public static String concat(String str, String str2) {
        StringBuilder sb = new StringBuilder(str.length() + str2.length());
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static String concatThree(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str.length() + str2.length() + str3.length());
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    /**
     * Puts "://" between the two parts.
     */
    public static String joinSchemeAndHost(String str, String str2) {
        return concatThree(str, "://", str2);
    }

    /**
     * True for null, empty or all-whitespace strings, judged by Character.isWhitespace.
     */
    public static boolean isBlank(String str) {
        int length;
        if (!(str == null || (length = str.length()) == 0)) {
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Two nulls are equal; null and non-null are not.
     */
    public static boolean isEqual(String str, String str2) {
        return (str == null && str2 == null) || (str != null && str.equals(str2));
    }

    /**
     * Hashes the UTF-8 bytes into 32 lowercase hex characters, or returns null for null input or
     * any failure.
     */
    public static String md5(String str) {
        if (str == null) {
            return null;
        }
        try {
            return toHexString(MessageDigest.getInstance("MD5").digest(str.getBytes("utf-8")));
        } catch (Exception unused) {
            return null;
        }
    }

    public static String toHexString(byte[] bArr) {
        if (bArr == null) {
            return "";
        }
        return encodeHex(bArr, HEX_DIGITS);
    }

    public static String encodeHex(byte[] bArr, char[] cArr) {
        int length = bArr.length;
        char[] cArr2 = new char[length << 1];
        int i = 0;
        for (int i2 = 0; i2 < length; i2++) {
            int i3 = i + 1;
            // Masking before the shift keeps the byte's sign out of the index. Byte -17 gives 14
            // and 15, "ef".
            cArr2[i] = cArr[(bArr[i2] & 240) >>> 4];
            i = i3 + 1;
            cArr2[i3] = cArr[bArr[i2] & 15];
        }
        return new String(cArr2);
    }

    /**
     * Keeps the first i characters and appends six dots when longer. Example: "abcdef" with 3
     * gives "abc......".
     */
    public static String truncateWithEllipsis(String str, int i) {
        if (str.length() <= i) {
            return str;
        }
        return concat(str.substring(0, i), "......");
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
