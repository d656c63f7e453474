/*
 * A Glide model loader that accepts java.net.URL models by wrapping each one in a GlideUrl and
 * passing it to the GlideUrl-to-InputStream loader the registry supplies. The factory takes that
 * delegate from the MultiModelLoaderFactory, so fetching, cache keys and streams all come from the
 * delegate.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.net.URL;

public class UrlStreamLoader implements ModelLoader<URL, InputStream> {
    public final ModelLoader<GlideUrl, InputStream> streamLoader;

    public static class UrlStreamLoaderFactory implements ModelLoaderFactory<URL, InputStream> {

        @Override
        @NonNull
        public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new UrlStreamLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public UrlStreamLoader(ModelLoader<GlideUrl, InputStream> streamLoader){
        this.streamLoader = streamLoader;
    }

    @Override
    public boolean handles(@NonNull URL url) {
        // This accepts every URL without checking it; the delegate decides whether and how the URL
        // is fetched.
        return true;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull URL url, int width, int height,
                                        @NonNull Options options) {
        // Width, height and options are passed to the delegate unchanged.
        return this.streamLoader.buildLoadData(new GlideUrl(url), width, height, options);
    }
}
