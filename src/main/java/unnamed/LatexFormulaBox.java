/*
 * A layout box that draws a TeX formula scaled to a chosen point size. The formula's bounds are
 * taken at its own scale and multiplied by size / 10. That product sets the box's height above the
 * baseline, its depth below it and its width. draw applies the same factor to the graphics context
 * and then undoes it. The two-argument constructor uses defaultFont, which setDefaultFontName
 * replaces for boxes created afterwards.
 */
package unnamed;

import ru.noties.jlatexmath.awt.Graphics2D;

public class LatexFormulaBox extends Box {

    public static TypefaceWrapper defaultFont = new TypefaceWrapper("Serif", 0, 10);
    public TeXFormula formula;
    public float size;

    /**
     * For example, with size 20 and bounds y -8, height 24, x 0 and width 30, the factor is 2.
     * That gives height 16, depth 48 - 16 = 32 and width (30 + 0 + 0.4) * 2 = 60.8.
     */
    public LatexFormulaBox(final String text, final int style, final float size, final TypefaceWrapper tf, final boolean parse) {
        this.size = size;
        this.formula = new TeXFormula(text, tf.withStyle(style), null);
        final FloatRect vb = this.formula.getBounds();
        this.height = -vb.getY() * this.size / 10.0f;
        this.depth = vb.getHeight() * this.size / 10.0f - this.height;
        this.width = (vb.getWidth() + vb.getX() + 0.4f) * this.size / 10.0f;
    }

    public LatexFormulaBox(final String text, final int style, final float size) {
        this(text, style, size, LatexFormulaBox.defaultFont, true);
    }

    public static void setDefaultFontName(final String name) {
        // The replacement keeps style 0 and size 10. Existing boxes keep the formula they were
        // built with.
        LatexFormulaBox.defaultFont = new TypefaceWrapper(name, 0, 10);
    }

    @Override
    public void draw(final Graphics2D g2, final float x, final float y) {
        drawDebug(g2, x, y);
        // The translate and scale are undone in reverse order after drawing, so the caller's
        // transform is restored. This depends on size being nonzero, because the inverse scale
        // divides by it.
        g2.translate(x, y);
        g2.scale(this.size * 0.1, this.size * 0.1);
        this.formula.draw(g2, 0, 0);
        g2.scale(10.0f / this.size, 10.0f / this.size);
        g2.translate(-x, -y);
    }

    @Override
    public int getBaseline() {
        // Always 0.
        return 0;
    }
}
