/*
 * Holds the settings Lottie uses for network loading: an optional fetcher, an optional cache
 * provider and a flag that turns caching on. The Builder collects them through chainable setters.
 * build copies its current values into a new config, so it can be called again after further
 * changes. At most one cache provider can be set, through either setCacheDir or setCacheProvider.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.network.LottieNetworkCacheProvider;
import com.airbnb.lottie.network.LottieNetworkFetcher;

import java.io.File;

public class NetworkConfig {
  @Nullable public final LottieNetworkFetcher fetcher;
  @Nullable public final LottieNetworkCacheProvider cacheProvider;
  public final boolean cacheEnabled;

  public NetworkConfig(
      @Nullable LottieNetworkFetcher fetcher,
      @Nullable LottieNetworkCacheProvider cacheProvider,
      boolean cacheEnabled) {
    this.fetcher = fetcher;
    this.cacheProvider = cacheProvider;
    this.cacheEnabled = cacheEnabled;
  }

  public static final class Builder {
    @Nullable public LottieNetworkFetcher fetcher;
    @Nullable public LottieNetworkCacheProvider cacheProvider;
    /**
     * Caching stays off unless setCacheEnabled(true) is called.
     */
    public boolean cacheEnabled = false;

    @NonNull
    public NetworkConfig build() {
      return new NetworkConfig(fetcher, cacheProvider, cacheEnabled);
    }

    @NonNull
    public Builder setCacheEnabled(boolean cacheEnabled) {
      this.cacheEnabled = cacheEnabled;
      return this;
    }

    @NonNull
    public Builder setCacheDir(@NonNull final File dir) {
      // Either cache setter throws IllegalStateException once a provider exists, so the two cannot
      // both be used on one builder.
      if (cacheProvider != null) {
        throw new IllegalStateException("There is already a cache provider!");
      }
      cacheProvider =
          new LottieNetworkCacheProvider() {
            @NonNull
            @Override
            public File getCacheDir() {
              // Checked when Lottie asks for the directory rather than when it is set, so a
              // missing path or a plain file fails only then, with IllegalArgumentException.
              if (!dir.isDirectory()) {
                throw new IllegalArgumentException("cache file must be a directory");
              }
              return dir;
            }
          };
      return this;
    }

    @NonNull
    public Builder setCacheProvider(@NonNull final LottieNetworkCacheProvider provider) {
      if (cacheProvider != null) {
        throw new IllegalStateException("There is already a cache provider!");
      }
      cacheProvider =
          new LottieNetworkCacheProvider() {
            @NonNull
            @Override
            public File getCacheDir() {
              // The wrapped provider is asked again on every call, and each result must be an
              // existing directory.
              File cacheDir = provider.getCacheDir();
              if (!cacheDir.isDirectory()) {
                throw new IllegalArgumentException("cache file must be a directory");
              }
              return cacheDir;
            }
          };
      return this;
    }

    @NonNull
    public Builder setFetcher(@NonNull LottieNetworkFetcher fetcher) {
      this.fetcher = fetcher;
      return this;
    }
  }
}
