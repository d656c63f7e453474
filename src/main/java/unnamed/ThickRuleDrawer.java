/*
 * Wraps the rule box produced by BoxFactory in a DecoratedBox whose thickness is four times the
 * font's default rule thickness for the current style.
 */
package unnamed;

public class ThickRuleDrawer extends BoxFactory {

    public ThickRuleDrawer(final Atom2 base) {
        super(base);
    }

    @Override
    public Box createRuleRenderer(final RenderContext context) {
        // The inherited renderer must return an Atom here, or the cast throws ClassCastException.
        final Atom base = (Atom) super.createRuleRenderer(context);
        final FontMetrics fontMetrics = context.getFontMetrics();
        final float ruleThickness =
            4 * fontMetrics.getDefaultRuleThickness(context.getStyle());
        return new DecoratedBox(base, ruleThickness);
    }

}
