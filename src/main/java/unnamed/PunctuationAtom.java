/*
 * Renders three ldotp dots, with a SpaceAtom box between each pair, and then moves the whole
 * height of the row into its depth.
 */
package unnamed;

import org.scilab.forge.jlatexmath.SpaceAtom;

public class PunctuationAtom extends Atom2 {
    @Override
    public Box createBox(RenderContext context) {
        Box dot = SymbolType.getSymbol("ldotp").createBox(context);
        HBox hb = new HBox(dot, 0.0F, 4);
        Box space = (new SpaceAtom(5, 0.0F, 4.0F, 0.0F)).b(context);
        hb.append(space);
        hb.append(dot);
        hb.append(space);
        hb.append(dot);
        float h = hb.getHeight();
        float d = hb.getDepth();
        // Height 0 with depth h + d keeps the total vertical extent but places the whole row below
        // the baseline.
        hb.setHeight(0.0F);
        hb.setDepth(h + d);
        return hb;
    }
}
