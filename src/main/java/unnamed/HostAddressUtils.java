/*
 * Static helpers that URL-encode a parameter map into a query string, check host text as a
 * hostname, IPv4 or IPv6 address, group a number into dotted thousands, and reverse an address
 * string. They keep no state; encodeParams relies on nullToEmpty for null values.
 */
package unnamed;

import android.text.TextUtils;

import anet.channel.util.ALog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class  HostAddressUtils {
    /**
     * Joins pairs as key=value with '&' in the map's iteration order, e.g. {a: "x y"} gives
     * "a=x%20y"; a null or empty map gives "" and null keys are skipped.
     */
    public static String encodeParams(Map<String, String> params, String charset) {
        if (params == null || params.isEmpty()) {
            return "";
        }

        StringBuilder encodedParams = new StringBuilder(64);

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if(entry.getKey()==null){
                    continue;
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), charset));
                encodedParams.append("=");
                // URLEncoder writes a space as '+' and a literal '+' as %2B, so this replace only
                // rewrites spaces, and only in values.
                encodedParams.append(URLEncoder.encode(HostAddressUtils.nullToEmpty(entry.getValue()), charset).replace("+", "%20"));
                encodedParams.append("&");
            }
            if (encodedParams.length() > 0) {
                encodedParams.deleteCharAt(encodedParams.length() - 1);
            }
        } catch (UnsupportedEncodingException e) {
            // With an unknown charset the error is logged and the text built so far is returned.
            ALog.e("Request", "format params failed", null, e);
        }

        return encodedParams.toString();
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static boolean isValidHostname(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        char[] hostArray = host.toCharArray();
        if (hostArray.length <= 0 || hostArray.length > 255) {
            return false;
        }
        // Valid only if at least one letter or '*' occurs.
        boolean sawLetter = false;
        for (int i = 0; i < hostArray.length; ++i) {
            char c = hostArray[i];
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c == '*')) {
                sawLetter = true;
            } else if ((c >= '0' && c <= '9') || (c == '.') || (c == '-') || (c == '/')) {
                continue;
            } else {
                return false;  // illegal character.
            }
        }
        return sawLetter;
    }

    /**
     * Checks length 7 to 15, digits and dots only, exactly three dots, no empty octet, and each
     * octet at most 255.
     */
    public static boolean isIpv4Address(final String hostZone) {
        if (TextUtils.isEmpty(hostZone)) {
            return false;
        }
        char[] text = hostZone.toCharArray();
        if (text.length < 7 || text.length > 15) {
            return false;
        }
        int numbersNum = 0;
        int octetNum = 0;
        for (int i = 0; i < text.length; ++i) {
            char ch = text[i];
            if (ch >= '0' && ch <= '9') {
                octetNum = octetNum * 10 + ch - '0';
                if (octetNum > 255) {
                    return false;
                }
            } else if (ch == '.') {
                if (i == 0 || text[i - 1] == '.') {
                    return false;
                }
                ++numbersNum;
                if (numbersNum > 3) {
                    return false;
                }
                octetNum = 0;
            } else {
                return false;
            }
        }
        return numbersNum == 3 && text[text.length - 1] != '.';
    }

    public static boolean isIpv6Address(final String hostZone) {
        if (TextUtils.isEmpty(hostZone)) {
            return false;
        }

        // 输入长度必须大于1
        char[] text = hostZone.toCharArray();
        if (text.length < 2) {
            return false;
        }

        int i = 0;
        int colonNum = 0;
        int doubleColonNum = 0;
        int currentHex = 0;
        boolean inSection = false;
        // Process a possible leading double-colon; the second colon is handled in the loop.
        if (text[0] == ':') {
            if (text[1] != ':') {
                return false;
            }
            // Counting the first colon here lets the loop meet the second with no open section,
            // which marks the double colon; "::1" ends with two colons counted.
            colonNum = 1;
            i = 1;
        }
        // Process the conventional hex characters.
        for (; i < text.length; i++) {
            int ch = text[i];
            int digit = Character.digit(ch, 0x10);
            if (digit != -1) {
                currentHex <<= 4;
                currentHex += digit;
                if (currentHex > 0xffff) {
                    return false;
                }
                inSection = true;
            } else if (ch == ':') {
                if (++colonNum > 7) {
                    return false;
                }
                // A colon with no digits since the previous one completes "::", which is allowed
                // only once.
                if (!inSection) {
                    if (doubleColonNum != 0) {
                        return false;
                    }
                    doubleColonNum = 1;
                } else {
                    currentHex = 0;
                    inSection = false;
                }
            } else {
                // Any other character fails, including '.', so a dotted IPv4 tail is rejected.
                return false;
            }
        }
        // Without "::" at least seven colons are needed, as in "1:2:3:4:5:6:7:8"; with it fewer
        // suffice, as in "fe80::1".
        return doubleColonNum != 0 || colonNum >= 7;
    }

    // Splits a number into dot-separated groups of three decimal digits,
    // e.g. 2130706433 becomes "2.130.706.433".
    public static String formatDotted(long ipAddress) {
        StringBuilder result = new StringBuilder(16);
        long divisor = 1000000000;
        do {
            result.append(ipAddress / divisor);
            result.append('.');
            ipAddress %= divisor;
            divisor /= 1000;
        } while (divisor > 0);
        result.setLength(result.length() - 1);
        return result.toString();
    }

    /**
     * Reverses the string character by character, then turns '-' and '*' into ':', e.g. "a-b*c"
     * becomes "c:b:a"; addr must not be null.
     */
    public static String reverseAddress(String addr) {
        StringBuilder reverseString = new StringBuilder(addr);
        reverseString.reverse();
        return reverseString.toString().replace('-', ':').replace('*', ':');
    }

}
