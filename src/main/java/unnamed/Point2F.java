package unnamed;

/**
 * Represents a 2D point with float precision.
 */
public class Point2F {

    public final float x;

    public final float y;

    /**
     * Constructor.
     * @param x x coordinate
     * @param y y coordinate
     */
    public Point2F(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the cross product of the vectors (c - b) and (a - b); only its sign is used
     * for ordering.
     * @return cross product
     */
    public static float crossProduct(Point2F a, Point2F b, Point2F c) {
        // Example: a=(1,0), b=(0,0), c=(0,1) gives 0*0 - 1*1 = -1.
        return ((c.getX() - b.getX()) * (a.getY() - b.getY())
                - (c.getY() - b.getY()) * (a.getX() - b.getX()));
    }

    /**
     * Calculate distance between two points.
     *
     * @param p1 Point #1
     * @param p2 Point #2
     * @return distance between point #1 and #2
     */
    public static float distance(Point2F p1, Point2F p2) {
        return GeometryUtils.distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    /**
     * Orders a list of three vertices in "winding order" (all triangles have the same "winding
     * order").
     * @param vertices to be ordered
     */
    public static void orderTriangle(final Point2F[] vertices) {
        // calculate which of the three points has the maximum distance to another of the three
        // points, and calculate accordingly the index of the "middle point"
        float dist0 = distance(vertices[0], vertices[1]);
        // dist0 is the side between vertices 0 and 1, dist1 between 1 and 2, dist2 between 0 and
        // 2.
        float dist1 = distance(vertices[1], vertices[2]);
        float dist2 = distance(vertices[0], vertices[2]);
        int middleIdx;
        // The middle vertex is the one opposite the longest side. On a tie, dist1 wins, then
        // dist2.
        if ((dist1 >= dist0) && (dist1 >= dist2)) {
            middleIdx = 0;
        } else if ((dist2 >= dist0) && (dist2 >= dist1)) {
            middleIdx = 1;
        } else {
            middleIdx = 2;
        }

        // the other two vertices, in index order
        int rightIdx = middleIdx == 0 ? 1 : 0;
        int leftIdx = middleIdx == 2 ? 1 : 2;

        float area =
                crossProduct(vertices[rightIdx], vertices[middleIdx], vertices[leftIdx]);
        // After the swap, crossProduct(result[0], result[1], result[2]) is never negative.
        // Collinear points (area 0) keep index order.
        if (area < 0) {
            // value is negative, "invert" the situation
            int tmp = rightIdx;
            rightIdx = leftIdx;
            leftIdx = tmp;
        }
        // A separate array is needed because writing into vertices while still reading from it
        // would overwrite points not yet copied. The input must have at least three elements, and
        // it is reordered in place.
        final Point2F result[] = new Point2F[3];

        // now we can calculate and copy the ordered vertices
        result[0] = vertices[rightIdx];
        result[1] = vertices[middleIdx];
        result[2] = vertices[leftIdx];

        // copy the result in the provided array
        System.arraycopy(result, 0, vertices, 0, 3);

    }

    /**
     * Returns x coordinate.
     *
     * @return x coordinate
     */
    public final float getX() {
        return this.x;
    }

    /**
     * Returns y coordinate.
     *
     * @return y coordinate
     */
    public final float getY() {
        return this.y;
    }

    /**
     * Tests if the specified object is "equal" to this {@code Point2F}.
     * <p>
     * The result is {@code true} if the argument is a {@code Point2F} object whose coordinate
     * values are equal to this {@code Point2F} object's
     * coordinate values.
     *
     * @param obj the specified object used for the test
     * @return {@code true} if this {@code Point2F} object is equal to {@code Object
     *     o};
     *     {@code false} otherwise
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Point2F) {
            Point2F p = (Point2F) obj;
            return (x == p.x) && (y == p.y);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Float.floatToIntBits(x == 0.0f ? 0.0f : x) * 31
                + Float.floatToIntBits(y == 0.0f ? 0.0f : y);
    }

    /**
     * Returns a {@code String} that represents the value of this {@code Point2F}.
     *
     * @return a string representation of this {@code Point2F}
     */
    @Override
    public final String toString() {
        return "(" + x + "," + y + ")";
    }
}
