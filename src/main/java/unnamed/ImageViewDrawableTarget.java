/*
 * A Glide target that shows a loaded Drawable in its ImageView; passing null to setResource clears
 * the image.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

import androidx.annotation.Nullable;

public class ImageViewDrawableTarget extends ImageViewTarget<Drawable> {
    public ImageViewDrawableTarget(ImageView view) {
        super(view);
    }

    /**
     * Forwards waitForLayout to Glide's constructor.
     */
    @Deprecated
    public ImageViewDrawableTarget(ImageView view, boolean waitForLayout) {
        super(view, waitForLayout);
    }

    @Override
    public void setResource(@Nullable Drawable resource) {
        view.setImageDrawable(resource);
    }
}
