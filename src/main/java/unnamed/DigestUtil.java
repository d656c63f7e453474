/*
 * Computes MD5, SHA-1 and SHA-256 digests of byte arrays, strings or streams through
 * MessageDigest. Results are returned as raw bytes or as text from HexUtil.toHex. The hex helpers
 * go through digestBytes, and a missing algorithm surfaces as an IllegalStateException rather than
 * a checked exception.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Simple static methods for computing digests.
 */
public class DigestUtil {
    public static final String ALGORITHM_MD5 = "MD5";
    public static final String ALGORITHM_SHA1 = "SHA-1";
    public static final String ALGORITHM_SHA256 = "SHA-256";

    public static String digestStream(InputStream input, String algorithm)
            throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            byte[] buffer = new byte[1024];
            // Reads in 1024-byte chunks until read returns -1. The stream is left open for the
            // caller to close.
            int read = input.read(buffer, 0, buffer.length);
            while (read > -1) {
                // Only the bytes actually read are hashed, so a short final chunk adds no stale
                // buffer bytes.
                digest.update(buffer, 0, read);
                read = input.read(buffer, 0, buffer.length);
            }
            return HexUtil.toHex(digest.digest());
        } catch (GeneralSecurityException e) {
            // Thrown for an unknown algorithm name. An IOException from the stream passes through
            // unchanged.
            throw new IllegalStateException("Security exception", e);
        }
    }

    public static String digestHex(byte[] data, String algorithm) {
        return HexUtil.toHex(digestBytes(data, algorithm));
    }

    public static byte[] digestBytes(byte[] data, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return digest.digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Security exception", e);
        }
    }

    public static String md5HexOfString(String s) {
        String md5Hex;
        if (null == s) {
            return null;
        }

        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            md5Hex = digestHex(s.getBytes("utf-8"), ALGORITHM_MD5);
        } catch (UnsupportedEncodingException e) {
            md5Hex = null;
        }
        return md5Hex;
    }

    /**
     * @return hex value of md5
     */
    public static String md5Hex(byte[] data) {
        // Unlike the SHA methods, an empty array returns null here instead of the MD5 of no bytes.
        if (data == null || data.length == 0) {
            return null;
        }
        return digestHex(data, ALGORITHM_MD5);
    }

    /**
     * @return sha1 bytes
     */
    public static byte[] sha1Bytes(byte[] data) {
        if (data == null) {
            return null;
        }
        return digestBytes(data, ALGORITHM_SHA1);
    }

    /**
     * @return sha1 hex
     */
    public static String sha1Hex(byte[] data) {
        if (data == null) {
            return null;
        }
        return digestHex(data, ALGORITHM_SHA1);
    }

    /**
     * @return sha256 hex
     */
    public static String sha256Hex(byte[] data) {
        if (data == null) {
            return null;
        }
        return DigestUtil.digestHex(data, ALGORITHM_SHA256);
    }
}
