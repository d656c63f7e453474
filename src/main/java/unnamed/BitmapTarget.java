/*
 * Glide image-view target whose setResource puts each delivered Bitmap directly onto the wrapped
 * ImageView with setImageBitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

public class BitmapTarget extends ImageViewTarget<Bitmap>
{

   @Deprecated
   public BitmapTarget(ImageView imageView, boolean strict)
   {
      super(imageView, strict);
   }

   public BitmapTarget(ImageView imageView)
   {
      super(imageView);
   }

   @Override
   public void setResource(Bitmap resource)
   {
      view.setImageBitmap(resource);
   }
}
