/*
 * Gives a KernBox built from four zero values, whatever the context.
 */
package unnamed;

public class NonPrintingAtom extends Atom2 {

    @Override
    public Box createBox(RenderContext c) {
        return new KernBox(0.0F, 0.0F, 0.0F, 0.0F);
    }
}
