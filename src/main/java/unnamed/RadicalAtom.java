/*
 * Lays out a square root. The radicand is built in cramped style with a small space after it, and
 * an OverBarBox places a rule over it. A sqrt delimiter, chosen to fit the radicand's height, goes
 * in front. The index is laid out in root style and raised beside the sign, and a negative kern
 * pulls the sign under it. The constructor replaces a missing radicand or index with
 * DefaultTransformProvider.
 */
package unnamed;

import org.scilab.forge.jlatexmath.SpaceAtom;
import org.scilab.forge.jlatexmath.TeXFont;

public class RadicalAtom extends Atom2 {

    public static final String SQRT_NAME = "sqrt";

    public static final float RADICAL_SCALE = 0.55f;

    public final Atom2 radicand;

    public final Atom2 index;

    public RadicalAtom(Atom2 radicand, Atom2 index) {
        this.radicand = radicand == null ? new DefaultTransformProvider() : radicand;
        this.index = index == null ? new DefaultTransformProvider() : index;
    }

    @Override
    public Box b(RenderContext renderContext) {
        TeXFont font = renderContext.getTeXFont();
        int style = renderContext.getStyle();

        // The rule thickness sets the bar width and is also the starting gap between the bar and
        // the radicand.
        float ruleWidth = font.getDefaultRuleThickness(style);

        float clearance = ruleWidth;
        // Styles below 2 add a quarter of the x-height of the sqrt glyph's font to the gap; other
        // styles add a quarter of the rule thickness.
        if (style < 2) {
            clearance += Math.abs(font.getXHeight(style, font.getChar(SQRT_NAME, style).e())) / 4.0f;
        } else {
            clearance += Math.abs(ruleWidth) / 4.0f;
        }

        Box radicandBox = radicand.b(renderContext.crampStyle());
        HorizontalBox innerBox = new HorizontalBox(radicandBox);
        innerBox.add((new SpaceAtom(5, 1.0f, 0.0f, 0.0f)).b(renderContext.crampStyle()));

        float innerTotalHeight = innerBox.getHeight() + innerBox.getDepth() + clearance;
        // The sign must cover the radicand's height and depth, the gap, and the bar.
        Box sqrtBox = DelimiterBuilder.create(SQRT_NAME, renderContext, innerTotalHeight + ruleWidth);

        // center the radicand against the sign by splitting the surplus depth
        float delta = (sqrtBox.getDepth() - innerTotalHeight) / 2.0f;
        // Any extra size in the chosen delimiter is split, with half going to the gap; for
        // example, a depth of 10 against a needed 8 adds 1.
        clearance += delta;
        // A negative shift raises a box: the sign goes up by the radicand height plus the gap, and
        // the bar goes up by one rule thickness more.
        sqrtBox.setShift(-(innerBox.getHeight() + clearance));

        OverBarBox ruleBox = new OverBarBox(innerBox, clearance, sqrtBox.getHeight());
        ruleBox.setShift(-(innerBox.getHeight() + clearance + ruleWidth));

        HorizontalBox resultBox = new HorizontalBox(sqrtBox);
        resultBox.add(ruleBox);

        if (index == null) {
            return resultBox;
        }

        // place the root index above the radical sign
        Box degreeBox = index.b(renderContext.rootStyle());
        float totalHeight = resultBox.getHeight() + resultBox.getDepth();
        // The index's bottom sits RADICAL_SCALE, 0.55, of the radical's total height above the
        // radical's lowest point.
        degreeBox.setShift(resultBox.getDepth() - degreeBox.getDepth() - (RADICAL_SCALE * totalHeight));
        Box negativeKern = (new SpaceAtom(5, -10.0f, 0.0f, 0.0f)).b(renderContext);

        Box finalResultBox = new HorizontalBox();
        float f = negativeKern.getWidth() + degreeBox.getWidth();
        // When the index is narrower than the negative kern, the difference is added in front so
        // the result does not start left of its origin.
        if (f < 0.0f) {
            finalResultBox.add(new KernBox(-f, 0.0f, 0.0f, 0.0f));
        }
        finalResultBox.add(degreeBox);
        finalResultBox.add(negativeKern);
        finalResultBox.add(resultBox);

        return finalResultBox;
    }

}
