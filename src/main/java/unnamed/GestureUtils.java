package unnamed;

/** Touch helpers: whether a move from the down point is a vertical drag past the touch slop. */
public final class GestureUtils {

    private GestureUtils() {
    }

    public static boolean exceedsTouchSlop(float downX, float downY, float x, float y, int touchSlop) {
        float dx = Math.abs(x - downX);
        float dy = Math.abs(y - downY);
        return dy > touchSlop && dy > dx;
    }
}
