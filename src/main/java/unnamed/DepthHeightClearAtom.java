/*
 * Wraps another atom and zeroes the depth, the height or both of the box it builds. Both are
 * cleared by default; position "t" keeps the height and "b" keeps the depth.
 */
package unnamed;

/**
 * Atom to make the wrapped Atom to have zero depth and/or height.
 */
public class DepthHeightClearAtom extends Atom2 {

    public Atom2 inner;

    public boolean clearDepth = true;

    public boolean clearHeight = true;

    public DepthHeightClearAtom(Atom2 inner) {
        super();
        this.inner = inner;
    }

    public DepthHeightClearAtom(Atom2 inner, String position) {
        this(inner);
        if ("t".equals(position)) {
            clearHeight = false;
        } else if ("b".equals(position)) {
            clearDepth = false;
        }
    }

    @Override
    public Box createBox(RenderContext render) {
        // The inner box is changed in place and returned as is.
        Box box = inner.createBox(render);
        if (clearDepth)
            box.setDepth(0);
        if (clearHeight)
            box.setHeight(0);
        return box;
    }
}
