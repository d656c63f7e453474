package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Adapts java.net.URL to Glide by wrapping each URL in UrlModel and delegating to the loader
 * registered for UrlModel.
 */
public class UrlStreamLoader implements ModelLoader<URL, InputStream> {
    public final ModelLoader<UrlModel, InputStream> streamLoader;

    public static class UrlStreamLoaderFactory implements ModelLoaderFactory<URL, InputStream> {

        @Override
        @NonNull
        public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The delegate comes from multiFactory, so whatever loader is registered for UrlModel
            // to InputStream does the work.
            return new UrlStreamLoader(multiFactory.build(UrlModel.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public UrlStreamLoader(ModelLoader<UrlModel, InputStream> streamLoader){
        this.streamLoader = streamLoader;
    }

    @Override
    public boolean handles(@NonNull URL url) {
        // Claims every URL; the delegate's handles method is never consulted.
        return true;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull URL url, int width, int height,
                                        @NonNull DecodeOptions options) {
        // Width, height and options pass through unchanged.
        return this.streamLoader.buildLoadData(new UrlModel(url), width, height, options);
    }
}
