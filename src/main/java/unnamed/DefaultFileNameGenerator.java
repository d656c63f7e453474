package unnamed;

import android.nirvana.core.cache.name.FileNameGenerator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names a cached file by the MD5 of its original name (32 lower-case hex digits), which the file
 * cache accepts as a key.
 */
public class DefaultFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(name.hashCode() & 0xffffffffL);
        }
    }
}
