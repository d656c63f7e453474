/*
 * Renders the wrapped atom with the font's ss flag turned on, setting it on a context created by
 * copyWith around a copied font rather than on the caller's font.
 */
package unnamed;

public class SsToggleInterceptor extends Atom2 {

    public Atom2 next;

    public SsToggleInterceptor(Atom2 next) {
        this.next = next;
    }

    @Override
    public Box createBox(RenderContext context) {
        RenderContext contextCopy = context.copyWith(context.getFont().copy());
        contextCopy.getFont().setSs(true);
        Box box = next.createBox(contextCopy);
        contextCopy.getFont().setSs(false);
        return box;
    }
}
