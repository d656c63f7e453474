/*
 * RSA helpers for ECB mode with PKCS#1 padding. They encrypt and decrypt raw bytes, wrap both in
 * Base64 text, and turn keys into Base64 text and back. encodeKey writes a key's getEncoded bytes,
 * which are X.509 for a public key and PKCS#8 for a private key, the formats loadPublicKey and
 * loadPrivateKey expect. main generates a key pair and runs one round trip of encryption, key
 * reload and decryption.
 */
package unnamed;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA公钥/私钥工具包
 *
 */
public class RsaCrypto {
    /** * 加密算法RSA */
    public static final String RSA_ALGORITHM = "RSA";

    /**
     * With PKCS#1 padding one doFinal can take at most the key length in bytes minus 11, so a
     * 1024-bit key accepts at most 128 - 11 = 117 bytes. encrypt does not split longer input.
     */
    public static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static void main(String[] args) throws Exception {
        // 生成密钥对
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA_ALGORITHM);
        keyPairGenerator.initialize(1024);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        // 得到公钥
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        // 得到私钥
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        String publicKeyString = encodeKey(publicKey);
        String privateKeyString = encodeKey(privateKey);

        //用公钥加密
        String data = "我们都很好！邮件：@sina.com";
        // main asks for the cipher by algorithm name only, while encrypt and decrypt request the
        // full RSA_TRANSFORMATION.
        Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptResult = cipher.doFinal(data.getBytes());

        // 加载公钥
        PublicKey loadPublicKey = loadPublicKey(publicKeyString);
        // 加载私钥
        PrivateKey loadPrivateKey = loadPrivateKey(privateKeyString);

        // 用私钥解密
        cipher.init(Cipher.DECRYPT_MODE, loadPrivateKey);
        byte[] decryptResult = cipher.doFinal(encryptResult);

        // 验证
        encodeKey(loadPublicKey);
        encodeKey(loadPrivateKey);
        String decryptStr = new String(decryptResult);
    }

    public static String decryptBase64(String encryptStr, Key key)
            throws IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // Flag 0 is Base64.DEFAULT, the same flag encryptBase64 uses. The decrypted bytes become a
        // String in the platform default charset, matching the getBytes() call in encryptBase64,
        // so both ends must share that charset.
        byte[] encryptData = Base64.decode(encryptStr, 0);
        byte[] decryptResult = decrypt(encryptData, key);
        return new String(decryptResult);
    }

    public static byte[] decrypt(byte[] encryptData, Key key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // A new Cipher is created on each call, so no cipher state carries over between calls.
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encryptData);
    }

    public static String encryptBase64(String encryptStr, Key key)
            throws IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        byte[] encryptData = encrypt(encryptStr.getBytes(), key);
        // Base64.DEFAULT inserts line breaks. For example, the 128-byte ciphertext from a 1024-bit
        // key becomes 172 characters split across lines, which decryptBase64 decodes with the same
        // flag.
        return Base64.encodeToString(encryptData, 0);
    }

    public static byte[] encrypt(byte[] encryptData, Key key) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(encryptData);
    }

    /**
     * 将秘钥编码
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static String encodeKey(Key key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Produces the DEFAULT-flag Base64 text that loadPublicKey and loadPrivateKey decode.
        return Base64.encodeToString(key.getEncoded(), 0);
    }

    /**
     * 加载公钥
     * @param publicKeyStr Base64编码的公钥
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static PublicKey loadPublicKey(String publicKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The text must decode to X.509 public-key bytes, as encodeKey gives for a public key;
        // other bytes make generatePublic throw InvalidKeySpecException.
        byte[] buffer = Base64.decode(publicKeyStr, 0);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 加载私钥
     * @param privateKeyStr Base64编码的私钥
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static PrivateKey loadPrivateKey(String privateKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Needs PKCS#8 bytes, as encodeKey gives for a private key; a public-key string here fails
        // in generatePrivate.
        byte[] buffer = Base64.decode(privateKeyStr, 0);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
        return keyFactory.generatePrivate(keySpec);
    }
}
