/*
 * Keeps up to 20 compositions by string key in a least-recently-used cache shared through
 * INSTANCE. get and put ignore a null key, and resize changes the limit.
 */
package unnamed;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.collection.LruCache;

import com.airbnb.lottie.LottieComposition;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CompositionCache {
  public static final CompositionCache INSTANCE = new CompositionCache();

  public final LruCache<String, LottieComposition> cache = new LruCache<>(20);

  @VisibleForTesting
  public CompositionCache() {
  }

  public static CompositionCache getInstance() {
    return INSTANCE;
  }

  public void clear() {
    cache.evictAll();
  }

  @Nullable
  public LottieComposition get(@Nullable String cacheKey) {


    if (cacheKey == null) {
      return null;
    }
    return cache.get(cacheKey);
  }

  public void put(@Nullable String cacheKey, LottieComposition composition) {


    if (cacheKey == null) {
      return;
    }
    cache.put(cacheKey, composition);
  }

  /**
   * Shrinking below the current entry count evicts least-recently-used entries until the new limit
   * holds.
   */
  public void resize(int size) {


    cache.resize(size);
  }
}
