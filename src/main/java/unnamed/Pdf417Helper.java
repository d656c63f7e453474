/*
 * Exposes PDF417 high-level encoding as a single static call. It passes the data, compaction mode,
 * charset and auto-ECI switch unchanged to Pdf417Encoder2.encodeHighLevel and returns the string
 * it produces.
 */
package unnamed;

import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.Compaction;

import java.nio.charset.Charset;

public final class Pdf417Helper {
    public static String encode(String data, Compaction compaction, Charset encoding,
                                boolean autoECI) throws WriterException {
        return Pdf417Encoder2.encodeHighLevel(data, compaction, encoding, autoECI);
    }
}
