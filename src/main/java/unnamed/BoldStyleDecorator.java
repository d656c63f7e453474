/*
 * Lays out a wrapped atom in bold, or returns a zero-sized KernBox when no atom is wrapped.
 */
package unnamed;

public class BoldStyleDecorator extends Atom2 {
    public Atom2 base;

    public BoldStyleDecorator(Atom2 base) {
        this.base = base;
    }

    @Override
    public Box createBox(RenderContext context) {
        if (base != null) {
            // Bold is set on the font held by a new context built from a copy, not on
            // context.getFont() itself.
            RenderContext boldRC = context.withFont(context.getFont().copy());
            boldRC.getFont().setBold(true);
            return base.createBox(boldRC);
        } else {
            return new KernBox(0.0F, 0.0F, 0.0F, 0.0F);
        }
    }
}
