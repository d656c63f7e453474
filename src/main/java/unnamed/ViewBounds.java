/*
 * Immutable rectangle whose constructor takes top, left, width, bottom in that order and derives
 * right as left + width. For example, left 10 and width 40 give right 50.
 */
package unnamed;

public final class ViewBounds {

    public final int top;

    public final int bottom;

    public final int left;

    public final int width;

    public final int right;

    public ViewBounds(int top, int left, int width, int bottom) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.width = width;
        this.right = (left + width);
    }

    public int getTop() {
        return this.top;
    }

    public int getBottom() {
        return this.bottom;
    }

    public int getRight() {
        return this.right;
    }

    public int getWidth() {
        return this.width;
    }

    public int getLeft() {
        return this.left;
    }
}
