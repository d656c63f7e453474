package unnamed;

import java.util.ListIterator;

import ru.noties.jlatexmath.awt.Graphics2D;

/**
 * Box to draw elements side by side.
 */
public class HBox extends Box {

    /**
     * Starts at the extremes so the first updateBounds call replaces both bounds with the child's
     * own values.
     */
    public float minHeight = Float.MAX_VALUE;

    public float maxHeight = -Float.MAX_VALUE;


    public HBox() {
        super();
    }

    /**
     * Insert a element at a given position
     */
    @Override
    public void insert(int pos, Box box) {
        super.insert(pos, box);

        if (pos == 0) {
            width += box.width + ascent;
            ascent = box.ascent;
        } else {
            width += (box.ascent + box.width);
        }

        updateBounds(box);
    }

    /**
     * Add a element to the end.
     */
    @Override
    public final void add(Box box) {
        super.add(box);

        if (children.size() == 1) {
            ascent = box.ascent;
            width = box.width;
        } else {
            width += (box.ascent + box.width);
        }
        updateBounds(box);
    }

    /**
     * Height spans from the lowest child offsetY to the highest offsetY plus height. A child with
     * non-positive height counts as zero tall. Example: children at offsetY 2 height 5 and offsetY
     * -1 height 3 give bounds -1 and 7, so height 8.
     */
    public final void updateBounds(final Box box) {
        minHeight = Math.min(minHeight, box.offsetY);
        final float defHeight = 0f;
        final float childHeight = box.height > 0 ? box.height : defHeight;
        maxHeight = Math.max(maxHeight, box.offsetY + childHeight);
        height = maxHeight - minHeight;
    }

    @Override
    public void draw(Graphics2D g2, float x, float y) {
        float baseline = y - ascent;
        for (Box i : children) {
            float newy = baseline + i.getTopOffset();
            i.draw(g2, x + i.getLeftOffset() - minHeight, newy);
            baseline = newy + i.getDepth();
        }
    }

    /**
     * Asks children from last to first and returns the first index other than -1. Returns -1 when
     * no child has one or the box is empty.
     */
    @Override
    public int findBreakIndex() {
        ListIterator<Box> it = children.listIterator(children.size());
        int brkIndex = -1;
        while ((brkIndex == -1) && it.hasPrevious()) {
            Box i = it.previous();
            brkIndex = i.findBreakIndex();
        }
        return brkIndex;
    }

    /**
     * Append a box, with a given gap with respect to the
     * previous element.
     *
     * @param box box to append
     * @param gap gap from the previous element
     */
    public final void appendWithGap(Box box, float gap) {
        // No kern goes before the first child, so the box never starts with a gap.
        if (children.size() >= 1) {
            add(new KernBox(0f, gap, 0f, 0f));
        }
        add(box);
    }

    /**
     * Returns number of elements
     *
     * @return number of elements contained in this box
     */
    public int childCount() {
        return children.size();
    }

    public HBox(Box b, float col, int place) {
        this();
        // Any place other than 2, 3 or 4 leaves the box holding just this child.
        add(b);
        // 2: half the gap on each side, 3: gap after, 4: gap before
        switch (place) {
            case 2:
                KernBox vstrut = new KernBox(
                        0f,
                        col / 2f,
                        0f, 0f);
                // The super insert and add calls skip this class's width bookkeeping, so each case
                // adjusts width and ascent itself.
                super.insert(0, vstrut);
                ascent += col / 2f;
                width += col / 2f;
                super.add(vstrut);
                break;
            case 3:
                width += col;
                super.add(new KernBox(0f, col, 0f, 0f));
                break;
            case 4:
                ascent += col;
                super.insert(0, new KernBox(0f, col, 0f, 0f));
                break;
        }
    }

}
