/*
 * Immutable record grouping a primary ByteBuffer, a secondary ByteBuffer and three long values for
 * offset, length and capacity. All fields are public and final and are set once in the
 * constructor. The static getters just read them from the instance they are given, so callers can
 * use either form.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class BufferSegments {

    public final ByteBuffer primaryBuffer;

    public final long offset;

    public final long length;

    public final long capacity;

    public final ByteBuffer secondaryBuffer;

    /**
     * No check ties offset, length and capacity to each other or to the buffers, so callers must
     * pass consistent values.
     */
    public BufferSegments(ByteBuffer primaryBuffer, long offset, long length, long capacity,
                           ByteBuffer secondaryBuffer, BufferOwner bufferOwner) {
        this.primaryBuffer = primaryBuffer;
        this.offset = offset;
        this.length = length;
        this.capacity = capacity;
        this.secondaryBuffer = secondaryBuffer;
    }

    public static long getOffset(BufferSegments segments) {
        return segments.offset;
    }

    public static long getLength(BufferSegments segments) {
        return segments.length;
    }

    public static long getCapacity(BufferSegments segments) {
        return segments.capacity;
    }

    public static ByteBuffer getSecondaryBuffer(BufferSegments segments) {
        return segments.secondaryBuffer;
    }

    public static ByteBuffer getPrimaryBuffer(BufferSegments segments) {
        return segments.primaryBuffer;
    }
}
