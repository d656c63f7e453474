package unnamed;

import org.scilab.forge.jlatexmath.Row;

/**
 * createBox returns a KernBox built from the delegate's metrics, not the delegate's own box. The
 * atom types used for spacing still come from the delegate.
 */
public class PaddedBox extends Atom2 implements Row {
    /** The delegate is used to make the padded structure possible */
    public AtomRow delegate;

    /** The boolean used to define where we have margin in addition to the base delegate atom */
    public boolean keepLeft = true;

    public boolean keepTop = true;

    public boolean keepRight = true;

    /**
     * Instantiates a new padded box around an atom (de base delegate)
     *
     * @param base the base atom to delegate
     */
    public PaddedBox(final Atom2 base) {
        // A null base yields an empty row, so createBox always has a delegate to measure.
        if (null == base) {
            delegate = new AtomRow();
        } else {
            delegate = new AtomRow(base);
        }
    }

    /**
     * Instantiates a new padded box around an atom (de base delegate)
     *
     * @param base the base atom to delegate
     * @param keepLeft indicates if should keep easing in left side
     * @param keepTop indicates if should keep easing in top side
     * @param keepRight indicates if should keep easing in right side
     */
    public PaddedBox(final Atom2 base, boolean keepLeft, boolean keepTop, boolean keepRight) {
        // Reuses the one-argument constructor's null handling, then replaces the defaults, which
        // keep all three sides.
        this(base);
        this.keepLeft = keepLeft;
        this.keepTop = keepTop;
        this.keepRight = keepRight;
    }

    @Override
    public Box createBox(TeXEnvironment env) {

        // Width follows keepLeft, height keepTop and depth keepRight; shift is always copied. For
        // example, keepTop=false on a box of width 10, height 6, depth 2 gives 10, 0, 2.
        Box b = delegate.createBox(env);
        // a single kern box keeps the delegate's metrics only on the requested sides
        return new KernBox(keepLeft ? b.getWidth() : 0, keepTop ? b.getHeight() : 0, keepRight ? b.getDepth() : 0, b.getShift());
    }

    @Override
    public int getRightType() {
        return delegate.getRightType();
    }

    @Override
    public int getLeftType() {
        return delegate.getLeftType();
    }

    @Override
    public void setPreviousAtom(SpacingState prevAtom) {
        delegate.setPreviousAtom(prevAtom);
    }
}
