/*
 * Renders a wrapped atom in roman style by giving it a derived render context. A null atom yields
 * an all-zero kern box.
 */
package unnamed;

/**
 * Style wrapper
 *
 */
public class RomanStyleWrapper extends Atom2 {

    public Atom2 wrapped;

    public RomanStyleWrapper(Atom2 atom) {
        wrapped = atom;
    }

    @Override
    public Box createBox(RenderContext rc) {
        if (wrapped == null)
            return new KernBox(0,0,0,0);
        RenderContext wrc = rc.withStyle(rc.getStyle().copy());
        wrc.getStyle().setRoman(true);
        return wrapped.createBox(wrc);
    }

}
