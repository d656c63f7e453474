package unnamed;

/** What holds the buffers a set of buffer segments was cut from. */
public interface BufferOwner {
}
