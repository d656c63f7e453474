/*
 * Holds a flag fixed at construction that decides whether swapFirstAndThird reorders a point array
 * in place; null arrays and arrays with fewer than three points are left untouched.
 */
package unnamed;

/**
 * 结果点顺序调整器。
 *
 */
public final class PointOrderAdjuster {

    public final boolean swapEnabled;

    public PointOrderAdjuster(boolean enabled) {
        this.swapEnabled = enabled;
    }

    /**
     * 如果启用交换且至少有 3 个点，则交换 points[0] 和 points[2]。
     */
    public void swapFirstAndThird(Point2F[] points) {
        if (!swapEnabled || points == null || points.length < 3) {
            return;
        }
        Point2F temp = points[0];
        points[0] = points[2];
        points[2] = temp;
    }

    public boolean isSwapEnabled() {
        return swapEnabled;
    }
}
