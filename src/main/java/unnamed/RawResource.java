/*
 * Wraps a raw resource id as a source that both Lottie and media players can take. The with…
 * methods change this object and return it, so calls can be chained.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.galnetra.android.animation.res.interfaces.LottieAIResource;
import com.galnetra.android.animation.res.interfaces.MediaAIResource;

/** An animation in the app's raw resources; valid when it names a resource. */
public class RawResource extends AIResource<Integer> implements LottieAIResource, MediaAIResource {
    public final int resourceId;

    public RawResource(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public boolean isValid() {
        // Android resource ids are never 0, so 0 means no resource was named.
        return resourceId != 0;
    }

    @Override
    public Integer getResource() {
        // The same id as resourceId, boxed as the resource value.
        return resourceId;
    }

    @Override
    public RawResource withFlag(boolean flag) {
        setFlag(flag);
        return this;
    }

    @Override
    public RawResource withValue(int value) {
        this.value = value;
        return this;
    }

    @Override
    public RawResource withName(@NonNull String name) {
        // Changes this instance in place and returns it, so chained calls all act on one object.
        this.name = name;
        return this;
    }
}
