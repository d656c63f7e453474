package unnamed;

import com.bumptech.glide.util.ByteBufferUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a byte buffer as a stream, from its position to its limit.
 */
public class ByteBufferStreams {

    public static InputStream toStream(ByteBuffer buffer) {
        return ByteBufferUtil.toStream(buffer);
    }
}
