/*
 * Builds a box that lays a rule over its base: the base's box, then a kern of minus the base
 * width, then a RuleBox as wide as the base, built from the default rule thickness and a shift of
 * that thickness minus the font's axis height.
 */
package unnamed;

import org.scilab.forge.jlatexmath.TeXFont;

public class OverlineAtom extends Atom2 {
    public Atom2 base;

    public OverlineAtom(Atom2 base) {
        this.base = base;
    }

    @Override
    public Box createBox(RenderContext context) {
        TeXFont tf = context.getFont();
        int style = context.getStyle();
        float axisHeight = tf.getAxisHeight(style);
        float def = tf.getDefaultRuleThickness(style);
        Box box = this.base.createBox(context);
        RuleBox line = new RuleBox(def, box.getWidth(), -axisHeight + def, false);
        HorizontalBox hb = new HorizontalBox();
        hb.add(box);
        // The negative kern moves back to the base's left edge, so the rule covers the base
        // instead of following it.
        hb.add(new KernBox(-box.getWidth(), 0.0F, 0.0F, 0.0F));
        hb.add(line);
        return hb;
    }
}
