/*
 * Produces MD5 digests as lowercase hex text, either from a file's bytes or from a string's UTF-8
 * bytes. The file form streams 1 KiB at a time and returns null on any failure. The text form
 * throws only if MD5 or UTF-8 is unavailable.
 */
package unnamed;

import com.alibaba.intl.stream.InputStreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Masks each byte to the range 0..255 and adds 0x100, which always gives three hex digits;
     * dropping the first digit keeps a leading zero. For example, 0x0A gives 266, which is "10a"
     * and becomes "0a".
     */
    public static String bytesToHex(byte[] data) {
        String md5str = "";
        int temp;
        for (int i = 0; i < data.length; i++) {
            temp = data[i] & 0xFF;
            md5str += Integer.toString(temp + 0x100, 16).substring(1);
        }
        return md5str.toLowerCase();
    }

    public static String md5OfFile(File f) {
        return md5Of(f, null);
    }

    public static String md5OfPath(String path) {
        return md5Of(null, path);
    }

    /**
     * Reads from the File when it is non-null and from the path otherwise. Any FileNotFound,
     * NoSuchAlgorithm or IO exception leaves the result null, and the stream is closed in finally.
     */
    public static String md5Of(File f, String path) {
        InputStream fis = null;
        byte[] buffer = new byte[1024];
        int numRead = 0;
        MessageDigest algorithm;
        String fileContentSum = null;
        try {
            if (f != null)
                fis = InputStreamUtil.openStream(f);
            else
                fis = InputStreamUtil.openStream(path);
            algorithm = MessageDigest.getInstance("MD5");
            // The loop stops after a read returns -1. Reads that return zero bytes are skipped
            // rather than passed to update.
            while(numRead != -1) {
                numRead = fis.read(buffer);
                if (numRead > 0)
                    algorithm.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = algorithm.digest();
            fileContentSum = bytesToHex(md5Bytes);
        } catch (FileNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return fileContentSum;

    }

    /**
     * A null input returns null. Otherwise the result is 32 lowercase hex characters, in the same
     * format that bytesToHex produces.
     */
    public static String md5OfText(String s) {
        if (s == null) {
            return null;
        }

        MessageDigest mdigest;
        try {
            mdigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 should be supported?", e);
        }

        byte[] digest;
        try {
            digest = mdigest.digest(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 should be supported?", e);
        }

        StringBuilder sb = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            int value = b & 0xFF;//使16进制结果是8bit
            // For example, 0x05 gives toHexString "5", which is padded to "05".
            if (value < 0x10) {//只有1位的变成两位
                sb.append('0');
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }
}
