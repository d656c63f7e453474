/*
 * Takes an existing atom's box, thickness and space, then grows its depth and width by padding.
 * Drawing places the content, strokes a border rectangle of the given thickness, and fills two
 * strips of width padding along the bottom and right edges. The stroke in use before drawing is
 * restored at the end.
 */
package unnamed;

import ru.noties.jlatexmath.awt.Graphics2D;
import ru.noties.jlatexmath.awt.Stroke;

public class DecoratedBox extends Atom {

    public float padding;

    public DecoratedBox(Atom atom, float padding) {
        super(atom.box, atom.thickness, atom.space);
        this.padding = padding;

        // add padding to total depth and width
        this.depth = depth + padding;
        this.width = width + padding;
    }

    @Override
    public int getLastFontId() {
        return box.getLastFontId();
    }

    @Override
    public void draw(Graphics2D g2, float x, float y) {
        // draw content
        box.draw(g2, space + x + thickness, y);

        // draw border
        Stroke oldStroke = g2.getStroke();
        // The border is inset by half the stroke thickness so the stroke stays inside the box, and
        // its size leaves out the padding added in the constructor.
        g2.setStroke(new StrokeStyle(thickness, 0, 0));
        g2.draw(new RectShape.FloatRect(
                x + thickness / 2,
                y - height + thickness / 2,
                width - padding - thickness,
                height + depth - padding - thickness
        ));

        // draw padding
        float onePx = (float)Math.abs(1.0 / g2.getTransform().d());
        g2.setStroke(new StrokeStyle(onePx,
                0, 0));

        // fill bottom
        g2.fill(new RectShape.FloatRect(x + padding - onePx,
                y + depth - padding - onePx,
                width - padding,
                padding));
        // fill right
        g2.fill(new RectShape.FloatRect(x + width - padding - onePx,
                y - height + thickness / 2 + padding,
                padding,
                height + depth - padding * 2 - thickness / 2));

        // back to old stroke
        g2.setStroke(oldStroke);
    }
}
