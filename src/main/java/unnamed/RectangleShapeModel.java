/*
 * Holds an immutable shape description for Lottie: a name, an animatable position, a size value,
 * and hidden and reversed flags, each exposed through a getter. toContent turns it into an
 * EllipseContent for the given drawable and layer, passing this model so that the content reads
 * these fields.
 */
package unnamed;

import android.graphics.PointF;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.animation.content.EllipseContent;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;

/**
 * A shape defined by a position and a size.
 */
public class RectangleShapeModel implements ContentModel {
  public final String name;
  public final AnimatableValue<PointF, PointF> position;
  public final ub0 size;
  public final boolean hidden;
  public final boolean reversed;

  /**
   * The argument order puts reversed before hidden, the reverse of the field order.
   */
  public RectangleShapeModel(
      String name,
      AnimatableValue<PointF, PointF> position,
      ub0 size,
      boolean reversed,
      boolean hidden) {
    this.name = name;
    this.position = position;
    this.size = size;
    this.reversed = reversed;
    this.hidden = hidden;
  }

  public String getName() {
    return name;
  }

  public AnimatableValue<PointF, PointF> getPosition() {
    return position;
  }

  public ub0 getSize() {
    return size;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isReversed() {
    return reversed;
  }

  @Override public Content toContent(
      LottieDrawable drawable, BaseLayer layer) {
    return new EllipseContent(drawable, layer, this);
  }
}
