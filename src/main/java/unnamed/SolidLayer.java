/*
 * Lottie layer that fills a four-cornered shape with one color. The corners (0,0), (q(),0),
 * (q(),p()) and (0,p()) of the layer model are mapped through the parent matrix and drawn as a
 * closed path. Opacity combines the color's own alpha, the parent alpha and the value from x. An
 * optional color filter comes from a value callback.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;

public class SolidLayer extends BaseLayer
{

   public final Layer layer;
   public final RectF bounds = new RectF();
   public final Paint paint = new AlphaPaint();

   public final float[] points = new float[8];
   public final Path path = new Path();

   @Nullable
   public BaseKeyframeAnimation<ColorFilter, ColorFilter> colorFilterAnimation;

   public SolidLayer(LottieDrawable lottieDrawable, Layer layerModel)
   {
      super(lottieDrawable, layerModel);
      this.layer = layerModel;
      // setColor replaces the whole ARGB value, alpha included, and the draw method sets alpha
      // again on every frame.
      paint.setAlpha(0);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(layerModel.o());
   }

   @Override
   public <T> void addValueCallback(T property, @Nullable LottieValueCallback<T> callback)
   {
      super.addValueCallback(property, callback);
      // Identity check on the property key. A null callback removes the filter animation; any
      // other callback is wrapped, so the next draw reads its value.
      if (property == LottieProperty.COLOR_FILTER)
      {
         if (callback == null)
         {
            colorFilterAnimation = null;
         } else
         {
            colorFilterAnimation = new CallbackKeyframeAnimation<>(callback);
         }
      }
   }

   @Override
   public void getBounds(RectF outBounds, Matrix parentMatrix, boolean applyParents)
   {
      super.getBounds(outBounds, parentMatrix, applyParents);
      // Reports the layer's own rectangle, mapped through o, in place of what the base class wrote
      // into outBounds.
      bounds.set(0, 0, layer.q(), layer.p());
      o.mapRect(bounds);
      outBounds.set(bounds);
   }

   @Override
   public void m(Canvas canvas, Matrix parentMatrix, int parentAlpha)
   {
      int alpha = Color.alpha(layer.o());
      // A fully transparent color draws nothing and leaves the paint unchanged.
      if (alpha == 0)
      {
         return;
      }

      // Evaluated left to right. With parentAlpha 255, color alpha 255 and an x value of 50, this
      // is 1.0 × 0.5 × 255 = 127.5, truncated to 127. When x has no value, it counts as 100.
      int opacity = (int) (
            (parentAlpha / 255f)
                  * (alpha / 255f
                  * (x.h() == null ? 100 : ((Integer) x.h().h()).intValue())
                  / 100f)
                  * 255f);
      paint.setAlpha(opacity);
      if (colorFilterAnimation != null)
      {
         paint.setColorFilter(colorFilterAnimation.h());
      } else
      {
         paint.setColorFilter(null);
      }
      if (opacity > 0)
      {
         // The points array and path are fields reused across draws and are overwritten in full
         // here before mapping.
         points[0] = 0;
         points[1] = 0;
         points[2] = layer.q();
         points[3] = 0;
         points[4] = layer.q();
         points[5] = layer.p();
         points[6] = 0;
         points[7] = layer.p();
         parentMatrix.mapPoints(points);

         path.reset();
         path.moveTo(
               points[0],
               points[1]);
         path.lineTo(
               points[2],
               points[3]);
         path.lineTo(
               points[4],
               points[5]);
         path.lineTo(
               points[6],
               points[7]);
         path.lineTo(
               points[0],
               points[1]);
         path.close();

         canvas.drawPath(path, paint);
      }
   }
}
