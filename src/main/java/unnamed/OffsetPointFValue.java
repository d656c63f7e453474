package unnamed;

import android.graphics.PointF;

import androidx.annotation.NonNull;

/**
 * A value callback for {@link PointF} properties that applies an offset.
 * <p>
 * This class calculates the interpolated value between a start and end {@link PointF} (lerp)
 * and then adds the offset from {@link #getStaticValue(q45)}.
 */
public class OffsetPointFValue extends d55<PointF> {

  /**
   * Reusable PointF to avoid object allocation in the animation loop.
   */
  public final PointF reusablePoint = new PointF();

  /**
   * Constructor that includes an initial static value.
   * @param offset The initial offset to be applied.
   */
  public OffsetPointFValue(@NonNull PointF offset) {
    super(offset);
  }

  /**
   * Empty constructor.
   */
  public OffsetPointFValue() {
    super();
  }

  /**
   * Override to provide the offset value. If this method is not overridden,
   * the static value held by the callback will be used.
   *
   * @param input Information about the current time and range.
   * @return The offset PointF to be added to the interpolated value.
   */
  public PointF getStaticValue(q45<PointF> input) {
    if (this.c != null) {
      return this.c;
    }
    throw new IllegalArgumentException("You must provide a static value in the constructor , " +
        "call setValue, or override getValue.");
  }

  /**
   * The core logic: interpolates between start and end then adds the offset.
   */
  @Override public final PointF a(q45<PointF> input) {
    // The same PointF is returned on every call, so the next frame overwrites a result the caller
    // kept; copy it to retain the value.
    reusablePoint.set(
        qq5.k(input.g().x, input.b().x, input.c()),
        qq5.k(input.g().y, input.b().y, input.c()));

    // Read only for its x and y; when no static value is available this throws
    // IllegalArgumentException out of the animation step.
    PointF offset = getStaticValue(input);
    reusablePoint.offset(offset.x, offset.y);

    return reusablePoint;
  }
}
