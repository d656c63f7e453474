/*
 * Holds the three points of one cubic bezier segment as mutable PointF objects. The setters and
 * setFrom change the existing points in place rather than replacing them, so a caller holding a
 * returned point sees later changes.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * A group of points for a single bezier curve: the end point of the curve and its two control points.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BezierPoints {

    /**
     * The references are final, but the points themselves are mutable. The no-argument constructor
     * starts all three at the origin.
     */
    public final PointF controlPoint1;
    public final PointF controlPoint2;
    public final PointF endPoint;

    public BezierPoints() {
        controlPoint1 = new PointF();
        controlPoint2 = new PointF();
        endPoint = new PointF();
    }

    public PointF getControlPoint1() {
        return controlPoint1;
    }

    public PointF getControlPoint2() {
        return controlPoint2;
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    public void setControlPoint1(float x, float y) {
        controlPoint1.set(x, y);
    }

    public void setControlPoint2(float x, float y) {
        controlPoint2.set(x, y);
    }

    /**
     * Copies coordinates, not references, so the two instances stay independent afterwards.
     */
    public void setFrom(BezierPoints other) {
        setEndPoint(other.endPoint.x, other.endPoint.y);
        setControlPoint1(other.controlPoint1.x, other.controlPoint1.y);
        setControlPoint2(other.controlPoint2.x, other.controlPoint2.y);
    }

    public void setEndPoint(float x, float y) {
        endPoint.set(x, y);
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public String toString() {
        return String.format(
                "v=%.2f,%.2f cp1=%.2f,%.2f cp2=%.2f,%.2f", endPoint.x, endPoint.y,
                controlPoint1.x, controlPoint1.y,
                controlPoint2.x, controlPoint2.y);
    }

    /**
     * Keeps the given PointF objects directly, so a change made through either the caller's
     * reference or this instance is seen by both.
     */
    public BezierPoints(PointF controlPoint1, PointF controlPoint2, PointF endPoint) {
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
        this.endPoint = endPoint;
    }
}
