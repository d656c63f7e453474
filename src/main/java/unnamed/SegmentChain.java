/*
 * An immutable chain in which withSegment and withRepeat each return a new node pointing at the
 * receiver, so existing chains are shared and never changed. EMPTY, with no parent, is the shared
 * start. write, which takes a BitRow and a destination byte array, is left to subclasses.
 */
package unnamed;

/**
 * An immutable chain of segments, each linked to its parent.
 */
public abstract class SegmentChain {
    public static final SegmentChain EMPTY = new ChainSegment(null, 0, 0);
    
    public final SegmentChain parent;

    public SegmentChain(SegmentChain parent) {
        this.parent = parent;
    }

    public abstract void write(BitRow row, byte[] destination);
    
    public final SegmentChain withSegment(int start, int len) {
        return new ChainSegment(this, start, len);
    }

    public final SegmentChain withRepeat(int start, int len) {
        return new ChainRepeat(this, start, len);
    }
    
    public final SegmentChain getParent() {
        return this.parent;
    }
}
