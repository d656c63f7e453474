/*
 * Wraps the box from the parent factory, cast to Atom, in a RoundedRectBox.
 */
package unnamed;

public class AtomBoxFactory extends BoxFactory
{
    public AtomBoxFactory(Atom2 atom2)
    {
        super(atom2);
    }

    @Override
    public Box createBox(final RenderContext renderContext) {
        return new RoundedRectBox((Atom)super.createBox(renderContext));
    }
}
