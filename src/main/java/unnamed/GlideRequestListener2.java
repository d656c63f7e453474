/*
 * Glide listener base with a no-op onModelSet hook and an abstract handleResource callback that
 * also takes an alternate-cache-key flag. The Glide callbacks themselves are left to subclasses.
 */
package unnamed;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

@Deprecated
public abstract class GlideRequestListener2<ResourceT> implements RequestListener<ResourceT> {

    public void onModelSet(Object model) {
    }

    public abstract boolean handleResource(ResourceT resource, Object model, Target<ResourceT> target,
                                           DataSource dataSource, boolean isFirstResource, boolean isAlternateCacheKey);

}
