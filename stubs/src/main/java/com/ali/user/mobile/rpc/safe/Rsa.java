package com.ali.user.mobile.rpc.safe;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the login SDK's RSA helper (written from the app's call {@code Rsa.encrypt(text, key)}):
 * encrypts UTF-8 text with an X.509 Base64 public key, RSA/ECB/PKCS1Padding, answered in Base64.
 */
public final class Rsa {

    private Rsa() {
    }

    public static String encrypt(String text, String publicKeyBase64) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
