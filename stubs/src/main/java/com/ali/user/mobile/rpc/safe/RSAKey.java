package com.ali.user.mobile.rpc.safe;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;

/**
 * Stand-in for the login SDK's RSA public key holder (written from the app's call
 * {@code RSAKey.getRsaPubkey()}). There is no login server to hand out its key: one 2048-bit key pair
 * is made per process, its public key (X.509, Base64) answered; the private key is there for a
 * loopback server to decrypt with.
 */
public final class RSAKey {

    private static KeyPair keyPair;

    private RSAKey() {
    }

    public static synchronized String getRsaPubkey() {
        return Base64.getEncoder().encodeToString(pair().getPublic().getEncoded());
    }

    public static synchronized PrivateKey getPrivateKey() {
        return pair().getPrivate();
    }

    private static KeyPair pair() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }
}
