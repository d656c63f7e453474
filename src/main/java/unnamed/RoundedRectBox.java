/*
 * Draws its child, then strokes a rounded rectangle around it using the box's thickness. The
 * previous stroke is saved and restored, so other drawing is not affected.
 */
package unnamed;

import ru.noties.jlatexmath.awt.Graphics2D;
import ru.noties.jlatexmath.awt.Stroke;

public class RoundedRectBox extends Atom {
    public RoundedRectBox(Atom atom){
        super(atom.child, atom.thickness, atom.padding);
    }

    @Override
    public void draw(Graphics2D g2, float x, float y) {
        // The child is shifted right by padding plus thickness so that it clears the outline.
        child.draw(g2, x + padding + thickness, y);

        Stroke storkeTmp = g2.getStroke();
        g2.setStroke(new StrokeStyle(thickness, 0, 0));

        // The outline is offset by half the thickness so the centred stroke stays inside the box
        // bounds.
        final float o2 = thickness / 2.0f;
        // The radius is half the smaller inner side. For example, width 20, height + depth 10 and
        // thickness 1 give min(19, 9) = 9, so the radius is 4.5 and the short sides become fully
        // round.
        float r1 = Math.min(width - thickness, height + depth - thickness);
        r1 *= 0.5;
        ShapeFactory.RoundRectShape shape = new ShapeFactory.RoundRectShape(x + o2, y - height + o2, width - thickness, height + depth - thickness, r1, r1);
        g2.draw(shape);
        g2.setStroke(storkeTmp);
    }

    @Override
    public int getWidth(){
        return child.getWidth();
    }
}
