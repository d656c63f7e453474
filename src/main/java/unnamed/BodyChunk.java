package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A byte buffer of a response body: bufferLength is its capacity, dataLength how much of it holds
 * data. Chunks order by capacity (ByteArrayPool looks up the smallest one that fits).
 */
public class BodyChunk implements Comparable<BodyChunk> {
    public final byte[] buffer;
    public int bufferLength;
    public int dataLength;

    private BodyChunk(byte[] buffer) {
        this.buffer = buffer;
        this.bufferLength = buffer.length;
    }

    /** A chunk holding the given bytes as its data. */
    public static BodyChunk fromBytes(byte[] bytes) {
        BodyChunk chunk = new BodyChunk(bytes == null ? new byte[0] : bytes);
        chunk.dataLength = chunk.bufferLength;
        return chunk;
    }

    public static BodyChunk create(int size) {
        return new BodyChunk(new byte[size]);
    }

    /** Writes the data part of the buffer. */
    public void writeTo(OutputStream out) throws IOException {
        out.write(buffer, 0, dataLength);
    }

    @Override
    public int compareTo(BodyChunk other) {
        if (bufferLength != other.bufferLength) {
            return bufferLength < other.bufferLength ? -1 : 1;
        }
        // A lookup key (a chunk whose capacity was set by hand) sorts before the chunks of its
        // size, so ceiling() finds them; distinct chunks of one size are all kept in the set.
        boolean key = buffer.length != bufferLength;
        boolean otherKey = other.buffer.length != other.bufferLength;
        if (key != otherKey) {
            return key ? -1 : 1;
        }
        return Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
    }
}
