/*
 * Lottie layer whose drawing, bounds and key-path resolution are all delegated to contentGroup.
 * contentGroup is built around a shape group named "__container" and starts with empty contents.
 * The two keyframe getters prefer the layer's own value and otherwise fall back to parentLayer's,
 * so parentLayer must be non-null whenever this layer has none of its own.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.Layer;

import java.util.Collections;
import java.util.List;

public class ShapeLayer extends com.airbnb.lottie.model.layer.a {

  public final com.airbnb.lottie.model.layer.b parentLayer;
  public final com.airbnb.lottie.animation.content.b contentGroup;

  public ShapeLayer(LottieDrawable lottieDrawable, Layer layerModel, com.airbnb.lottie.model.layer.b parentLayer) {
    super(lottieDrawable, layerModel);
    this.parentLayer = parentLayer;
    ShapeGroup shapeGroup =
        new ShapeGroup("__container", layerModel.n(), false);
    contentGroup = new com.airbnb.lottie.animation.content.b(lottieDrawable, this, shapeGroup);
    List emptyContents = Collections.EMPTY_LIST;
    // The same shared immutable empty list is passed for both arguments, so the group begins with
    // no contents.
    contentGroup.setContents(emptyContents, emptyContents);
  }

  @Override public void getBounds(
      RectF outBounds, Matrix parentMatrix, boolean applyParentTransformation) {
    // super.getBounds fills outBounds first, then contentGroup.getBounds works on the same
    // outBounds using the inherited o field.
    super.getBounds(outBounds, parentMatrix, applyParentTransformation);
    contentGroup.getBounds(outBounds, o, applyParentTransformation);
  }

  @Override
  public void m(@NonNull Canvas canvas, Matrix parentMatrix, int parentAlpha) {
    // Only contentGroup draws; this layer adds nothing of its own to the canvas.
    contentGroup.draw(canvas, parentMatrix, parentAlpha);
  }

  @Override
  @Nullable
  public MaskKeyframes o() {
    MaskKeyframes mask = super.o();
    if (mask != null) {
      return mask;
    }

    return parentLayer.o();
  }

  @Nullable @Override
  public MatteKeyframes q() {
    MatteKeyframes trackMatte = super.q();
    if (trackMatte != null) {
      return trackMatte;
    }
    return parentLayer.q();
  }

  @Override
  public void z(KeyPath keyPath, int depth, List<KeyPath> accumulator,
      KeyPath currentPartialKeyPath) {
    // Key-path matches come entirely from contentGroup's contents.
    contentGroup.resolveKeyPath(keyPath, depth, accumulator, currentPartialKeyPath);
  }
}
