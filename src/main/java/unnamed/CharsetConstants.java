package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets shared by the stream readers; lines of the cache journal are plain ASCII.
 */
public final class CharsetConstants {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.US_ASCII;

    private CharsetConstants() {
    }
}
