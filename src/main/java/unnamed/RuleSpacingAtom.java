package unnamed;

import org.scilab.forge.jlatexmath.SpaceAtom;

/**
 * Builds a thin space followed by a rule whose thickness depends on the
 * current style.
 */
public class RuleSpacingAtom extends Atom2 {

    public static SpaceAtom thickSpace = new SpaceAtom(0,0.70f,0,0);

    public static SpaceAtom thinSpace = new SpaceAtom(0,0.06f,0,0);

    @Override
    public Box createBox(RenderContext render) {
        // Rule thickness follows the current style, so it scales with script sizes.
        float th = render.getTeXFont().getDefaultRuleThickness(render.getStyle());
        HorizontalBox box = new HorizontalBox(thinSpace.b(render));
        // The rule is as wide as thickSpace and follows the thin space.
        box.add(new RuleBox(th, thickSpace.b(render).getWidth(), 0));
        return box;
    }
}
