/*
 * Encrypts and decrypts data with AES in CBC mode with PKCS5 padding, keyed by the raw bytes of a
 * caller-supplied secret. The Base64 methods wrap the byte methods: strings become UTF-8 bytes,
 * encryptBase64 Base64-encodes the ciphertext, and decryptBase64 Base64-decodes before decrypting
 * and turns the plaintext back into a UTF-8 string. Every path ends in crypt, which builds a fresh
 * Cipher for each call.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * The UTF-8 bytes of this constant are the IV for every call, so data encrypted here decrypts
     * only with the same constant.
     */
    public static final String IV = "A-16-Byte-String";
    public static final String CHARSET = "UTF-8";

    public static byte[] decrypt(byte[] toDecrypt, byte[] secret) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException, UnsupportedEncodingException {
        // 2 is Cipher.DECRYPT_MODE.
        return crypt(toDecrypt, secret, 2);
    }

    public static String decryptBase64(String toDecrypt, String secret) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException {
        // Flag 0 is Base64.DEFAULT. Malformed Base64 makes decode throw IllegalArgumentException
        // before any decryption runs.
        byte[] toDecryptBase64 = Base64.decode(toDecrypt, 0);
        byte[] decryptedBytes = decrypt(toDecryptBase64, secret.getBytes(CHARSET));
        return new String(decryptedBytes, CHARSET);
    }

    public static byte[] encrypt(byte[] input, byte[] secret) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException, UnsupportedEncodingException {
        // 1 is Cipher.ENCRYPT_MODE.
        return crypt(input, secret, 1);
    }

    public static String encryptBase64(String toEncrypt, String secret) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException {
        byte[] encrypted = encrypt(toEncrypt.getBytes(CHARSET), secret.getBytes(CHARSET));
        return Base64.encodeToString(encrypted, 0);
    }

    public static byte[] crypt(byte[] data, byte[] secret, int cipherMode) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        // The secret bytes are used as the key unchanged, so their length must be a valid AES key
        // size (16, 24 or 32 bytes) or init throws InvalidKeyException. For example, a
        // 16-character ASCII secret gives AES-128.
        SecretKeySpec skeySpec = new SecretKeySpec(secret, "AES");
        byte[] ivByte = IV.getBytes(CHARSET);
        IvParameterSpec ivParamsSpec = new IvParameterSpec(ivByte);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(cipherMode, skeySpec, ivParamsSpec);
        // When decrypting, a wrong key or corrupted ciphertext typically throws
        // BadPaddingException, and a length that is not a multiple of 16 throws
        // IllegalBlockSizeException.
        return c.doFinal(data);
    }
}
