/*
 * Glide transcoder used where no conversion is needed; a single shared instance serves every type.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Returns the given {@link Resource} unchanged.
 *
 * @param <Z> The data type of the resource.
 */
public class IdentityResourceTranscoder<Z> implements ResourceTranscoder<Z, Z> {

    public static final IdentityResourceTranscoder<?> IDENTITY = new IdentityResourceTranscoder<>();

    public static <Z> ResourceTranscoder<Z, Z> identity() {
        // The unchecked cast causes no mismatch, because transcode never reads or builds a value
        // of type Z and only hands back its argument.
        return (ResourceTranscoder<Z, Z>) IDENTITY;
    }

    @Nullable
    @Override
    public Resource<Z> transcode(@NonNull Resource<Z> toTranscode,
                                 @NonNull Options options) {
        return toTranscode;
    }
}
