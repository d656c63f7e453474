/*
 * Glide transformation that leaves resources unchanged: transform returns the same resource
 * whatever size is requested, and updateDiskCacheKey adds nothing to the digest.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public final class IdentityTransformation<T> implements Transformation<T> {
  @SuppressWarnings("rawtypes")
  public static final Transformation<?> IDENTITY = new IdentityTransformation();

  @NonNull
  @SuppressWarnings("unchecked")
  public static <T> IdentityTransformation<T> getInstance() {
    // One instance serves every T; this works because transform only returns its input.
    return (IdentityTransformation<T>) IDENTITY;
  }

  @NonNull
  @Override
  public Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth, int outHeight) {
    return resource;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
  }
}
