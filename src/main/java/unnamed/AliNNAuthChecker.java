/*
 * Decides whether the running app may use a feature by checking an encrypted auth blob against a
 * required code. Packages matching one of three hard-coded prefixes pass at once. Otherwise
 * loadAuthInfo hashes the package name plus SALT with md5Hex, uses a 16-character slice of that
 * hex as the key to decrypt the Base64 input, and parses the plaintext as a JSON map. The map's
 * aiCode entry must equal the requested code.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.taobao.android.alinnkit.core.AliNNNet;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AliNNAuthChecker {

    // aesKey=md5_string(packageName + salt) 的中间部分
    public static final String SALT = "AUTH_SALT_PLACEHOLDER";

    /**
     * Returns a boxed Boolean. Every entry in codes must equal aiCode, so one mismatch fails the
     * whole call. A null or empty codes array fails for any package outside the whitelist.
     */
    public static Boolean isAuthorized(Context context, String input, String... codes) {
        String pkg = context.getPackageName();

        boolean isInWhiteList = pkg.startsWith("com.taobao.alinnkit.test")
                || pkg.startsWith("com.taobao.android.alinn.benchmark")
                || pkg.startsWith("com.taobao.etestlite.android");
        if (isInWhiteList) {
            Logger2.log("AliNNJava", "package is in white list: " + pkg);
            return true;
        }

        if (codes == null || codes.length == 0) {
            return false;
        }

        Map rawMap;
        // Catching Exception also turns JSON parse errors and a non-map parse result, which fails
        // the cast in loadAuthInfo, into false.
        try {
            rawMap = loadAuthInfo(context, input);
        } catch (Exception e) {
            return false;
        }

        if (rawMap != null) {
            String aiCode = (String) rawMap.get("aiCode");
            if (aiCode == null || aiCode.length() == 0) {
                return false;
            }

            // For example, with aiCode "A", the codes ("A", "A") pass but ("A", "B") fail at the
            // second entry.
            for (String code : codes) {
                if (!aiCode.equals(code)) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    public static boolean isAuthorizedForNet(Context context, AliNNNet net, String input) {
        String code = net.p();

        return isAuthorizedFor(context, code, input);
    }

    /**
     * Single-code variant. Only the checked crypto and encoding exceptions are caught here, so a
     * JSON parse error or a ClassCastException reaches the caller.
     */
    public static boolean isAuthorizedFor(Context context, String code, String input) {
        String pkg = context.getPackageName();
        boolean isInWhiteList = pkg.startsWith("com.taobao.alinnkit.test")
                || pkg.startsWith("com.taobao.android.alinn.benchmark")
                || pkg.startsWith("com.taobao.etestlite.android");
        if (isInWhiteList) {
            return true;
        }

        if (code == null || code.length() == 0) {
            return false;
        }

        // This code is accepted without decrypting the input at all.
        if (code.equals("00003")) {
            return true;
        }

        try {
            Map rawMap = loadAuthInfo(context, input);

            if (rawMap != null) {
                Logger2.log("AliNNJava","authInfo: %s, model bizCode: %s", rawMap.toString(), code);
                String aiCode = (String) rawMap.get("aiCode");
                // A missing or empty aiCode always fails, even if code itself is non-empty.
                return aiCode != null && aiCode.length() != 0 && code.equals(aiCode);
            }

            return false;
        } catch (NoSuchPaddingException | BadPaddingException | InvalidAlgorithmParameterException
                | NoSuchAlgorithmException | IllegalBlockSizeException | UnsupportedEncodingException | InvalidKeyException e) {
            return false;
        }
    }

    public static Map loadAuthInfo(Context context, String input) throws NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException {
        // md5Hex yields 32 lowercase hex characters, or "" if hashing is unavailable. The length
        // check turns that "" into a null result.
        String md5 = md5Hex(context.getPackageName() + SALT);
        if (md5.length() != 32) {
            return null;
        }

        // substring(8, 24) takes the 16 characters at positions 8 through 23 of the hex digest as
        // the key string.
        String decryptedContent = AesCipher.decryptBase64(input, md5.substring(8, 24));
        return (Map) JSON.parse(decryptedContent);
    }

    public static String md5Hex(String beforeStr) {
        if (TextUtils.isEmpty(beforeStr)) {
            return "";
        }

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest depends on that charset
            // for non-ASCII names.
            byte[] byteArray = md.digest(beforeStr.getBytes());
            StringBuilder md5StrBuff = new StringBuilder();
            for (byte b : byteArray) {
                // Masking removes sign extension: byte -1 becomes 255 and prints "ff", while byte
                // 10 prints "a" and is padded to "0a". That keeps each byte at exactly two
                // characters.
                int i = b & 255;
                String subStr = Integer.toHexString(i);
                if (subStr.length() == 1) {
                    subStr = '0' + subStr;
                }
                md5StrBuff.append(subStr);
            }
            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
