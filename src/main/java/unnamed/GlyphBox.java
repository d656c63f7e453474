/*
 * Draws a single character glyph as a layout box, taking its width, height, depth and font size
 * from a CharInfo2. When that size differs from CommandTable.baseFontSize, the drawing is scaled,
 * and the earlier transform is restored afterwards. The glyph's extra width is kept in
 * pendingOffset until flushPendingOffset adds it to width.
 */
package unnamed;

import ru.noties.jlatexmath.awt.Graphics2D;

public class GlyphBox extends Box {
    public final CharInfo glyphInfo;
    public final float nominalSize;
    public float pendingOffset;
    /**
     * A one-element buffer reused by draw, so drawChars gets an array without a new one being
     * allocated per call.
     */
    public final char[] charBuffer = new char[1];

    public GlyphBox(CharInfo2 ci) {
        this.glyphInfo = ci.getCharInfo();
        this.nominalSize = ci.getMetrics().getSize();
        this.width = ci.getWidth();
        this.height = ci.getHeight();
        this.depth = ci.getDepth();
        this.pendingOffset = ci.getExtraWidth();
    }

    @Override
    public void draw(Graphics2D g2, float x, float y) {
        startDraw(g2, x, y);
        Transform saveTransform = g2.getTransform();
        g2.translate(x, y);

        TypefaceWrapper font = FontFactory.getFont(glyphInfo.fontId);

        float fontSize = nominalSize;
        // For example, a nominal size of 20 with a base of 10 scales both axes by 2; the small
        // tolerance skips scaling when the sizes differ only by float rounding.
        if (Math.abs(fontSize - CommandTable.baseFontSize) > 1e-07F) {
            g2.scale(fontSize / CommandTable.baseFontSize, fontSize / CommandTable.baseFontSize);
        }

        if (g2.getFont() != font) {
            g2.setFont(font);
        }

        charBuffer[0] = glyphInfo.character;
        g2.drawChars(charBuffer, 0, 1, 0, 0);
        // Restoring the saved transform keeps this box's translate and scale from affecting boxes
        // drawn later.
        g2.setTransform(saveTransform);
    }

    @Override
    public int getFontId() {
        return glyphInfo.fontId;
    }

    @Override
    public String toString() {
        return super.toString() + "=" + glyphInfo.character;
    }

    public void flushPendingOffset() {
        // Because pendingOffset is zeroed, a second flush adds nothing.
        width += pendingOffset;
        pendingOffset = 0.0F;
    }
}
