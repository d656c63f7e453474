/*
 * Glide ModelLoader for String models that ImageUrlHandler marks as a wrapped app resource or a
 * wrapped asset. Each instance runs in one mode, set by its constructor. The resource mode keeps a
 * context and a ResourceOpener, and the asset mode keeps an AssetManager and an
 * AssetFetcherFactory; the other pair stays null. Each of the two nested factories builds a loader
 * in its own mode and passes itself in as the opener or fetcher factory. handles() gates a model,
 * and buildLoadData() builds the cache key and the fetcher. ResourceDataFetcher opens the data in
 * loadData() and closes it in cleanup().
 */
package com.alibaba.intl.android.picture.glide.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.intl.android.picture.cdn.ImageUrlHandler;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.IOException;
import java.io.InputStream;

import unnamed.AssetStreamFetcher;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;

public class AppResourcesLoader<DataT> implements ModelLoader<String, DataT> {


    private final @Nullable
    ResourceOpener<DataT> resourceOpener;

    private final @Nullable
    Context context;

    private final @Nullable
    AssetFetcherFactory<DataT> mFactory;

    private final @Nullable
    AssetManager assetManager;

    public AppResourcesLoader(Context context, ResourceOpener<DataT> opener) {
        // Keeps the application context, not the one passed in; its Resources are used whenever a
        // request has no theme option.
        this.context = context.getApplicationContext();
        this.resourceOpener = opener;
        mFactory = null;
        assetManager = null;
    }

    public static ModelLoaderFactory<String, InputStream> inputStreamFactory(final Context context) {
        return new ResourceInputStreamFactory(context);
    }

    /**
     * Asset mode. context and resourceOpener stay null, so the resource branches of handles() and
     * buildLoadData() never match.
     */
    public AppResourcesLoader(AssetManager assetManager, AssetFetcherFactory<DataT> factory) {
        context = null;
        resourceOpener = null;
        mFactory = factory;
        this.assetManager = assetManager;
    }

    public static ModelLoaderFactory<String, InputStream> assetStreamFactory(AssetManager assetManager) {
        return new AssetStreamFactory(assetManager);
    }

    @Override
    public LoadData<DataT> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        // Stays null when neither branch matches, or when the resource branch throws.
        LoadData<DataT> loadData = null;
        if (resourceOpener != null && model != null && ImageUrlHandler.isWrapResource(model)) {
            try {
                // If anything from here to the fetcher's construction throws, the catch below
                // swallows it. That includes a null id being unboxed to int, and the method then
                // returns null instead of failing.
                final Integer id = ImageUrlHandler.getWrapResourceId(model);
                // When the request carries a theme, resources come from that theme so themed
                // lookups resolve against it. Otherwise the application context's resources are
                // used.
                final Resources.Theme theme = options.get(ResourceDrawableDecoder.THEME);
                final Resources resources;
                if (theme != null) {
                    resources = theme.getResources();
                } else {
                    resources = context.getResources();
                }
                // The cache key is the numeric id alone, so two model strings that wrap the same
                // id share one key.
                loadData = new LoadData<>(new ObjectKey(id),
                        new ResourceDataFetcher<>(theme, resources, resourceOpener, id));
            } catch (Exception ignored) {
            }
        } else if (mFactory != null && model != null && ImageUrlHandler.isWrapAsset(model)) {
            final String assetPath = ImageUrlHandler.getWrapAssetPath(model);
            // Assets are keyed by the whole model string, unlike resources, which are keyed by id.
            loadData = new LoadData<>(new ObjectKey(model), mFactory.buildFetcher(assetManager, assetPath));
        }
        return loadData;
    }

    @Override
    public boolean handles(@NonNull String model) {
        if (model == null) {
            return false;
        }
        // Resource mode is checked on resourceOpener and asset mode on assetManager. The asset
        // constructor sets assetManager together with mFactory, so this test agrees with
        // buildLoadData's use of mFactory.
        if (resourceOpener != null && ImageUrlHandler.isWrapResource(model)) {
            return true;
        } else if (assetManager != null && ImageUrlHandler.isWrapAsset(model)) {
            return true;
        }
        return false;
    }

    /**
     * Serves as both the ModelLoaderFactory and the fetcher factory. build() passes itself in, and
     * the loader then calls buildFetcher with this same AssetManager.
     */
    public static class AssetStreamFactory implements ModelLoaderFactory<String, InputStream>, AssetFetcherFactory<InputStream> {

        private final AssetManager assetManager;

        public AssetStreamFactory(AssetManager assetManager) {
            this.assetManager = assetManager;
        }

        @NonNull
        @Override
        public ModelLoader<String, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new AppResourcesLoader<>(assetManager, this);
        }

        @Override
        public void teardown() {

        }

        @Override
        public DataFetcher<InputStream> buildFetcher(AssetManager assetManager, String path) {
            return new AssetStreamFetcher(assetManager, path);
        }
    }

    public interface AssetFetcherFactory<Data> {
        DataFetcher<Data> buildFetcher(AssetManager assetManager, String path);
    }

    /**
     * Serves as both the loader factory and the ResourceOpener for resource mode. It opens raw
     * resource streams.
     */
    public static final class ResourceInputStreamFactory
            implements ModelLoaderFactory<String, InputStream>, ResourceOpener<InputStream> {
        private final Context context;

        public ResourceInputStreamFactory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new AppResourcesLoader<InputStream>(context, this);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public void close(InputStream data) throws IOException {
            data.close();
        }

        @Override
        public InputStream open(@Nullable Resources.Theme theme, Resources resources, int id) {
            // The theme is ignored. openRawResource throws Resources.NotFoundException for an
            // unknown id, and ResourceDataFetcher.loadData turns that into onLoadFailed.
            return resources.openRawResource(id);
        }


    }

    /**
     * Opens the resource directly on the thread that calls loadData and keeps the result so that
     * cleanup() can close it.
     */
    public static final class ResourceDataFetcher<DataT> implements DataFetcher<DataT> {
        private final Resources resources;

        private final @Nullable Resources.Theme theme;

        private final int resourceId;

        private final ResourceOpener<DataT> resourceOpener;

        /**
         * Null until open() succeeds, so cleanup() before or after a failed load closes nothing.
         */
        private @Nullable
        DataT data;

        public ResourceDataFetcher(
                @Nullable Resources.Theme theme,
                Resources resources,
                ResourceOpener<DataT> opener,
                int resourceId) {
            this.theme = theme;
            this.resources = resources;
            this.resourceOpener = opener;
            this.resourceId = resourceId;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super DataT> callback) {
            try {
                data = resourceOpener.open(theme, resources, resourceId);
                callback.onDataReady(data);
            } catch (Resources.NotFoundException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (data != null) {
                try {
                    // An IOException from close is swallowed, so cleanup itself never throws.
                    resourceOpener.close(data);
                } catch (IOException e) {
                    // Ignored.
                }
            }
        }

        /**
         * Opening is done in one direct call inside loadData, so there is no pending work to stop.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<DataT> getDataClass() {
            return resourceOpener.getDataClass();
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    public interface ResourceOpener<DataT> {
        DataT open(@Nullable Resources.Theme theme, Resources resources, int resourceId);

        void close(DataT data) throws IOException;

        Class<DataT> getDataClass();
    }
}
