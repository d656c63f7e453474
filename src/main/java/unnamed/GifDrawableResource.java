/*
 * Glide resource wrapper for a GifDrawable that reports its class and byte size to Glide's engine,
 * warms its first frame and releases it when Glide recycles the resource.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GifDrawableResource extends DrawableResource<GifDrawable> implements Initializable
{

    public GifDrawableResource(GifDrawable drawable)
    {
        super(drawable);
    }

    @Override
    @NonNull
    public Class<GifDrawable> getResourceClass()
    {
        return GifDrawable.class;
    }

    @Override
    public int getSize()
    {
        return this.drawable.getSize();
    }

    @Override
    public void initialize()
    {
        // Preparing the first frame's bitmap ahead of time saves that work on the first draw.
        this.drawable.getFirstFrame().prepareToDraw();
    }

    @Override
    public void recycle()
    {
        // The animation is stopped before its frames are recycled.
        this.drawable.stop();
        this.drawable.recycle();
    }
}
