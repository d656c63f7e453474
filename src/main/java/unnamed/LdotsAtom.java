/*
 * Renders three dots side by side, each a copy of the ldotp symbol placed in a box as wide as the
 * ldots glyph, separated by thin spaces. The depth is folded into the height and the shift is
 * cleared.
 */
package unnamed;

import org.scilab.forge.jlatexmath.SpaceAtom;

public class LdotsAtom extends Atom2 {

    @Override
    public Box createBox(RenderContext rc) {
        float widthL = CommandTable.find("ldots").atom.createBox(rc).getWidth();
        Box dot = SymbolType.getSymbol("ldotp").createBox(rc);
        // The three boxes differ only in the integer argument; all share the same dot box and
        // width.
        Box ldots = new HorizontalBox(dot, widthL, 1);

        Box cdots = new HorizontalBox(dot, widthL, 2);

        Box rdots = new HorizontalBox(dot, widthL, 0);

        //horizontal space between dots
        Box thinspace = new SpaceAtom(5, 0, 4, 0).createBox(rc);

        HBox box = new HBox();
        box.add(ldots);
        box.add(thinspace);
        box.add(cdots);
        box.add(thinspace);
        box.add(rdots);

        box.setHeight(box.getHeight() + box.getDepth());
        box.setShift(0);
        return box;
    }
}
